/*
 * Room entity for a row of the account table. It holds the service name, secret, mail, type,
 * algorithm, period or counter, digit count and an optional picture path. Secret, type, algorithm,
 * seconds and digit have only getters, so the constructor is the only place that sets them;
 * service name, mail, picture path and id can change later.
 */
package de.priraria.authenticator.data;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * One account with the values needed to compute its one-time passwords. For HOTP, seconds holds
 * the counter.
 */
@Entity(tableName = "account")
public class Account {

    /**
     * Left 0 on a new Account, which Room treats as unset and replaces with the next generated id
     * on insert.
     */
    @PrimaryKey(autoGenerate = true)
    private int accountId;
    private String serviceName;
    private String secret;
    private String mail;
    private String type;
    private String algorithm;
    private int seconds;
    private int digit;
    /**
     * Not in the constructor, so it is null until setImagePath is called.
     */
    private String imagePath;

    public Account(String serviceName, String secret, String mail, String type, String algorithm, int seconds, int digit) {
        this.serviceName = serviceName;
        this.secret = secret;
        this.mail = mail;
        this.type = type;
        this.algorithm = algorithm;
        this.seconds = seconds;
        this.digit = digit;
    }

    public int getAccountId() {
        return accountId;
    }

    public void setAccountId(int accountId) {
        this.accountId = accountId;
    }

    public String getServiceName() {
        return serviceName;
    }

    public void setServiceName(String serviceName) {
        this.serviceName = serviceName;
    }

    public String getSecret() {
        return secret;
    }

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }

    public String getType() {
        return type;
    }

    public String getAlgorithm() {
        return algorithm;
    }

    public int getSeconds() {
        return seconds;
    }

    public int getDigit() {
        return digit;
    }

    public String getImagePath() {
        return imagePath;
    }

    public void setImagePath(String imagePath) {
        this.imagePath = imagePath;
    }
}
