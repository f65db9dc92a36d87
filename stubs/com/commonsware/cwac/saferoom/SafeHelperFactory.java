/*
 * Stand-in for the SafeRoom library's SafeHelperFactory (the encrypted-database factory), which no
 * registry here serves. The database itself is androidx.sqlite's framework database; the key part
 * is real: the hash of the passphrase that made the database is kept in it, any other passphrase
 * fails the way an encrypted database does, with an SQLiteException, and rekey changes the
 * passphrase for good.
 */
package com.commonsware.cwac.saferoom;

import android.database.Cursor;
import android.database.sqlite.SQLiteException;

import androidx.sqlite.db.SupportSQLiteDatabase;
import androidx.sqlite.db.SupportSQLiteOpenHelper;
import androidx.sqlite.db.framework.FrameworkSQLiteOpenHelperFactory;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class SafeHelperFactory implements SupportSQLiteOpenHelper.Factory {

    private final char[] passphrase;

    public SafeHelperFactory(char[] passphrase) {
        this.passphrase = passphrase.clone();
    }

    @Override
    public SupportSQLiteOpenHelper create(SupportSQLiteOpenHelper.Configuration configuration) {
        final SupportSQLiteOpenHelper.Callback callback = configuration.callback;
        // The file is an ordinary unencrypted SQLite database, unlike SafeRoom, which encrypts it
        // with SQLCipher; only the hash check imitates a wrong key.
        return new FrameworkSQLiteOpenHelperFactory().create(
                SupportSQLiteOpenHelper.Configuration.builder(configuration.context)
                        .name(configuration.name)
                        .callback(new SupportSQLiteOpenHelper.Callback(callback.version) {
                            @Override
                            public void onConfigure(SupportSQLiteDatabase db) {
                                checkKey(db, passphrase);
                                callback.onConfigure(db);
                            }

                            @Override
                            public void onCreate(SupportSQLiteDatabase db) {
                                callback.onCreate(db);
                            }

                            @Override
                            public void onUpgrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                                callback.onUpgrade(db, oldVersion, newVersion);
                            }

                            @Override
                            public void onDowngrade(SupportSQLiteDatabase db, int oldVersion, int newVersion) {
                                callback.onDowngrade(db, oldVersion, newVersion);
                            }

                            @Override
                            public void onOpen(SupportSQLiteDatabase db) {
                                callback.onOpen(db);
                            }
                        })
                        .build());
    }

    /**
     * Changes the passphrase of the open database.
     */
    public static void rekey(SupportSQLiteDatabase db, char[] passphrase) {
        // Only the stored hash changes, whereas SafeRoom's rekey re-encrypts the file with the new
        // passphrase.
        db.execSQL("UPDATE safe_key SET hash = ?", new Object[]{hash(passphrase)});
    }

    private static void checkKey(SupportSQLiteDatabase db, char[] passphrase) {
        // The hash is kept in an extra safe_key table inside the app's own database, a table that
        // SafeRoom does not add.
        db.execSQL("CREATE TABLE IF NOT EXISTS safe_key (hash TEXT NOT NULL)");
        try (Cursor cursor = db.query("SELECT hash FROM safe_key")) {
            if (!cursor.moveToFirst()) {
                db.execSQL("INSERT INTO safe_key (hash) VALUES (?)", new Object[]{hash(passphrase)});
            } else if (!cursor.getString(0).equals(hash(passphrase))) {
                throw new SQLiteException("file is not a database");
            }
        }
    }

    private static String hash(char[] passphrase) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(new String(passphrase).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder();
            for (byte b : digest) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
