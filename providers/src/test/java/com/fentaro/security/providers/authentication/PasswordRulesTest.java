/*
 * Tests a password policy's day rules, the validator it builds from a class name, and message
 * formatting. The policy allows 6 to 10 characters from "abcdef123", expires after 90 days, needs
 * 2 days between changes and marks an account inactive after 30 days.
 */
package com.fentaro.security.providers.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fentaro.security.providers.authentication.validator.DefaultValidator;
import com.fentaro.security.providers.authentication.validator.Validator;
import com.fentaro.security.providers.authentication.vo.ValidatorVO;
import com.fentaro.security.providers.util.CasSecurityError;
import com.fentaro.security.providers.util.MessageUtils;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/**
 * The rules of a password policy: its day counts, its validator and the messages of its errors.
 */
class PasswordRulesTest {
    /**
     * Steps back whole 24-hour days from now, which ValidatorVO then reduces to a calendar date.
     */
    private static Date daysAgo(int days) {
        return new Date(System.currentTimeMillis() - TimeUnit.DAYS.toMillis(days));
    }

    private static ValidatorVO policy() {
        ValidatorVO policy = new ValidatorVO();
        policy.setMaxAge(90);
        policy.setMinAge(2);
        policy.setInactiveAge(30);
        policy.setMinPasswordLength(6);
        policy.setMaxPasswordLength(10);
        policy.setPasswordValidCharacters("abcdef123");
        policy.setPasswordClass(DefaultValidator.class.getName());
        return policy;
    }

    @Test
    void dayRulesCountCalendarDays() {
        ValidatorVO policy = policy();

        // Inactivity needs more than 30 days: 30 days ago gives 30 > 30, false, and 31 gives true.
        // Expiry is 90 - 0 = 90 today and 90 - 90 = 0 after 90 days. The minimum age is met at 2
        // days, not at 1.
        assertFalse(policy.isAccountInactive(daysAgo(30)));
        assertTrue(policy.isAccountInactive(daysAgo(31)));
        assertEquals(90, policy.daysTillPasswordExpire(new Date()));
        assertEquals(0, policy.daysTillPasswordExpire(daysAgo(90)));
        assertFalse(policy.isMinimumAge(daysAgo(1)));
        assertTrue(policy.isMinimumAge(daysAgo(2)));
    }

    @Test
    void theValidatorChecksLengthCharactersAndHistory() throws Exception {
        ValidatorVO policy = policy();
        Validator validator = policy.getValidator();

        // "abc123" passes with 6 allowed characters. "abc12" is too short, "abcdef12312" has 11
        // characters, "abcxyz" uses x, y and z, which are outside the set, and a history holding
        // its own encrypted form refuses it.
        assertTrue(validator.validate("abc123", (List) null));
        assertFalse(validator.validate("abc12", (List) null));
        assertFalse(validator.validate("abcdef12312", (List) null));
        assertFalse(validator.validate("abcxyz", (List) null));
        assertFalse(validator.validate("abc123", List.of(validator.encrypt("abc123"))));
        assertNotEquals("abc123", validator.encrypt("abc123"));
        // The policy overload checks against the policy's previous-password list, which here holds
        // only "fed321".
        policy.setPreviousPasswordList(List.of(validator.encrypt("fed321")));
        assertFalse(validator.validate("fed321", policy));
        assertTrue(validator.validate("abc123", policy));
    }

    @Test
    void messagesTakeTheirParameters() {
        MessageUtils messages = new MessageUtils();

        // {0} takes the array element, and a message without placeholders works with null
        // arguments.
        assertEquals("User ann already exists.", messages.getMessage(CasSecurityError.USERID_ALREADY_EXISTS, new String[] { "ann" }));
        assertEquals("The password can not match any of the last 3 passwords.",
            messages.getMessage(CasSecurityError.PASSWORD_MATCH_WITH_LAST_NPASSWORDS, new String[] { "3" }));
        assertEquals("The password can only be changed once a day.", messages.getMessage(CasSecurityError.PASSWORD_CHANGE_EVERY_DAY, null));
    }
}
