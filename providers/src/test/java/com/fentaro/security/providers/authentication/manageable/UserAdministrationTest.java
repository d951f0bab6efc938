/*
 * Exercises the shared MBean's user and password operations and checks their effect in the tables,
 * at login through Server, and in the password validator and DAOs used directly. Each test uses
 * its own user names because all tests share one database. A rejection made through the MBean
 * arrives as an MBeanException whose cause carries the validator's reason, and a refusal at login
 * arrives as a FailedLoginException.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.AuthenticationException;
import com.fentaro.security.providers.authentication.PasswordValidator;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.List;

import javax.management.MBeanException;
import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;

import weblogic.management.utils.AlreadyExistsException;

/**
 * Users and passwords through the authenticator MBean.
 */
class UserAdministrationTest {
    private static final CASAuthenticatorImpl MBEAN = Server.MBEAN;

    /**
     * Returns the stored password value, and get(0) throws if the user has no row.
     */
    private static String crypt(String user) throws Exception {
        return Server.query("select password from CAS_SEC_USER_MT where user_name = ?", user).get(0);
    }

    @Test
    void createUserStoresTheEncryptedPasswordAndItsFirstHistoryEntry() throws Exception {
        MBEAN.createUser("ida", "Secret123", "Ida");

        assertTrue(MBEAN.userExists("ida"));
        // The stored value differs from the plain text, and the history holds exactly that value,
        // once.
        assertNotEquals("Secret123", crypt("ida"));
        assertEquals(List.of(crypt("ida")),
            Server.query("select password from CAS_VALIDATOR_HISTORY_MT where user_name = 'ida'"));
        assertThrows(AlreadyExistsException.class, () -> MBEAN.createUser("ida", "Other1234", "Ida"));
        // A password that fails the policy throws and leaves no user behind.
        assertThrows(MBeanException.class, () -> MBEAN.createUser("ida-weak", "ab", "weak"));
        assertFalse(MBEAN.userExists("ida-weak"));
        assertFalse(MBEAN.userExists("nobody"));
    }

    @Test
    void descriptionPropertiesAndProfile() throws Exception {
        MBEAN.createUser("jo", "Secret123", "Jo");
        MBEAN.setUserDescription("jo", "Jo changed");
        assertEquals("Jo changed", MBEAN.getUserDescription("jo"));
        // The first listing is closed, but the second stays open; while it is open, a change made
        // straight in the table does not show through getUserDescription.
        MBEAN.close(MBEAN.listUsers("jo", 1));
        MBEAN.listUsers("jo", 1);
        Server.query("update CAS_SEC_USER_MT set description = 'elsewhere' where user_name = 'jo'");
        assertEquals("Jo changed", MBEAN.getUserDescription("jo"));

        // A free-named property and the three named ones each read back what was written.
        for (String property : new String[] { "colour", CASAuthenticatorImpl.SECURITY_QUESTION_PROPERTY,
                CASAuthenticatorImpl.SECURITY_ANSWER_PROPERTY, CASAuthenticatorImpl.EMAIL_PROPERTY }) {
            MBEAN.setUserProperty("jo", property, property + " value");
            assertEquals(property + " value", MBEAN.getUserProperty("jo", property));
        }

        MBEAN.addUserToProfile("jo", "Jo", "M", "Jones", "Mx", "jo@example.com", Boolean.TRUE);
        MBEAN.updateUserProfile("jo", "Joanna", "M", "Jones", "joanna@example.com");
        String[] profile = MBEAN.getUserProfile("jo");
        // In the profile array, index 7 holds the first name and index 11 the email given to
        // updateUserProfile.
        assertEquals("Joanna", profile[7]);
        assertEquals("joanna@example.com", profile[11]);
        // The lookup finds jo by the new email, so the update replaced the address used for
        // lookups.
        assertEquals("jo", MBEAN.getUserNameByEmail("joanna@example.com"));
    }

    @Test
    void statusLastAccessAndRemoval() throws Exception {
        MBEAN.createUser("kim", "Secret123", "Kim");
        MBEAN.addUserToProfile("kim", "Kim", null, "Kay", null, "kim@example.com", Boolean.TRUE);
        assertNull(MBEAN.getLastAccessDate("kim"));

        MBEAN.setUserStatus("kim", Boolean.FALSE);
        assertFalse(MBEAN.getUserStatus("kim"));
        // A disabled user is refused even with the right password.
        assertThrows(FailedLoginException.class, () -> Server.login("kim", "Secret123"));
        MBEAN.setUserStatus("kim", Boolean.TRUE);
        assertTrue(MBEAN.getUserStatus("kim"));
        Server.login("kim", "Secret123");

        // The successful login above recorded the access date, which was null before.
        assertNotNull(MBEAN.getLastAccessDate("kim"));
        assertFalse(MBEAN.isSuperAdministrator("kim"));
        MBEAN.removeUser("kim");
        assertFalse(MBEAN.userExists("kim"));
    }

    @Test
    void changeUserPasswordNeedsTheOldPasswordAndReplacesIt() throws Exception {
        MBEAN.createUser("lou", "Secret123", "Lou");

        // A wrong old password is rejected and leaves Secret123 in place, as the next change
        // shows.
        assertThrows(MBeanException.class, () -> MBEAN.changeUserPassword("lou", "Wrong1234", "Newpass123"));
        MBEAN.changeUserPassword("lou", "Secret123", "Newpass123");

        Server.login("lou", "Newpass123");
        assertThrows(FailedLoginException.class, () -> Server.login("lou", "Secret123"));
    }

    @Test
    void resetUserPasswordWithAndWithoutExpiry() throws Exception {
        MBEAN.createUser("max", "Secret123", "Max");

        // The two-argument reset behaves like resetting with FALSE, and only TRUE leaves the new
        // password expired.
        MBEAN.resetUserPassword("max", "Other1234");
        Server.login("max", "Other1234");
        MBEAN.resetUserPassword("max", "Third1234", Boolean.FALSE);
        Server.login("max", "Third1234");
        MBEAN.resetUserPassword("max", "Fourth123", Boolean.TRUE);
        assertThrows(FailedLoginException.class, () -> Server.login("max", "Fourth123"));
    }

    @Test
    void oneOfTheLastPasswordsIsRefused() throws Exception {
        MBEAN.createUser("ned", "Secret123", "Ned");
        MBEAN.resetUserPassword("ned", "Other1234");
        MBEAN.resetUserPassword("ned", "Third1234");

        // The history now holds Secret123, Other1234 and Third1234, so going back to the first is
        // refused as one of the last 3.
        MBeanException e = assertThrows(MBeanException.class, () -> MBEAN.changeUserPassword("ned", "Third1234", "Secret123"));
        assertTrue(e.getCause().getMessage().contains("last 3"), e.getCause().getMessage());
        MBEAN.changeUserPassword("ned", "Third1234", "Fourth123");
    }

    @Test
    void aChangeWaitsForTheMinimumAgeOfTheUsersValidator() throws Exception {
        // Validator 50 has minimum age 1 day, priority 50 and minimum length 6. It is joined to
        // min-age-group, which holds oda, and ola stays outside the group as the control.
        Server.addValidator(50, "MIN-AGE-1", 1, 50, 6);
        MBEAN.createGroup("min-age-group", "validator with a minimum age");
        MBEAN.addValidatorToGroup("MIN-AGE-1", "min-age-group");
        MBEAN.createUser("oda", "Secret123", "Oda");
        MBEAN.createUser("ola", "Secret123", "Ola");
        MBEAN.addMemberToGroup("min-age-group", "oda");

        try (Connection connection = DBConnection.getPooledConnection()) {
            // The validator runs directly on a pooled connection, which try-with-resources closes
            // at the end.
            PasswordValidator validator = new PasswordValidator(connection);
            AuthenticationException e = assertThrows(AuthenticationException.class,
                () -> validator.validatePasswordChange("oda", "Newpass123"));
            // oda's history entry is from today, so a change within 1 day is refused, and the
            // message names the minimum age.
            assertTrue(e.getMessage().contains("every 1 days"), e.getMessage());
            assertTrue(validator.validatePasswordChange("ola", "Newpass123"));
            // Backdating oda's history by one day meets the minimum age, so the same change
            // passes.
            Server.query("update CAS_VALIDATOR_HISTORY_MT set create_date = sysdate - 1 where user_name = 'oda'");
            assertTrue(validator.validatePasswordChange("oda", "Newpass123"));
        }
    }

    @Test
    void theDaosOfThisPackageReportAFailedWriteOrDelete() throws Exception {
        // The connection is closed before use, and each DAO write or delete must pass the
        // resulting SQLException on to the caller, even for an empty User.
        Connection closed = DBConnection.getPooledConnection();
        closed.close();
        UserSecurityDao users = new UserSecurityDao(closed);
        GroupSecurityDao groups = new GroupSecurityDao(closed);

        assertThrows(SQLException.class, () -> users.updateUser(new User()));
        assertThrows(SQLException.class, () -> users.updatePassword("nat", "crypt"));
        assertThrows(SQLException.class, () -> users.updateSecurityQuestion("nat", "Pet?"));
        assertThrows(SQLException.class, () -> users.updateSecurityAnswer("nat", "Rex"));
        assertThrows(SQLException.class, () -> users.updateDescription("nat", "Nat"));
        assertThrows(SQLException.class, () -> users.deleteUserFromSecurity("nat"));
        assertThrows(SQLException.class, () -> users.deleteUser("nat"));
        assertThrows(SQLException.class, () -> groups.deleteGroupFromSecurity("nat-group"));
        assertThrows(SQLException.class, () -> groups.deleteGroup("nat-group"));
    }
}
