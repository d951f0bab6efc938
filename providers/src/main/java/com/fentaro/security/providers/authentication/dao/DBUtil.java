package com.fentaro.security.providers.authentication.dao;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Null-safe closing of JDBC resources and the Y/N flags of the tables.
 */
public final class DBUtil {
    private DBUtil() {
    }

    /**
     * Each close skips a null, so a finally block can pass a resource that was never opened. An
     * exception from close itself still reaches the caller.
     */
    public static void close(Connection connection) throws SQLException {
        if (connection != null) connection.close();
    }

    public static void close(Statement statement) throws SQLException {
        if (statement != null) statement.close();
    }

    public static void close(ResultSet resultSet) throws SQLException {
        if (resultSet != null) resultSet.close();
    }

    /** True for "Y" in any case; false for anything else, null included. */
    public static boolean ynToBoolean(String flag) {
        return "Y".equalsIgnoreCase(flag);
    }

    public static String booleanToYN(boolean flag) {
        return flag ? "Y" : "N";
    }
}
