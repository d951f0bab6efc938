package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.manageable.BaseDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Password history per user; rows flagged is_active='N' are ignored for date lookups but still
 * count as old passwords.
 */
public class PasswordHistoryDAO extends BaseDAO
{
	private static final String selectCount = 
		"select count(*) from cas_validator_history_mt where user_name = ? "+ 
		" and trunc(sysdate)-trunc(create_date) <= ?";
	private static final String select = 
		"select password from cas_validator_history_mt where user_name = ? "+ 
		" order by create_date desc ";
	private static final String insert = 
		"insert into cas_validator_history_mt (user_name, password, create_date) values(?, ?, sysdate) ";
	private static final String selectDate = 
		"select create_date from cas_validator_history_mt where user_name = ? and is_active='Y' order by create_date desc ";
	private static final String expirePassword = 
		"update cas_validator_history_mt set is_active='N' where user_name = ?";
	private static Logger logger = Logger.getLogger(PasswordHistoryDAO.class);
	
	public PasswordHistoryDAO(Connection conn)
	{
		super(conn);
	}
	
	public List getPasswordList(String user_name, int count, int min_password_age)
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		List password_list = new ArrayList();
		
		try
		{
			pstmt = conn.prepareStatement(selectCount);
		
			pstmt.setString(1, user_name);
			pstmt.setInt(2, min_password_age);
			rs = pstmt.executeQuery();
			
			if(rs.next())
			{
				int min_password_count = rs.getInt(1);
				
				// The number compared is the larger of the fixed count and the recent count; e.g.
				// count 5 and 7 entries in the age window gives 7.
				if(min_password_count > count)
				{
					count = min_password_count;
				}
			}
			
			close(rs);
			close(pstmt);
			
			pstmt = conn.prepareStatement(select);
		
			pstmt.setString(1, user_name);
			rs = pstmt.executeQuery();
			
			// Newest first, stopping at count rows or the end of the history.
			for(int i = 0; rs.next() && i < count; i++)
			{
				password_list.add(rs.getString(1));
			}
		}
		catch(Exception e)
		{
			logger.error("Could not get password history.", e);
		}
		finally
		{
			close(rs);
			close(pstmt);
		}
		
		return password_list; 
	}
	
	public void insertPassword(String user_name, String password) throws SQLException, Exception
	{
		PreparedStatement pstmt = null;

		try
		{
			pstmt = conn.prepareStatement(insert);
		
			pstmt.setString(1, user_name);
			pstmt.setString(2, password);
	
			pstmt.executeUpdate();
		}
		catch(SQLException e)
		{
			e.printStackTrace();
			logger.error("Could not insert password.", e);
            throw e;
		}
        catch(Exception e)
        {
            e.printStackTrace();
            logger.error("Could not insert password.", e);
            throw e;
        }
        finally
		{
			close(pstmt);
		}			
	}

	public void insertExpiredPassword(String user_name, String password)
	{
		PreparedStatement pstmt = null;

		try
		{
			// The new row is also set inactive by the update below, since it covers every row of
			// the user; errors are logged, not rethrown.
			insertPassword(user_name, password);

			pstmt = conn.prepareStatement(expirePassword);

			pstmt.setString(1, user_name);

			pstmt.executeUpdate();
		}
		catch(Exception e)
		{
			logger.error("Could not insert password.", e);
		}
		finally
		{
			close(pstmt);
		}			
	}
	
	public Date getDate(String user_name)
	{
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		java.sql.Date date = null;
		
		try
		{
			pstmt = conn.prepareStatement(selectDate);
		
			pstmt.setString(1, user_name);
			// Only the newest active row is needed.
			pstmt.setMaxRows(1);
			
			rs = pstmt.executeQuery();
			
			if(rs.next())
			{
				// getDate drops the time portion, so minimum-age checks work in whole days.
				date = rs.getDate(1);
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
}
