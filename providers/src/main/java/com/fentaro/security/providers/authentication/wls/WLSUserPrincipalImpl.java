/*
 * Immutable server user principal whose identity is its name alone: equals, hashCode and toString
 * all derive from that name, so two principals with the same name are interchangeable.
 */
package com.fentaro.security.providers.authentication.wls;

import weblogic.security.spi.WLSUser;

/**
 * User principal that the CAS login module hands the server.
 */
public class WLSUserPrincipalImpl implements WLSUser, java.io.Serializable {
    private static final long serialVersionUID = 1L;

    private final String name;

    public WLSUserPrincipalImpl(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /**
     * A null name makes equals and hashCode throw NullPointerException.
     */
    public boolean equals(Object other) {
        return other instanceof WLSUserPrincipalImpl && name.equals(((WLSUserPrincipalImpl) other).name);
    }

    public int hashCode() {
        return name.hashCode();
    }

    public String toString() {
        return "User:" + name;
    }
}
