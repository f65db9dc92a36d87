/*
 * Room access to the account table: a live list ordered by id that emits again when the table
 * changes, plus insert, update, delete, lookup by id and a duplicate check.
 */
package de.priraria.authenticator.data;

import androidx.lifecycle.LiveData;
import androidx.room.Dao;
import androidx.room.Delete;
import androidx.room.Insert;
import androidx.room.Query;
import androidx.room.Update;

import java.util.List;

@Dao
public interface AccountDao {

    @Query("SELECT * FROM account ORDER BY accountId")
    LiveData<List<Account>> loadAllAccounts();

    @Insert
    void insertAccount(Account account);

    @Update
    void updateAccount(Account account);

    @Delete
    void deleteAccount(Account account);

    /**
     * Yields null when no row has that id; as a plain blocking query it has to run off the main
     * thread.
     */
    @Query("SELECT * FROM account WHERE accountId = :accountId")
    Account findAccountById(int accountId);

    /**
     * True when an account with this secret and service name exists already.
     */
    @Query("SELECT EXISTS(SELECT 1 FROM account WHERE secret = :secret AND serviceName = :serviceName)")
    boolean findAccount(String secret, String serviceName);
}
