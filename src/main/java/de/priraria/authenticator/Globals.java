/*
 * Holds the shared USER_INFO name string, which is public and not final.
 */
package de.priraria.authenticator;

public class Globals {
    public static String USER_INFO = "InformationUser";
}
