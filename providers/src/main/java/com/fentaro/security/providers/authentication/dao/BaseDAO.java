/*
 * Base for the DAOs, holding the shared JDBC connection and helpers around it. The close overloads
 * delegate to DBUtil and drop its SQLException, so cleanup in finally blocks does not throw. The
 * setParam overloads bind values and send nulls as typed SQL NULLs, and the getters read columns
 * while keeping SQL NULL apart from zero. Subclasses use conn directly, so it must be set through
 * the constructor or setConnection first.
 */
package com.fentaro.security.providers.authentication.dao;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class BaseDAO {

    /**
     * Shared by every method of a subclass instance; close() closes this connection itself.
     */
    protected Connection    conn;
    public BaseDAO(Connection conn) {
        this.conn = conn;
    }

    public BaseDAO() {
    }

    public void setConnection(Connection conn) {
        this.conn = conn;
    }

    /**
     * The field still refers to the closed connection afterwards, so reuse needs a fresh
     * setConnection.
     */
    public void close() {
        close(conn);
    }

    /**
     * Closing errors are dropped so that an exception already thrown in the caller's try block is
     * the one that propagates.
     */
    public void close(Connection connection) {
        try {
            DBUtil.close(connection);
        } catch (SQLException sqlException) {

        }
    }

    public void close(PreparedStatement pstmt) {
        try {
            DBUtil.close(pstmt);
        } catch (SQLException sqlException) {

        }
    }

    public void close(Statement stmt) {
        try {
            DBUtil.close(stmt);
        } catch (SQLException sqlException) {

        }
    }

    public void close(ResultSet rs) {
        try {
            DBUtil.close(rs);
        } catch (SQLException sqlException) {

        }
    }

    public void close(Statement stmt, Connection cn) {
        close(stmt);
        close(cn);
    }

    /**
     * This pair closes the statement before its result set, while the three-argument forms close
     * the statement and result set before the connection.
     */
    public void close(PreparedStatement pstmt, ResultSet rs) {
        close(pstmt);
        close(rs);
    }

    public void close(PreparedStatement pstmt, Connection cn) {
        close(pstmt);
        close(cn);
    }

    public void close(Connection cn, Statement stmt, ResultSet rs) {
        close(stmt);
        close(rs);
        close(cn);
    }

    public void close(Connection cn, PreparedStatement pstmt, ResultSet rs) {
        close(pstmt);
        close(rs);
        close(cn);
    }

    public final void setParam (PreparedStatement pst, int index, Float floatParam) throws SQLException {
        if (floatParam == null) {
            pst.setNull(index, java.sql.Types.FLOAT);
        } else {
            pst.setFloat(index, floatParam.floatValue());
        }
    }
    
    public final void setParam (PreparedStatement pst, int index, float floatParam) throws SQLException {
            pst.setFloat(index, floatParam);
    }

    public final void setParam (PreparedStatement pst, int index, Integer integerParam) throws SQLException {
        if (integerParam == null) {
            pst.setNull(index, java.sql.Types.INTEGER);
        } else {
            pst.setInt(index, integerParam.intValue());
        }
    }
    
    public final void setParam (PreparedStatement pst, int index, int intParam) throws SQLException {
            pst.setInt(index, intParam);
    }

    /**
     * Strings are trimmed before binding, so "  ab " is sent as "ab"; null becomes a VARCHAR NULL.
     */
    public final void setParam (PreparedStatement pst, int index, String stringParam) throws SQLException {
        if (stringParam == null) {
            pst.setNull(index, java.sql.Types.VARCHAR);
        } else {
            pst.setString(index, stringParam.trim());
        }
    }

    /**
     * Date here is java.sql.Date, and a new one built from the same milliseconds is bound.
     */
    public final void setParam (PreparedStatement pst, int index, Date dateParam) throws SQLException {
        if (dateParam == null) {
            pst.setNull(index, java.sql.Types.DATE);
        } else {
            pst.setDate(index, new java.sql.Date(dateParam.getTime()));
        }
    }

    /**
     * A null timestamp is bound as a NULL typed DATE, not TIMESTAMP.
     */
    public final void setTimestampParam (PreparedStatement pst, int index, java.sql.Timestamp dateParam) throws SQLException {
        if (dateParam == null) {
            pst.setNull(index, java.sql.Types.DATE);
        } else {
            pst.setTimestamp(index, new java.sql.Timestamp(dateParam.getTime()));
        }
    }

    /**
     * Returns the column value trimmed, or null for SQL NULL.
     */
    public final String getString (ResultSet rs, String column) throws SQLException {
        if (rs.getString(column) != null) {
            return rs.getString(column).trim();
        } else {
            return rs.getString(column);
        }
    }

    /**
     * getInt returns 0 for SQL NULL, so wasNull decides whether the result is null or the value.
     */
    public final Integer getInteger (ResultSet rs, String column) throws SQLException {
        int intValue = rs.getInt(column);
        Integer integerValue = null;

        if (!rs.wasNull()) {
            integerValue = new Integer(intValue);
        }

        return integerValue;
    }
    
    /**
     * SQL NULL comes back as 0, the same as a stored zero; getInteger keeps the two apart.
     */
    public final int getInt (ResultSet rs, String column) throws SQLException {
        int intValue = rs.getInt(column);
        return intValue;
    }

    /**
     * Returns a java.sql.Date with the timestamp's millisecond value, or null when the column is
     * NULL.
     */
    public final Date getTimestampAsDate (ResultSet rs, String column) throws SQLException {

        Date                date    = null;
        java.sql.Timestamp  timestamp    = rs.getTimestamp(column);

        if (timestamp != null) {
            // getTime() already includes the milliseconds
            long time = timestamp.getTime();
            date = new Date(time);
        }

        return date;
    }

    /**
     * Uses the same NULL handling as getInteger: null for SQL NULL, otherwise the float value.
     */
    public final Float getFloat (ResultSet rs, String column) throws SQLException {
        float floatValue = rs.getFloat(column);
        Float floatObj = null;

        if (!rs.wasNull()) {
            floatObj = new Float(floatValue);
        }

        return floatObj;
    }

    /**
     * Undoes uncommitted work on conn. It does nothing when conn is null and drops any exception,
     * so callers get no signal that the rollback failed.
     */
    public final void rollback() {
        try {
            if (conn != null) {
                conn.rollback();
            }
        } catch (Exception e) {

        }
    }
}
