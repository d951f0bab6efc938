package com.fentaro.security.providers.authentication.validator;

import com.fentaro.security.providers.authentication.vo.ValidatorVO;
import com.fentaro.security.providers.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.List;

/**
 * The validator of the default policy: passwords are stored as their SHA-256 digest, must have
 * the policy's length (a maximum of 0 sets no limit), consist only of its valid characters (when
 * it names any) and not repeat a previous password.
 */
public class DefaultValidator implements Validator {
    private final ValidatorVO policy;

    public DefaultValidator(ValidatorVO policy) {
        this.policy = policy;
    }

    /**
     * Hashes the UTF-8 bytes of the password with SHA-256 and returns the Base64 text. A null
     * password throws NullPointerException.
     */
    public String encrypt(String password) {
        try {
            // A new MessageDigest is taken on each call because a digest holds state between
            // updates, so a shared one would mix concurrent calls.
            MessageDigest digest = MessageDigest.getInstance("SHA-256");
            // The 32-byte digest always encodes to 44 characters with no line breaks. Stored
            // crypts and history entries are compared in this form.
            return Base64.encodeToString(digest.digest(password.getBytes(StandardCharsets.UTF_8)), false);
        } catch (NoSuchAlgorithmException e) {
            // Wrapped unchecked so that encrypt needs no throws clause.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Applies the length rule, then the character rule, then the history rule, and stops at the
     * first that fails.
     */
    public boolean validate(String password, List previousPasswords) {
        // Lengths count UTF-16 chars. For example, with minimum 8 and maximum 0, a 7-char password
        // fails and a 200-char one passes.
        if (password.length() < policy.getMinPasswordLength()
            || (policy.getMaxPasswordLength() > 0 && password.length() > policy.getMaxPasswordLength())) {
            return false;
        }
        String validCharacters = policy.getPasswordValidCharacters();
        // A null character list skips the loop and allows every character. Each char is looked up
        // on its own, so a character outside the BMP passes only when both of its surrogates are
        // listed.
        for (int i = 0; validCharacters != null && i < password.length(); i++) {
            if (validCharacters.indexOf(password.charAt(i)) < 0) {
                return false;
            }
        }
        // A null history allows any password. The password is encrypted first because the history
        // holds encrypted values, which are compared with equals.
        return previousPasswords == null || !previousPasswords.contains(encrypt(password));
    }

    /**
     * The length and character rules still come from the policy given to the constructor. Only the
     * previous-password list is taken from this argument.
     */
    public boolean validate(String password, ValidatorVO policy) {
        return validate(password, policy.getPreviousPasswordList());
    }
}
