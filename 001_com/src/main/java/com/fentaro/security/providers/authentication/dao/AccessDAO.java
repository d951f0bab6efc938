package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.manageable.BaseDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Timestamp;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Tracks the last access date per user; all methods log and swallow errors, so callers see null or
 * no change.
 */
public class AccessDAO extends BaseDAO
{
	private static final String select = "select last_access_date from cas_validator_access_mt where user_name = ? ";
	/**
	 * Only the user name is inserted, leaving last_access_date to the column default.
	 */
	private static final String insert = "insert into cas_validator_access_mt (user_name) values (?) ";
	private static final String update = "update cas_validator_access_mt set last_access_date = sysdate where user_name = ? ";
	private static Logger logger = Logger.getLogger(AccessDAO.class);
	
	public AccessDAO(Connection conn)
	{
		super(conn);
	}
	
	public Date getDate(String user_name)
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		Timestamp date = null;
		
		try
		{
			pstmt = conn.prepareStatement(select);
		
			pstmt.setString(1, user_name);
			rs = pstmt.executeQuery();
			
			// Only the first matching row is used; no row yields null, the same as a query
			// failure.
			if(rs.next())
			{
				date = rs.getTimestamp(1);
			}
		}
		catch(Exception e)
		{
			logger.error("Could not get date.", e);
		}
		finally
		{
			close(rs);
			close(pstmt);
		}
		
		return date;
		
	}
	
	public void setDate(String user_name)
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = conn.prepareStatement(insert);
		
			pstmt.setString(1, user_name);
	
			pstmt.executeUpdate();
		}
		catch(Exception e)
		{
			logger.error("Could not set date.", e);
		}
		finally
		{
			close(pstmt);
		}
		
	}
	
	public void updateDate(String user_name)
	{
		PreparedStatement pstmt = null;
		
		try
		{
			pstmt = conn.prepareStatement(update);
		
			pstmt.setString(1, user_name);
		
			pstmt.executeUpdate();
		}
		catch(Exception e)
		{
			logger.error("Could not get date.", e);
		}
		finally
		{
			close(pstmt);
		}
		
	}

}
