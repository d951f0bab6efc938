package com.fentaro.security.providers.authentication.vo;

import java.util.Date;

/**
 * A user's access row: first and last access and the count of failed logins since the last
 * success.
 */
public class AccessVO {
    private Date firstAccessDate;
    private Date lastAccessDate;
    /**
     * A plain counter with no bound of its own. Nothing in this class increments, caps or resets
     * it.
     */
    private int lastUnsuccessfulLoginCount;

    public void setFirstAccessDate(Date firstAccessDate) {
        this.firstAccessDate = firstAccessDate;
    }

    public Date getLastAccessDate() {
        return lastAccessDate;
    }

    public void setLastAccessDate(Date lastAccessDate) {
        this.lastAccessDate = lastAccessDate;
    }

    public int getLastUnsuccessfulLoginCount() {
        return lastUnsuccessfulLoginCount;
    }

    public void setLastUnsuccessfulLoginCount(int lastUnsuccessfulLoginCount) {
        this.lastUnsuccessfulLoginCount = lastUnsuccessfulLoginCount;
    }
}
