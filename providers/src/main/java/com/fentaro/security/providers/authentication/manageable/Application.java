package com.fentaro.security.providers.authentication.manageable;

import java.util.Date;

/**
 * An application secured by the CAS system. It is a Group so that application lists are read with
 * the group cursor. The constants name the administrative groups.
 */
public class Application extends Group {
    private static final long serialVersionUID = 1L;

    /**
     * These group names are checked with nested membership by getGroupByName() in
     * CASAuthenticatorImpl, which sets one Y/N flag per group in this order.
     */
    public static final String APPLICATION_ADMINISTRATORS = "APPLICATION_ADMINISTRATORS";
    public static final String USER_ADMINISTRATORS = "USER_ADMINISTRATORS";
    public static final String GROUP_ADMINISTRATORS = "GROUP_ADMINISTRATORS";
    public static final String ROLE_ASSGN_ADMINISTRATORS = "ROLE_ASSGN_ADMINISTRATORS";
    public static final String READ_ALL_USERS = "READ_ALL_USERS";
    /**
     * isSuperAdministrator() tests direct or nested membership of this group.
     */
    public static final String CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS = "CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS";

    private int id;
    private String requestedBy;
    private Date createDate;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public void setRequestedBy(String requestedBy) {
        this.requestedBy = requestedBy;
    }

    public void setCreateDate(Date createDate) {
        this.createDate = createDate;
    }
}
