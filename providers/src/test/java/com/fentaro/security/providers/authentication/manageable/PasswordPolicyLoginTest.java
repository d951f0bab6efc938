/*
 * Checks the refusals a login meets after its password matches, by logging in through Server's
 * JAAS path after backdating rows in the validator tables. Each refusal arrives as a
 * FailedLoginException, and the test looks for a word of the reason in its message.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javax.security.auth.login.FailedLoginException;

import org.junit.jupiter.api.Test;

/**
 * The password policy that a login goes through after the password matches.
 */
class PasswordPolicyLoginTest {
    private static final CASAuthenticatorImpl MBEAN = Server.MBEAN;

    @Test
    void passwordResetAsExpiredOrOlderThanTheMaximumAgeIsRefused() throws Exception {
        MBEAN.createUser("fay", "Secret123", "Fay");
        // Resetting with TRUE marks the new password expired, so even the right password is
        // refused.
        MBEAN.resetUserPassword("fay", "Other1234", Boolean.TRUE);
        MBEAN.createUser("fred", "Secret123", "Fred");
        // Backdates fred's history row by 90 days, an age the test expects to count as expired.
        Server.query("update CAS_VALIDATOR_HISTORY_MT set create_date = sysdate - 90 where user_name = 'fred'");

        FailedLoginException e = assertThrows(FailedLoginException.class, () -> Server.login("fay", "Other1234"));
        assertTrue(e.getMessage().contains("expired"), e.getMessage());
        e = assertThrows(FailedLoginException.class, () -> Server.login("fred", "Secret123"));
        assertTrue(e.getMessage().contains("expired"), e.getMessage());
    }

    @Test
    void inactiveAccountIsRefused() throws Exception {
        MBEAN.createUser("gus", "Secret123", "Gus");
        // This first login creates the access row that the update below backdates; otherwise the
        // update would match nothing.
        Server.login("gus", "Secret123");
        Server.query("update CAS_VALIDATOR_ACCESS_MT set last_access_date = sysdate - 91 where user_name = 'gus'");

        FailedLoginException e = assertThrows(FailedLoginException.class, () -> Server.login("gus", "Secret123"));
        assertTrue(e.getMessage().contains("inactivity"), e.getMessage());
    }

    @Test
    void firstLoginCreatesTheAccessRow() throws Exception {
        MBEAN.createUser("hal", "Secret123", "Hal");
        // createUser alone writes no access row.
        assertEquals(List.of(), Server.query("select user_name from CAS_VALIDATOR_ACCESS_MT where user_name = 'hal'"));

        Server.login("hal", "Secret123");

        assertEquals(List.of("hal"), Server.query("select user_name from CAS_VALIDATOR_ACCESS_MT where user_name = 'hal'"));
    }
}
