/*
 * Exercises DBSecurityService and PasswordPolicyValidator for users. It covers where connections
 * come from, creating users with and without a profile, attributes and properties, and application
 * listings and removal. It also covers password change, reset and minimum age, the login policy
 * once a password matches, and DAO errors on a closed connection. All tests share one database and
 * one service, so each test uses its own name prefix. Results are checked through the service's
 * read methods, through Server.login, and through raw SQL via Server.query.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.CASSecurityException;
import com.fentaro.security.providers.authentication.PasswordPolicyValidator;
import com.fentaro.security.providers.authentication.dao.GroupSecurityDao;
import com.fentaro.security.providers.authentication.dao.UserSecurityDao;
import com.fentaro.security.providers.util.DBSecurityService;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.security.auth.login.FailedLoginException;

import org.apache.commons.dbcp.BasicDataSource;
import org.junit.jupiter.api.Test;

/**
 * Users, passwords and the login policy through the service library.
 */
class DBSecurityServiceUserTest {
    /**
     * One service instance is shared by every test and nothing resets it between tests.
     */
    private static final DBSecurityService SERVICE = new DBSecurityService();

    /**
     * Unlike the group test's helper, this keeps the service's order, so list assertions here also
     * check ordering.
     */
    private static List<String> names(List<User> users) {
        return users.stream().map(User::getUserName).collect(Collectors.toList());
    }

    /**
     * Runs a call that must fail with CASSecurityException and returns its message for an exact
     * comparison.
     */
    private static String message(Executable call) {
        return assertThrows(CASSecurityException.class, call::run).getMessage();
    }

    /**
     * A local interface whose run may throw checked exceptions, so failing calls can be written as
     * lambdas and passed on to assertThrows.
     */
    interface Executable {
        void run() throws Exception;
    }

    @Test
    void connectionsComeFromTheUrlOrFromTheServersDataSource() throws Exception {
        SERVICE.createUser("ds-user", "Secret123", "data source");
        Hashtable<String, String> environment = new Hashtable<String, String>();
        // Uses WebLogic's context factory, so the data source is bound in the server's naming
        // tree.
        environment.put(Context.INITIAL_CONTEXT_FACTORY, "weblogic.jndi.WLInitialContextFactory");
        Context context = new InitialContext(environment);
        // With direct mode off, the service no longer connects by URL. With nothing bound under
        // the dataSource name yet, the first call fails.
        DBConnection.setDirect(false);
        try {
            assertThrows(CASSecurityException.class, () -> SERVICE.getUserDescription("ds-user"));
            // The data source reuses the URL, user and password from the properties, so it reaches
            // the same database.
            BasicDataSource dataSource = new BasicDataSource();
            dataSource.setUrl(DBConnection.getProperty("DBUrl"));
            dataSource.setUsername(DBConnection.getProperty("User"));
            dataSource.setPassword(DBConnection.getProperty("Password"));
            context.bind(DBConnection.getProperty("dataSource"), dataSource);

            assertEquals("data source", SERVICE.getUserDescription("ds-user"));
            // One idle connection afterwards shows that the service took its connection from this
            // pool and returned it.
            assertEquals(1, dataSource.getNumIdle());
        } finally {
            // Restoring direct mode and unbinding inside finally keeps a failed assertion from
            // leaving later tests on the data source.
            DBConnection.setDirect(true);
            context.unbind(DBConnection.getProperty("dataSource"));
        }
    }

    @Test
    void createUsersWithAndWithoutProfile() throws Exception {
        SERVICE.createUser("sv-a", "Secret123", "A");
        assertEquals("User sv-a already exists.", message(() -> SERVICE.createUser("sv-a", "Secret123", "A")));
        // A two-character password is refused by the password rules with this message.
        assertEquals("The password does not meet the password rules.", message(() -> SERVICE.createUser("sv-w", "ab", "W")));
        // The long form also writes the profile and names an acting administrator. sv-admin is
        // stored as the user on the USER_CREATED audit row checked below.
        SERVICE.createUser("sv-b", "Secret123", "B", "Bea", "M", "Bo", "Ms", "bea@example.com", true, "staff", false, "Paris", "sv-admin");
        SERVICE.addUserToProfile("sv-a", "Al", null, "Ash", "Mr", "al@example.com", true);

        String[] b = SERVICE.getUserProfile("sv-b");
        // Profile slots used here: 1 is the user name, 5 the description, 6 reads Y, and 7 to 11
        // hold the four name arguments and the e-mail in argument order.
        assertArrayEquals(new String[] { "sv-b", "B", "Y", "Bea", "M", "Bo", "Ms", "bea@example.com" },
            new String[] { b[1], b[5], b[6], b[7], b[8], b[9], b[10], b[11] });
        assertEquals(List.of("staff", "N", "Paris"), List.of(b[13], b[14], b[15]));
        // addUserToProfile fills in the profile of a user created without one.
        assertEquals("Al", SERVICE.getUserProfile("sv-a")[7]);
        assertTrue(names(SERVICE.listUsers("sv-*", 10)).containsAll(List.of("sv-a", "sv-b")));
        assertEquals(List.of("User sv-b created"), Server.query(
            "select log_details from CAS_SEC_AUDIT_LOG_MT where log_type = 'USER_CREATED' and user_name = 'sv-admin'"));

        SERVICE.createUser("sv-c", "Secret123", "C");
        SERVICE.addUserProfile("sv-c", "Cy", null, "Cole", null, "cy@example.com", true, "staff", false, "Rome", "sv-admin");
        SERVICE.modifyUserProfile("sv-c", "Cyd", null, "Cole", "cyd@example.com", "C changed", true, "contractor", false, "Oslo");
        SERVICE.updateUserProfile("sv-a", "Alan", null, "Ash", "alan@example.com");
        String[] c = SERVICE.getUserProfile("sv-c");
        // modifyUserProfile also changes the description, which shows up in slot 5.
        assertEquals(List.of("C changed", "Cyd", "cyd@example.com", "contractor", "Oslo"), List.of(c[5], c[7], c[11], c[13], c[15]));
        assertEquals("sv-a", SERVICE.getUserNameByEmail("alan@example.com"));
        // The e-mail change is logged with the old and new address, and getUserNameByEmail finds
        // the user by the new one.
        assertEquals(List.of("User sv-a: e-mail changed from al@example.com to alan@example.com"), Server.query(
            "select log_details from CAS_SEC_AUDIT_LOG_MT where log_type = 'USER_DETAILS_UPDATED' and log_details like 'User sv-a:%'"));
    }

    @Test
    void userAttributesAndProperties() throws Exception {
        SERVICE.createUser("sv-d", "Secret123", "D", "Di", null, "Dot", null, "di@example.com", true, "staff", false, "Rome", "sv-d-admin");
        SERVICE.setUserDescription("sv-d", "D changed");
        assertEquals("D changed", SERVICE.getUserDescription("sv-d"));
        SERVICE.setUserStatus("sv-d", false);
        assertFalse(SERVICE.getUserStatus("sv-d"));
        // A deactivated user cannot log in even with the right password.
        assertThrows(FailedLoginException.class, () -> Server.login("sv-d", "Secret123"));
        SERVICE.setUserStatus("sv-d", true);
        SERVICE.setUserAccountLockedStatus("sv-d", true);
        assertTrue(SERVICE.getUserAccountLockedStatus("sv-d"));
        SERVICE.setUserAccountLockedStatus("sv-d", false);
        // Locking an unknown user fails with this message rather than doing nothing.
        assertEquals("User nobody does not exist.", message(() -> SERVICE.setUserAccountLockedStatus("nobody", true)));
        SERVICE.setUserType("sv-d", "contractor");
        SERVICE.setUserLocation("sv-d", "Berlin");
        // Slots 13 to 15 hold the type, an N flag and the location after the setters run.
        assertEquals(List.of("contractor", "N", "Berlin"), Arrays.asList(SERVICE.getUserProfile("sv-d")).subList(13, 16));

        SERVICE.setUserProperty("sv-d", "colour", "blue");
        SERVICE.setUserProperty("sv-d", DBSecurityService.SECURITY_QUESTION_PROPERTY, "Pet?");
        SERVICE.setUserProperty("sv-d", DBSecurityService.SECURITY_ANSWER_PROPERTY, "Rex");
        assertEquals("blue", SERVICE.getUserProperty("sv-d", "colour"));
        assertEquals("Pet?", SERVICE.getUserProperty("sv-d", DBSecurityService.SECURITY_QUESTION_PROPERTY));
        assertEquals("Rex", SERVICE.getUserProperty("sv-d", DBSecurityService.SECURITY_ANSWER_PROPERTY));
        // Only colour is listed; the security question and answer are left out of the property
        // names.
        assertArrayEquals(new String[] { "colour" }, SERVICE.getUserPropertyNames("sv-d"));
        SERVICE.removeUserProperty("sv-d", "colour");
        SERVICE.removeUserProperty("sv-d", DBSecurityService.SECURITY_ANSWER_PROPERTY);
        assertArrayEquals(new String[0], SERVICE.getUserPropertyNames("sv-d"));
        // The answer still reads Rex after removeUserProperty, so that call does not delete it.
        assertEquals("Rex", SERVICE.getUserProperty("sv-d", DBSecurityService.SECURITY_ANSWER_PROPERTY));

        // These are every audit row mentioning sv-d, in order. The type, location and colour
        // changes add none, while the question and the answer add one each.
        List<String> types = Server.query("select log_type from CAS_SEC_AUDIT_LOG_MT where log_details like '%sv-d%' order by log_id");
        assertEquals(List.of("USER_CREATED", "USER_DEACTIVATED", "USER_ACTIVATED", "ACCOUNT_LOCKED", "ACCOUNT_UNLOCKED",
            "SEC_QUESTION_CHANGED", "SEC_ANSWER_CHANGED"), types);
    }

    @Test
    void applicationUsersAccessAndRemoval() throws Exception {
        SERVICE.createUser("sv-e", "Secret123", "E");
        SERVICE.createUser("sv-f", "Secret123", "F");
        SERVICE.createApplication("sv-app", "users");
        SERVICE.createGroup("sv-group", "group", "sv-app");
        SERVICE.addMemberToGroup("sv-group", "sv-e");
        SERVICE.addMemberToGroup("sv-group", "sv-f");
        // There is no access date before the first login, and a successful login records one.
        assertNull(SERVICE.getLastAccessDate("sv-e"));
        Server.login("sv-e", "Secret123");
        assertNotNull(SERVICE.getLastAccessDate("sv-e"));

        assertEquals(List.of("sv-e", "sv-f"), names(SERVICE.listUsersForApplication("sv-app")));
        // The two-argument form narrows the users by a name pattern within the application.
        assertEquals(List.of("sv-f"), names(SERVICE.listUsersForApplication("sv-f*", "sv-app")));
        assertEquals(List.of("sv-e", "sv-f"), SERVICE.listUserNamesForApplication("sv-app"));
        // removeUserFromGroups takes sv-f out of every group, so sv-f no longer reaches sv-app.
        SERVICE.removeUserFromGroups("sv-f");
        assertEquals(List.of("sv-e"), SERVICE.listUserNamesForApplication("sv-app"));
        assertTrue(SERVICE.userExists("sv-e"));
        SERVICE.removeUser("sv-e");
        assertFalse(SERVICE.userExists("sv-e"));
    }

    @Test
    void changeAndResetPasswords() throws Exception {
        SERVICE.createUser("sv-p", "Secret123", "P");
        // A wrong current password fails with this message.
        assertEquals("Incorrect password for user sv-p.", message(() -> SERVICE.changeUserPassword("sv-p", "Wrong1234", "Newpass123")));
        assertEquals("User nobody does not exist.", message(() -> SERVICE.changeUserPassword("nobody", "Secret123", "Newpass123")));
        SERVICE.changeUserPassword("sv-p", "Secret123", "Newpass123");
        Server.login("sv-p", "Newpass123");
        // Going back to Secret123 fails because the history covers the last 3 passwords.
        assertEquals("The password can not match any of the last 3 passwords.",
            message(() -> SERVICE.changeUserPassword("sv-p", "Newpass123", "Secret123")));

        // A reset needs no old password. The three-argument form with true leaves the new password
        // marked expired, as the check below shows.
        SERVICE.resetUserPassword("sv-p", "Other1234");
        Server.login("sv-p", "Other1234");
        SERVICE.resetUserPassword("sv-p", "Temp12345", true);
        try (Connection connection = DBConnection.getLocalConnection()) {
            assertTrue(new PasswordPolicyValidator(connection).isPasswordExpired("sv-p"));
        }
        // The change and both resets each leave one row whose details match the pattern Password %
        // for user sv-p.
        assertEquals(List.of("PASSWORD_CHANGED", "PASSWORD_RESET", "PASSWORD_RESET"), Server.query("select log_type from"
            + " CAS_SEC_AUDIT_LOG_MT where log_details like 'Password % for user sv-p' order by log_id"));
    }

    @Test
    void aChangeWaitsForTheMinimumAge() throws Exception {
        Server.addValidator(70, "MIN-AGE-ONE", 1, 70, 6);
        Server.addValidator(71, "MIN-AGE-TWO", 2, 71, 6);
        SERVICE.createGroup("sv-age-1", "one day");
        SERVICE.createGroup("sv-age-2", "two days");
        SERVICE.addValidatorToGroup("MIN-AGE-ONE", "sv-age-1");
        SERVICE.addValidatorToGroup("MIN-AGE-TWO", "sv-age-2");
        SERVICE.createUser("sv-m1", "Secret123", "one");
        SERVICE.createUser("sv-m2", "Secret123", "two");
        SERVICE.addMemberToGroup("sv-age-1", "sv-m1");
        SERVICE.addMemberToGroup("sv-age-2", "sv-m2");

        // A password set the same day cannot be changed under either validator, and each message
        // states that validator's wait.
        assertEquals("The password can only be changed once a day.", message(() -> SERVICE.changeUserPassword("sv-m1", "Secret123", "Newpass123")));
        assertEquals("The password can only be changed every 2 days.", message(() -> SERVICE.changeUserPassword("sv-m2", "Secret123", "Newpass123")));
        // Moving the history back two days meets the two-day minimum, so the change then succeeds.
        Server.query("update CAS_VALIDATOR_HISTORY_MT set create_date = sysdate - 2 where user_name = 'sv-m2'");
        SERVICE.changeUserPassword("sv-m2", "Secret123", "Newpass123");
    }

    @Test
    void theLoginPolicyAfterThePasswordMatches() throws Exception {
        SERVICE.createUser("lp-ok", "Secret123", "ok", "Ok", null, "Kay", null, "ok@example.com", true, "staff", false, "Rome", "lp-admin");
        SERVICE.createUser("lp-old", "Secret123", "old");
        SERVICE.createUser("lp-idle", "Secret123", "idle");
        // lp-old gets a password history dated 90 days back, which the default policy treats as
        // expired.
        Server.query("update CAS_VALIDATOR_HISTORY_MT set create_date = sysdate - 90 where user_name = 'lp-old'");
        try (Connection connection = DBConnection.getLocalConnection()) {
            PasswordPolicyValidator policy = new PasswordPolicyValidator(connection);
            policy.logSuccessfulLoginAttempt("lp-idle");
            // Commits so the access row exists before Server.query backdates it.
            connection.commit();
            // 91 days without access makes the account count as inactive.
            Server.query("update CAS_VALIDATOR_ACCESS_MT set last_access_date = sysdate - 91 where user_name = 'lp-idle'");

            assertEquals("Account lp-idle has been deactivated for inactivity.", assertThrows(CASSecurityException.class,
                () -> policy.runAuthenticationProcessAfterPasswordMatches("lp-idle")).getMessage());
            // Both the full post-password check and the password age check report inactivity, with
            // the same message.
            assertEquals("Account lp-idle has been deactivated for inactivity.", assertThrows(CASSecurityException.class,
                () -> policy.validatePasswordAge("lp-idle")).getMessage());
            assertTrue(policy.isAccountExpired("lp-idle"));
            assertEquals("The password of user lp-old has expired.", assertThrows(CASSecurityException.class,
                () -> policy.runAuthenticationProcessAfterPasswordMatches("lp-old")).getMessage());
            assertTrue(policy.isPasswordExpired("lp-old"));
            // For a fresh password under the default validator, validatePasswordAge returns 90.
            assertEquals(90, policy.validatePasswordAge("lp-ok"));

            policy.logFailedLoginAttempt("lp-ok");
            policy.logFailedLoginAttempt("lp-ok");
            assertTrue(policy.runAuthenticationProcessAfterPasswordMatches("lp-ok"));
            policy.logFailedLoginAttempt("lp-ok");
            policy.logFailedLoginAttempt("lp-ok");
            assertFalse(policy.isAccountLocked("lp-ok"));
            // Failures are logged both before and after a successful check. The account stays
            // unlocked until the fifth logged failure, and only then does isAccountLocked turn
            // true.
            policy.logFailedLoginAttempt("lp-ok");
            assertTrue(policy.isAccountLocked("lp-ok"));
            assertTrue(policy.isEnabled("lp-ok"));
            assertFalse(policy.isAccountExpired("lp-ok"));

            // Resetting the policy attributes clears lp-old's expiry, and the final commit keeps
            // the change.
            policy.resetUserPasswordPolicyAttributes("lp-old");
            assertFalse(policy.isPasswordExpired("lp-old"));
            connection.commit();
        }
        // The failed post-password check on lp-old wrote exactly one LOGIN_FAILED row, giving the
        // reason Password expired.
        assertEquals(List.of("Login failed for user lp-old: Password expired"), Server.query(
            "select log_details from CAS_SEC_AUDIT_LOG_MT where log_type = 'LOGIN_FAILED' and user_name = 'lp-old'"));
        assertEquals(5, Server.query("select log_details from CAS_SEC_AUDIT_LOG_MT where user_name = 'lp-ok'").size());
    }

    @Test
    void theServiceDaosReportAFailedWriteOrDelete() throws Exception {
        // The pooled connection is closed before use, so every DAO write and delete below must
        // fail.
        Connection closed = DBConnection.getPooledConnection();
        closed.close();
        UserSecurityDao users = new UserSecurityDao(closed);

        // Each call must raise the SQLException to the caller rather than swallow it.
        assertThrows(SQLException.class, () -> users.updatePassword("nia", "crypt"));
        assertThrows(SQLException.class, () -> users.updateAccountLockedStatus("nia", true, "admin"));
        assertThrows(SQLException.class, () -> users.deleteUserFromSecurity("nia"));
        assertThrows(SQLException.class, () -> users.deleteUser("nia"));
        assertThrows(SQLException.class, () -> new GroupSecurityDao(closed).deleteGroup("nia-group"));
    }
}
