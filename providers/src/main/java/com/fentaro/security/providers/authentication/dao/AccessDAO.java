/*
 * Reads and writes one row per user in cas_validator_access_mt, holding first and last access
 * dates and a count of failed logins since the last success. The login logging methods first read
 * the row through getLastAccessDetails: if no row exists they insert one with every column set,
 * otherwise they update the existing row. A failure increments the counter; a success stamps the
 * current JVM time and resets the counter to 0. getDate, setDate and updateDate only log errors,
 * while the access-detail and login methods rethrow them. Statements and result sets are closed in
 * finally blocks through the inherited close helpers.
 */
package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.vo.AccessVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Date;

import org.apache.log4j.Logger;

public class AccessDAO extends BaseDAO {
	private final static String select = "select last_access_date from cas_validator_access_mt where user_name = ? ";
	/**
	 * Inserts only the user name and leaves the other columns to the database.
	 */
	private final static String insert = "insert into cas_validator_access_mt (user_name) values (?) ";

	/**
	 * Uses the database's sysdate rather than the JVM clock that the login methods use.
	 */
	private final static String update = "update cas_validator_access_mt set last_access_date = sysdate where user_name = ? ";
	
	/**
	 * To get access information about validator users.
	 */
	private final static String lastAccessSelect = "select first_access_date, last_access_date,last_unsuccessful_login_count from cas_validator_access_mt where user_name = ?";
	
	/**
	 * To make entry into cas_validator_access_mt
	 */
	private final static String insertValidatorAccessSql = "insert into cas_validator_access_mt (user_name,first_access_date, last_access_date, last_unsuccessful_login_count) values (?,?,?,?)";
	
	
	/**
	 * The increment happens in SQL, so Java does no read-modify-write.
	 */
	private final static String updateFailedLoginAttemptSql = "update cas_validator_access_mt set last_unsuccessful_login_count = last_unsuccessful_login_count + 1 where user_name = ?";
	
	
	/**
	 * Parameter order is timestamp, count, then user name.
	 */
	private final static String updateSucessfulLoginAttemptSql = "update cas_validator_access_mt set last_access_date = ?, last_unsuccessful_login_count = ? where user_name = ?";
	private static Logger logger = Logger.getLogger(AccessDAO.class);
	public AccessDAO(Connection conn) {
		super(conn);
	}

	/**
	 * Returns the last access timestamp, or null when no row exists, the column is NULL, or the
	 * query fails; a failure is only logged.
	 */
	public Date getDate(String user) {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Date date = null;
		try {
			pstmt = this.conn.prepareStatement(select);
			pstmt.setString(1, user);
			rs = pstmt.executeQuery();
			if (rs.next()) {
				date = rs.getTimestamp(1);
			}
		} catch (Exception e) {
			logger.error("Could not get date.", e);
		} finally {
			close(rs);
			close(pstmt);
		}
		return date;
	}
	/**
	 * Inserts a new row holding only the user name; a duplicate or any other error is only logged.
	 */
	public void setDate(String user){
		
		PreparedStatement ustmt = null;
		try {
			ustmt = this.conn.prepareStatement(insert);
			ustmt.setString(1, user);
			ustmt.executeUpdate();
		} catch (Exception e) {
			logger.error("Could not set date.", e);
		} finally {
			close(ustmt);
		}
	}
	/**
	 * Updates an existing row only; for a user with no row the update changes nothing and raises
	 * no error.
	 */
	public void updateDate(String user){
		
		PreparedStatement ustmt = null;
		try {
			ustmt = this.conn.prepareStatement(update);
			ustmt.setString(1, user);
			ustmt.executeUpdate();
		} catch (SQLException sqlException) {
			logger.error("SQLException", sqlException);
		} catch (Exception e) {
			logger.error("Could not get date.", e);
		} finally {
			close(ustmt);
		}
	}
	
	/**
	 * Get user's access related information for user.
	 * @param user
	 * @return the access details, or null if none are stored
	 */
	public AccessVO getLastAccessDetails(String user) throws SQLException {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		AccessVO accessVO = null;
		try {
			pstmt = this.conn.prepareStatement(lastAccessSelect);
			pstmt.setString(1, user);
			rs = pstmt.executeQuery();
			// Only the first matching row is read; a NULL count reads as 0 through getInt.
			if (rs.next()) {
				accessVO = new AccessVO();
				accessVO.setFirstAccessDate(rs.getTimestamp("first_access_date"));
				accessVO.setLastAccessDate(rs.getTimestamp("last_access_date"));
				accessVO.setLastUnsuccessfulLoginCount(rs.getInt("last_unsuccessful_login_count"));
			}
		} catch (SQLException sqlException) {
			logger.error("Exception", sqlException);
			throw sqlException;
		} catch (Exception exception) {
			logger.error("Exception", exception);
			throw exception;
		} finally {
			close(rs);
			close(pstmt);
		}
		return accessVO;
	}
	
	public void logFailedLoginAttempt(String user) throws Exception{
		// A null lookup marks the first attempt, choosing insert over update.
		logFailedLoginAttempt(user, getLastAccessDetails(user) == null);
	}
	
	public void logFailedLoginAttempt(String user, boolean isFirstTimeAttempt) throws Exception {
		
		PreparedStatement pstmt = null;
		try {
			// The first failure row gets first access set to now, last access NULL because there
			// is no success yet, and count 1.
			if(isFirstTimeAttempt){
				 pstmt = this.conn.prepareStatement(insertValidatorAccessSql);
				 pstmt.setString(1, user);
                 pstmt.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
                 pstmt.setNull(3, Types.TIMESTAMP);
                 pstmt.setInt(4,1);
                 pstmt.executeUpdate();
			}else{
				 pstmt = this.conn.prepareStatement(updateFailedLoginAttemptSql);
				 pstmt.setString(1, user);
				 pstmt.executeUpdate();
			}
		} catch (SQLException sqlException) {
			logger.error("Exception", sqlException);
			// Both SQL and other failures become a plain Exception that keeps the original as its
			// cause.
			throw new Exception(sqlException);
		} catch (Exception exception) {
			logger.error("Exception", exception);
			throw new Exception(exception);
		} finally {
			close( pstmt);
		}		
	}
	
	public void logSuccessfulLoginAttempt(String user) throws Exception{
		logSuccessfulLoginAttempt(user, getLastAccessDetails(user) == null);
	}
	
	private void logSuccessfulLoginAttempt(String user,boolean isFirstTimeAttempt) throws Exception {
		PreparedStatement pstmt = null;
		try {
			// The first successful login sets both dates to now with count 0; later successes keep
			// first_access_date and only update the last access time and reset the count.
			if(isFirstTimeAttempt){
				 pstmt = this.conn.prepareStatement(insertValidatorAccessSql);
				 pstmt.setString(1, user);
                 pstmt.setTimestamp(2,new Timestamp(System.currentTimeMillis()));
                 pstmt.setTimestamp(3,new Timestamp(System.currentTimeMillis()));
                 pstmt.setInt(4,0);
                 pstmt.executeUpdate();
			}else{
				 pstmt = this.conn.prepareStatement(updateSucessfulLoginAttemptSql);
				 pstmt.setTimestamp(1,new Timestamp(System.currentTimeMillis()));
                 pstmt.setInt(2,0);
				 pstmt.setString(3, user);
				 pstmt.executeUpdate();
			}
		} catch (SQLException sqlException) {
			logger.error("Exception", sqlException);
			throw new Exception(sqlException);
		} catch (Exception exception) {
			logger.error("Exception", exception);
			throw new Exception(exception);
		} finally {
			close( pstmt);
		}
	}
}
