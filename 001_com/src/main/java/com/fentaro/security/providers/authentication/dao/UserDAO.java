package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.manageable.BaseDAO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.log4j.Logger;

/**
 * Reads and stamps a per-user date in a table and columns named by configuration; those names are
 * built straight into the SQL text.
 */
public class UserDAO extends BaseDAO
{
	private String table;
	private String userColumn;
	private String dateColumn;
	private boolean allowInsert = false;
	private String select;
	private String update;
	private String insert;

	private static Logger logger = Logger.getLogger(UserDAO.class);

	public UserDAO(Connection conn, String table, String userColumn, String dateColumn, boolean allowInsert)
	{
		super(conn);
		this.table = table;
		this.userColumn = userColumn;
		this.dateColumn = dateColumn;
		this.allowInsert = allowInsert;

		StringBuffer buffer = new StringBuffer();

		buffer.append("Select ");
		buffer.append(dateColumn);
		buffer.append(" from ");
		buffer.append(table);
		buffer.append(" where ");
		buffer.append(userColumn);
		buffer.append(" = ?");

		select = buffer.toString();

		// Insert and update statements exist only when inserts are allowed; otherwise update stays
		// null and updateDate fails and logs.
		if(allowInsert)
		{
			buffer.setLength(0);
			buffer.append("Insert into ");
			buffer.append(table);
			buffer.append(" ( ");
			buffer.append(userColumn);
			buffer.append(" ) values ( ?) ");

			insert = buffer.toString();

			buffer.setLength(0);
			buffer.append("Update ");
			buffer.append(table);
			buffer.append(" set ");
			buffer.append(dateColumn);
			buffer.append("=sysdate where ");
			buffer.append(userColumn);
			buffer.append(" = ?");

			update = buffer.toString();
		}		
	}

	public Date getDate(String user_name)
	{
		PreparedStatement pstmt = null;
		PreparedStatement insert_pstmt = null;
		ResultSet rs = null;

		java.sql.Date date = null;

		try
		{	
			pstmt = conn.prepareStatement(select);
			pstmt.setString(1, user_name);

			rs = pstmt.executeQuery();	

			if(rs.next())
			{
				date = rs.getDate(1);
			}
			else if(allowInsert)
			{	
				// A missing user row is created and then the same select is run again to read the
				// date the database assigned.
				close(rs);
				
				insert_pstmt = conn.prepareStatement(insert);
				insert_pstmt.setString(1, user_name);
				insert_pstmt.executeUpdate();
				
				rs = pstmt.executeQuery();

				if(rs.next())
				{
					date = rs.getDate(1);
				}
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
			close(insert_pstmt);
		}

		return date;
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
			logger.error("Could not update date.", e);
		}
		finally
		{
			close(pstmt);
		}

	}
}
