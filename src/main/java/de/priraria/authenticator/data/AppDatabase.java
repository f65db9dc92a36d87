package de.priraria.authenticator.data;

import android.content.Context;
import android.database.sqlite.SQLiteException;

import androidx.room.Database;
import androidx.room.Room;
import androidx.room.RoomDatabase;

import com.commonsware.cwac.saferoom.SafeHelperFactory;

import de.priraria.authenticator.Globals;
import de.priraria.authenticator.User;

/**
 * The encrypted database of the accounts. It is opened with the passphrase that
 * {@link Globals#USER_INFO} holds at the time: the default one, or the hashed password.
 */
@Database(entities = {Account.class}, version = 1, exportSchema = false)
public abstract class AppDatabase extends RoomDatabase {

    private static final Object LOCK = new Object();
    private static AppDatabase sInstance;

    public static AppDatabase getInstance(Context context) {
        synchronized (LOCK) {
            if (sInstance == null) {
                sInstance = Room.databaseBuilder(context.getApplicationContext(), AppDatabase.class, User.getUserDatabase())
                        .openHelperFactory(new SafeHelperFactory(Globals.USER_INFO.toCharArray()))
                        .build();
            }
            return sInstance;
        }
    }

    /**
     * @return whether the database opens with the passphrase in {@link Globals#USER_INFO}. On a
     * wrong passphrase nothing stays open.
     */
    public static boolean tryToOpenDatabase(Context context) {
        try {
            getInstance(context).getOpenHelper().getWritableDatabase();
            return true;
        } catch (SQLiteException e) {
            closeDatabase();
            return false;
        }
    }

    /**
     * Closes the database; the next {@link #getInstance} opens it again.
     */
    public static void closeDatabase() {
        synchronized (LOCK) {
            if (sInstance != null) {
                sInstance.close();
                sInstance = null;
            }
        }
    }

    public abstract AccountDao accountDao();
}
