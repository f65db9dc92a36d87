/*
 * Holds fixed names for the user's database and preferences file, both built from a single user
 * name, and lazily creates a singleton. getInstance uses double-checked locking; the volatile
 * field lets callers skip the lock once the instance exists.
 */
package de.priraria.authenticator;

/**
 * User class for databases and preferences.
 */
public class User {

    private static final String USER_NAME = "SYSTEMUSER";
    private static final String USER_DATABASE = "DATABASE_" + USER_NAME;
    private static final String USER_PREFERENCE = "PREFERENCE_" + USER_NAME;
    private static final Object LOCK = new Object();
    private static volatile User sInstance;

    public static User getInstance() {
        if (sInstance == null) {

            synchronized (LOCK) {
                if (sInstance == null) {
                    sInstance = new User();
                }

            }
        }
        return sInstance;
    }

    private User() {
    }

    public static String getUserDatabase() {
        return USER_DATABASE;
    }

    public static String getUserPreference() {
        return USER_PREFERENCE;
    }
}
