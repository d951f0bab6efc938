package com.fentaro.security.providers.authentication.validator;

import com.fentaro.security.providers.authentication.vo.ValidatorVO;

import java.util.List;

/**
 * Password rules of a policy and the one-way encryption of its passwords. An implementation has a
 * public constructor taking the ValidatorVO that names it.
 */
public interface Validator {
    /** The stored form of a password; the same password always gives the same result. */
    String encrypt(String password);

    /** True when the password keeps the rules and is not one of the previous encrypted passwords. */
    boolean validate(String password, List previousPasswords);

    /** True when the password keeps the rules and is not one of the policy's previous passwords. */
    boolean validate(String password, ValidatorVO policy);
}
