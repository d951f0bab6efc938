package com.fentaro.security.providers.authentication.vo;

import com.fentaro.security.providers.authentication.validator.Validator;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.List;

/**
 * A password policy (validator) row. Its ages are whole days, counted on calendar dates.
 */
public class ValidatorVO {
    /** validator_id of the default policy, used for users whose groups have none. */
    public static final int DEFAULT_VALIDATOR_ID = 1;

    private int id;
    private String name;
    /**
     * All three ages are whole days. maxAge feeds daysTillPasswordExpire, minAge feeds
     * isMinimumAge and inactiveAge feeds isAccountInactive.
     */
    private int maxAge;
    private int minAge;
    private int inactiveAge;
    private int passwordCount;
    private int minOldPasswordAge;
    private String passwordClass;
    private int maxUnSuccessfulLoginAttempt;
    private int priority;
    private int minPasswordLength;
    /**
     * DefaultValidator reads a maximum of 0 as no upper limit. The minimum has no such special
     * value.
     */
    private int maxPasswordLength;
    /**
     * DefaultValidator allows every character when this is null.
     */
    private String passwordValidCharacters;
    /**
     * Encrypted values, so they can only be compared with the output of the same validator's
     * encrypt.
     */
    private List previousPasswordList;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setMaxAge(int maxAge) {
        this.maxAge = maxAge;
    }

    public int getMinAge() {
        return minAge;
    }

    public void setMinAge(int minAge) {
        this.minAge = minAge;
    }

    public void setInactiveAge(int inactiveAge) {
        this.inactiveAge = inactiveAge;
    }

    public int getPasswordCount() {
        return passwordCount;
    }

    public void setPasswordCount(int passwordCount) {
        this.passwordCount = passwordCount;
    }

    public int getMinOldPasswordAge() {
        return minOldPasswordAge;
    }

    public void setMinOldPasswordAge(int minOldPasswordAge) {
        this.minOldPasswordAge = minOldPasswordAge;
    }

    public void setPasswordClass(String passwordClass) {
        this.passwordClass = passwordClass;
    }

    public int getMaxUnSuccessfulLoginAttempt() {
        return maxUnSuccessfulLoginAttempt;
    }

    public void setMaxUnSuccessfulLoginAttempt(int maxUnSuccessfulLoginAttempt) {
        this.maxUnSuccessfulLoginAttempt = maxUnSuccessfulLoginAttempt;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public int getMinPasswordLength() {
        return minPasswordLength;
    }

    public void setMinPasswordLength(int minPasswordLength) {
        this.minPasswordLength = minPasswordLength;
    }

    public int getMaxPasswordLength() {
        return maxPasswordLength;
    }

    public void setMaxPasswordLength(int maxPasswordLength) {
        this.maxPasswordLength = maxPasswordLength;
    }

    public String getPasswordValidCharacters() {
        return passwordValidCharacters;
    }

    public void setPasswordValidCharacters(String passwordValidCharacters) {
        this.passwordValidCharacters = passwordValidCharacters;
    }

    /** Encrypted passwords of the user, newest first. */
    public List getPreviousPasswordList() {
        return previousPasswordList;
    }

    public void setPreviousPasswordList(List previousPasswordList) {
        this.previousPasswordList = previousPasswordList;
    }

    /**
     * Makes the validator class the policy names; it is given this policy.
     */
    public Validator getValidator() throws Exception {
        // Checked first because Class.forName(null) would throw NullPointerException, and that
        // message would not name the policy id.
        if (passwordClass == null) {
            throw new IllegalStateException("Validator " + id + " names no password class");
        }
        // The named class must be a Validator with a public constructor taking ValidatorVO.
        // Reflection failures, including a constructor that throws, reach the caller as checked
        // exceptions, which is why the method declares Exception. Each call builds a new instance.
        return (Validator) Class.forName(passwordClass).getConstructor(ValidatorVO.class).newInstance(this);
    }

    /** True when more than the inactivity age has passed since the last access. */
    public boolean isAccountInactive(Date lastAccess) {
        // The comparison is strict. With inactiveAge 30, an access 30 days ago is still active and
        // one 31 days ago is inactive.
        return daysSince(lastAccess) > inactiveAge;
    }

    /** Days left before a password set on lastSet expires; zero or less means expired. */
    public int daysTillPasswordExpire(Date lastSet) {
        // For example, with maxAge 90, a password set 85 days ago gives 5 and one set 95 days ago
        // gives -5.
        return maxAge - daysSince(lastSet);
    }

    /** True when a password set on lastSet is at least the minimum age old. */
    public boolean isMinimumAge(Date lastSet) {
        // The comparison is inclusive. With minAge 1, a password set yesterday passes and one set
        // today does not.
        return daysSince(lastSet) >= minAge;
    }

    /**
     * Counts whole calendar days from date to today in the system default time zone. A password
     * set at 23:59 counts as one day old a minute later. A null date throws NullPointerException.
     */
    private static int daysSince(Date date) {
        // copied, because java.sql.Date has no instant
        LocalDate day = new Date(date.getTime()).toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
        // A date in the future gives a negative count.
        return (int) ChronoUnit.DAYS.between(day, LocalDate.now());
    }
}
