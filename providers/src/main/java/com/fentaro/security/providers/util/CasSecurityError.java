/*
 * Message keys whose values equal their own names; MessageUtils looks each key up in
 * casmessages.properties and fills {0}, {1} from the given arguments, and a key without an entry
 * comes back unchanged as the message.
 */
package com.fentaro.security.providers.util;

/**
 * Keys of the messages that MessageUtils gives for security errors.
 */
public final class CasSecurityError {
    /**
     * Takes the user id as {0}, so "ann" gives "User ann already exists."
     */
    public static final String USERID_ALREADY_EXISTS = "USERID_ALREADY_EXISTS";
    public static final String USERID_NOT_EXISTS = "USERID_NOT_EXISTS";
    public static final String INVALID_PASSWORD = "INVALID_PASSWORD";
    public static final String INVALID_OLD_PASSWORD = "INVALID_OLD_PASSWORD";
    public static final String INVALID_NEW_PASSWORD = "INVALID_NEW_PASSWORD";
    public static final String GROUP_ALREADY_EXISTS = "GROUP_ALREADY_EXISTS";
    public static final String MEMBER_NOT_FOUND = "MEMBER_NOT_FOUND";
    public static final String APPLICATION_ALREADY_EXISTS = "APPLICATION_ALREADY_EXISTS";
    public static final String APPLICATION_NOT_EXISTS = "APPLICATION_NOT_EXISTS";
    /**
     * Takes the number of passwords as {0}, while PASSWORD_CHANGE_EVERY_DAY needs no argument at
     * all.
     */
    public static final String PASSWORD_MATCH_WITH_LAST_NPASSWORDS = "PASSWORD_MATCH_WITH_LAST_NPASSWORDS";
    public static final String PASSWORD_MATCH_WITH_LAST_NDAYS_PASSWORDS = "PASSWORD_MATCH_WITH_LAST_NDAYS_PASSWORDS";
    public static final String PASSWORD_CHANGE_EVERY_DAY = "PASSWORD_CHANGE_EVERY_DAY";
    public static final String ACCOUNT_INACTIVE_DUE_TO_INACTIVITY = "ACCOUNT_INACTIVE_DUE_TO_INACTIVITY";
    public static final String PASSWORD_EXPIRED = "PASSWORD_EXPIRED";

    /**
     * Not instantiable; only the constants are used.
     */
    private CasSecurityError() {
    }
}
