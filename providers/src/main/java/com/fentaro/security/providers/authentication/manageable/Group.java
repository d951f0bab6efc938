/*
 * Holds a group as mutable properties with no checks. Application extends it, and printing either
 * one gives just its name.
 */
package com.fentaro.security.providers.authentication.manageable;

import java.io.Serializable;

/**
 * A security group, carrying the user who acts on it.
 */
public class Group implements Serializable {
    private static final long serialVersionUID = 1L;

    private int groupId;
    private String name;
    private String description;
    private String user;

    public int getGroupId() {
        return groupId;
    }

    public void setGroupId(int groupId) {
        this.groupId = groupId;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getUser() {
        return user;
    }

    public void setUser(String user) {
        this.user = user;
    }

    /**
     * The name alone, and null when it is unset.
     */
    public String toString() {
        return name;
    }
}
