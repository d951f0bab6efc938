/*
 * Reads and writes a per-user password history table through the connection held by BaseDAO, and
 * none of these methods commits. getPasswordList returns the newest stored passwords, taking at
 * least the requested count and more when more were created within an age window in days.
 * insertPassword appends a row stamped with the database clock, and insertExpiredPassword does the
 * same before marking the user's rows inactive. getDate returns the newest active row's date, and
 * resetPasswordMaxAge restamps the newest history row holding the user's current password. Only
 * insertPassword rethrows failures; the other methods log them and return an empty or null result.
 */
package com.fentaro.security.providers.authentication.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

public class PasswordHistoryDAO extends BaseDAO {
	/**
	 * Counts the user's rows created within the given number of whole days; trunc drops the time
	 * of day, so a row from yesterday at any hour is 1 day old.
	 */
	private static final String selectCount = "select count(*) from cas_validator_history_mt where user_name = ? "
			+ " and trunc(sysdate)-trunc(create_date) <= ?";
	private static final String select = "select password from cas_validator_history_mt where user_name = ? "
			+ " order by create_date desc ";
	private static final String insert = "insert into cas_validator_history_mt (user_name, password, create_date) values(?, ?, sysdate) ";
	private static final String selectDate = "select create_date from cas_validator_history_mt where user_name = ? and is_active='Y' order by create_date desc ";
	private static final String expirePassword = "update cas_validator_history_mt set is_active='N' where user_name = ?";
	private static final String updateUserPasswordDateWithSystemDateSql =
    "update cas_validator_history_mt set create_date = sysdate where user_name = ?\t" +
    "and password = (select password from cas_sec_user_mt where user_name = ?)\t" +
    "and create_date = (select max(create_date) from cas_validator_history_mt where user_name = ? \t" +
    "and password = (select password from cas_sec_user_mt where user_name = ?))";
	private static Logger logger = Logger.getLogger(PasswordHistoryDAO.class);

	public PasswordHistoryDAO(Connection conn) {
		super(conn);
	}
	
	public List getPasswordList(String user, int count, int age){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList passwords = new ArrayList();
		try {
			
			pstmt = conn.prepareStatement(selectCount);
			pstmt.setString(1,user);
			pstmt.setInt(2,age);
			rs = pstmt.executeQuery();
			if ( rs.next()){
				int ageCnt = rs.getInt(1);
				// Widens the count so every password younger than the age window is returned.
				// Example: count 3 with 5 rows inside the window returns 5 passwords.
				if ( ageCnt>count){
					count=ageCnt;
				}
			}
			// Closes the first statement before the variables are reused, because finally only
			// sees the second pair.
			close(rs);
			close(pstmt);
			
			pstmt = conn.prepareStatement(select);
			pstmt.setString(1,user);
			
			rs = pstmt.executeQuery();
			int i=0;
			// Rows come newest first, so this keeps the latest count passwords; a count of 0 or
			// less yields an empty list.
			while ( rs.next() && i<count ){
				passwords.add(rs.getString(1));
				i++;
			}
		}catch(Exception e){
			// On failure the list gathered so far is returned, possibly empty but never null.
			logger.error("Could not get password history.",e);
		}finally{
			close(rs);
			close(pstmt);
		}
		return passwords;
	}
	
	/**
	 * Logs and rethrows any failure so callers such as insertExpiredPassword can react; the insert
	 * sets only user, password and date, leaving other columns to their defaults.
	 */
	public void insertPassword(String user, String password)throws java.sql.SQLException , Exception {
		PreparedStatement ustmt = null;
		try{
			ustmt = conn.prepareStatement(insert);
			ustmt.setString(1, user);
			ustmt.setString(2,password);
			ustmt.executeUpdate();
		}catch(SQLException sqlException){
			sqlException.printStackTrace();
			logger.error("Could not insert password.",sqlException);
			throw sqlException;
		}catch(Exception exception){
			exception.printStackTrace();
			logger.error("Could not insert password.",exception);
			throw exception;
		}finally{
			close(ustmt);
		}
	}

	public void insertExpiredPassword(String user, String password){
		PreparedStatement ustmt = null;
		try{
			insertPassword(user, password);
			// The update matches every history row of the user, including the one just inserted;
			// it is skipped if the insert threw.
			ustmt = conn.prepareStatement(expirePassword);
			ustmt.setString(1, user);
			ustmt.executeUpdate();
		}catch(Exception e){
			logger.error("Could not insert password.",e);
		}finally{
			close(ustmt);
		}
	}
	
	public Date getDate(String user){
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		Date date = null;
		try {
		    
			pstmt = conn.prepareStatement(selectDate);
			pstmt.setString(1,user);
			// The query sorts newest first, so one row is enough; the result is null when the user
			// has no active row or the query fails.
			pstmt.setMaxRows(1);
			rs = pstmt.executeQuery();
			if ( rs.next()){
				date =  rs.getDate(1);
			}
		}catch(Exception e){
			logger.error("Could not get date.",e);
		}finally{
			close(rs);
			close(pstmt);
		}
		return date;
	}
public void resetPasswordMaxAge(String user){
		
		PreparedStatement pstmt = null;
		
		try{
		pstmt = conn.prepareStatement(updateUserPasswordDateWithSystemDateSql);
		// All four placeholders take the user name: the outer filter, both subqueries on the user
		// table and the max-date subquery. If the current password has no history row, nothing is
		// updated and no error is raised.
		pstmt.setString(1, user);
		pstmt.setString(2, user);
		pstmt.setString(3, user);
		pstmt.setString(4, user);
	    pstmt.executeUpdate();
	    
		}catch(java.sql.SQLException sqlException){
			sqlException.printStackTrace();
			logger.error("SQLException.",sqlException);
		}catch(Exception exception){
			exception.printStackTrace();
			logger.error("Exception",exception);
		}finally{
			close(pstmt);
		}
}
}
