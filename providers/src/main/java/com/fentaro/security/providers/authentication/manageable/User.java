/*
 * Holds a user's profile as mutable serializable properties, with no checks on any setter.
 * Identity rests on the user name alone through equals and hashCode, so a user holding only a name
 * matches the full user in a list. The group list is replaced whole by setGroups and read back
 * only through an iterator.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

/**
 * A security user with its profile. Two users are equal when their names are, so a user holding
 * only a name finds the full user in a list.
 */
public class User implements Serializable {
    private static final long serialVersionUID = 1L;

    private int userId;
    private String userName;
    /**
     * Held exactly as given; this class neither encrypts nor checks it.
     */
    private String passwordCrypt;
    private String securityQuestion;
    private String securityAnswer;
    private String description;
    /**
     * Both this flag and accountLocked default to false.
     */
    private boolean enabled;
    private String firstName;
    private String middleName;
    private String lastName;
    private String title;
    /**
     * Has a setter but no getter, as does createDate.
     */
    private String companyName;
    private String emailAddress;
    private String userTypeCode;
    private boolean accountLocked;
    private String locationCode;
    private String createUser;
    private Date createDate;
    /**
     * Starts as an empty list, so a user never given groups iterates nothing.
     */
    private List groups = new ArrayList();

    public int getUserId() {
        return userId;
    }

    public void setUserId(int userId) {
        this.userId = userId;
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getPasswordCrypt() {
        return passwordCrypt;
    }

    public void setPasswordCrypt(String passwordCrypt) {
        this.passwordCrypt = passwordCrypt;
    }

    public String getSecurityQuestion() {
        return securityQuestion;
    }

    public void setSecurityQuestion(String securityQuestion) {
        this.securityQuestion = securityQuestion;
    }

    public String getSecurityAnswer() {
        return securityAnswer;
    }

    public void setSecurityAnswer(String securityAnswer) {
        this.securityAnswer = securityAnswer;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getMiddleName() {
        return middleName;
    }

    public void setMiddleName(String middleName) {
        this.middleName = middleName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setCompanyName(String companyName) {
        this.companyName = companyName;
    }

    public String getEmailAddress() {
        return emailAddress;
    }

    public void setEmailAddress(String emailAddress) {
        this.emailAddress = emailAddress;
    }

    public String getUserTypeCode() {
        return userTypeCode;
    }

    public void setUserTypeCode(String userTypeCode) {
        this.userTypeCode = userTypeCode;
    }

    public boolean isAccountLocked() {
        return accountLocked;
    }

    public void setAccountLocked(boolean accountLocked) {
        this.accountLocked = accountLocked;
    }

    public String getLocationCode() {
        return locationCode;
    }

    public void setLocationCode(String locationCode) {
        this.locationCode = locationCode;
    }

    public String getCreateUser() {
        return createUser;
    }

    public void setCreateUser(String createUser) {
        this.createUser = createUser;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }

    /**
     * The groups of the user, its direct groups followed by their parent groups.
     */
    public void setGroups(List groups) {
        // Stores the reference it receives; a null list makes getAllParentGroups throw a
        // NullPointerException.
        this.groups = groups;
    }

    public Iterator getAllParentGroups() {
        // Iterates direct and parent groups in stored order; a removal through the iterator
        // changes the stored list if that list allows it.
        return groups.iterator();
    }

    public boolean equals(Object other) {
        // Only userName is compared. Example: two users named alice with different ids are equal,
        // and two users with null names are equal too.
        return other instanceof User && java.util.Objects.equals(userName, ((User) other).userName);
    }

    public int hashCode() {
        // Consistent with equals: a null name hashes to 0.
        return userName == null ? 0 : userName.hashCode();
    }

    public String toString() {
        // The user name, and null when it is unset.
        return userName;
    }
}
