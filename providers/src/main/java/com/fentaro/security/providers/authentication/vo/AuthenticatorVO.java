package com.fentaro.security.providers.authentication.vo;

/**
 * An external authenticator of a validator: the table, user column and date column that UserDAO
 * reads, and whether rows may be inserted there.
 */
public class AuthenticatorVO {
    private int id;
    private String type;
    private String dataSource;
    /**
     * The table, user column and date column are names of database objects. They are stored as
     * given, with no checking here.
     */
    private String table;
    private String userColumn;
    private String dateColumn;
    /**
     * allowInsert is false until it is set, so an object built without setAllowInsert(true) does
     * not allow inserts.
     */
    private boolean allowInsert;
    private String passwordClass;

    public void setId(int id) {
        this.id = id;
    }

    public void setType(String type) {
        this.type = type;
    }

    public void setDataSource(String dataSource) {
        this.dataSource = dataSource;
    }

    public void setTable(String table) {
        this.table = table;
    }

    public void setUserColumn(String userColumn) {
        this.userColumn = userColumn;
    }

    public void setDateColumn(String dateColumn) {
        this.dateColumn = dateColumn;
    }

    public void setAllowInsert(boolean allowInsert) {
        this.allowInsert = allowInsert;
    }

    public void setPasswordClass(String passwordClass) {
        this.passwordClass = passwordClass;
    }
}
