/*
 * Reads the authenticator rows set up for one validator id and turns each row into an
 * AuthenticatorVO. Columns are read by position, so the select list order must match the getters.
 * Any failure is logged and swallowed, so callers get the rows mapped so far, possibly an empty
 * list, rather than an exception.
 */
package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.vo.AuthenticatorVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class AuthenticatorDAO extends BaseDAO
{
	private static final String selectAuthenticator = 
		"select authenticator_id, type, datasource, user_table, user_column, date_column, External_table, password_class from cas_validator_auth_mz where validator_id = ?";

	private static Logger logger = Logger.getLogger(AuthenticatorDAO.class);	


	public AuthenticatorDAO(Connection conn)
	{
		super(conn);
	}
	
	public List getAuthenticators(int id)
	{
	
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		
		List authenticatorList = new ArrayList();
		
		try
		{
			pstmt = conn.prepareStatement(selectAuthenticator);
		
			pstmt.setInt(1, id);
			rs = pstmt.executeQuery();
			
			while(rs.next())
			{
				AuthenticatorVO vo = new AuthenticatorVO();
				vo.setId(rs.getInt(1));
				vo.setType(rs.getString(2));
				vo.setDataSource(rs.getString(3));
				vo.setTable(rs.getString(4));
				vo.setUserColumn(rs.getString(5));
				vo.setDateColumn(rs.getString(6));
				
				// Column 7 as "Y" or "N" in any case sets allowInsert; any other value, null
				// included, is only logged and leaves allowInsert unset.
				if("Y".equalsIgnoreCase(rs.getString(7)))
				{
					vo.setAllowInsert(true);
				}
				else if("N".equalsIgnoreCase(rs.getString(7)))
				{
					vo.setAllowInsert(false);
				}
				else
				{
					logger.warn("External Interface has an invalid value " + rs.getString(7));
				}
				vo.setPasswordClass(rs.getString(8));

				authenticatorList.add(vo);
			}
		}
		catch(Exception e)
		{
			logger.error("Could not get authenticators.", e);
		}
		finally
		{
			// Runs on success and failure, closing the result set before its statement.
			close(rs);
			close(pstmt);
		}
		
		return authenticatorList;
	}

}
