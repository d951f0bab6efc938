/*
 * Holds the log types that a management event can carry to select an audit-trail entry, plus a
 * null-tolerant test of whether a column's value changed. The class holds no state and cannot be
 * instantiated.
 */
package com.fentaro.security.providers.authentication.manageable;

/**
 * Log types of the audit trail. Each is the key of its template in CAS_SEC_AUDIT_LOG_TEMPLATE_MZ.
 */
public final class AuditTrail {
    /**
     * Each value is spelled exactly as its constant's name; because the string itself is the
     * lookup key, changing a value breaks the lookup of its template.
     */
    public static final String USER_CREATED = "USER_CREATED";
    public static final String USER_DELETED = "USER_DELETED";
    public static final String USER_ACTIVATED = "USER_ACTIVATED";
    public static final String USER_DEACTIVATED = "USER_DEACTIVATED";
    public static final String USER_DETAILS_UPDATED = "USER_DETAILS_UPDATED";
    public static final String SEC_QUESTION_CHANGED = "SEC_QUESTION_CHANGED";
    public static final String SEC_ANSWER_CHANGED = "SEC_ANSWER_CHANGED";
    public static final String PASSWORD_CHANGED = "PASSWORD_CHANGED";
    public static final String PASSWORD_RESET = "PASSWORD_RESET";
    public static final String ACCOUNT_LOCKED = "ACCOUNT_LOCKED";
    public static final String ACCOUNT_UNLOCKED = "ACCOUNT_UNLOCKED";
    public static final String LOGIN_FAILED = "LOGIN_FAILED";
    /**
     * Group and application types follow the created, deleted and updated pattern, while
     * administrative groups and user group access also have added and removed.
     */
    public static final String GROUP_CREATED = "GROUP_CREATED";
    public static final String GROUP_DELETED = "GROUP_DELETED";
    public static final String GROUP_UPDATED = "GROUP_UPDATED";
    public static final String APPLICATION_CREATED = "APPLICATION_CREATED";
    public static final String APPLICATION_DELETED = "APPLICATION_DELETED";
    public static final String APPLICATION_UPDATED = "APPLICATION_UPDATED";
    public static final String ADMINISTRATIVE_GROUPS_UPDATED = "ADMINISTRATIVE_GROUPS_UPDATED";
    public static final String ADMINISTRATIVE_GROUPS_ADDED = "ADMINISTRATIVE_GROUPS_ADDED";
    public static final String ADMINISTRATIVE_GROUPS_REMOVED = "ADMINISTRATIVE_GROUPS_REMOVED";
    public static final String USER_GROUP_ACCESS_UPDATED = "USER_GROUP_ACCESS_UPDATED";
    public static final String USER_GROUP_ACCESS_ADDED = "USER_GROUP_ACCESS_ADDED";
    public static final String USER_GROUP_ACCESS_REMOVED = "USER_GROUP_ACCESS_REMOVED";

    private AuditTrail() {
    }

    /**
     * True when the values differ; either may be null.
     */
    public static boolean isColumnUpdated(String oldValue, String newValue) {
        // Case-sensitive and null-tolerant: null and null gives false, null and "" gives true, and
        // "A" and "a" gives true.
        return !java.util.Objects.equals(oldValue, newValue);
    }
}
