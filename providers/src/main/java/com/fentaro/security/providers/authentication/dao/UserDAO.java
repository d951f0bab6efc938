/*
 * Reads and stamps a per-user date kept in a table and columns named at construction, with the SQL
 * built once by concatenating those names. getDate reads the date and, when inserts are allowed,
 * creates a missing user row first and reads again. updateDate sets the date to the database
 * clock.
 */
package com.fentaro.security.providers.authentication.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.Date;

import org.apache.log4j.Logger;

public class UserDAO extends BaseDAO {
	private String table;
	private String userColumn;
	private String dateColumn;
	private boolean allowInsert=false;
	private String select;
	private String update;
	private String insert;
	private static Logger logger = Logger.getLogger(UserDAO.class);

	public UserDAO(Connection conn, String table, String userColumn, String dateColumn, boolean allowInsert) {
		super(conn);
		this.table=table;
		this.userColumn=userColumn;
		this.dateColumn=dateColumn;
		this.allowInsert=allowInsert;
		
		StringBuffer buf = new StringBuffer();
		buf.append("Select ");
		buf.append(dateColumn);
		buf.append(" from ");
		buf.append(table);
		buf.append(" where ");
		buf.append(userColumn);
		buf.append(" = ?");
		
		select=buf.toString();
		// Without allowInsert, insert and update stay null and only the select is usable.
		if ( allowInsert ){
			buf.setLength(0);
			buf.append("Insert into ");
			buf.append(table);
			buf.append(" ( ");
			buf.append(userColumn);
			buf.append(" ) values ( ?) ");
		
			insert=buf.toString();
			buf.setLength(0);
			buf.append("Update ");
			buf.append(table);
			buf.append(" set ");
			buf.append(dateColumn);
			buf.append("=sysdate where ");
			buf.append(userColumn);
			buf.append(" = ?");
		
			update=buf.toString();
		}
	}
	public Date getDate(String user){
		PreparedStatement pstmt = null;
		PreparedStatement ustmt = null;
		ResultSet rs = null;
		Date date = null;
		try {
		    
			pstmt = conn.prepareStatement(select);
			pstmt.setString(1,user);
			rs = pstmt.executeQuery();
			if ( rs.next()){
				date =  rs.getDate(1);
			}else if (allowInsert){
				close(rs);
				ustmt = conn.prepareStatement(insert);
				ustmt.setString(1, user);
	
				ustmt.executeUpdate();
				rs = pstmt.executeQuery();
				if ( rs.next()){
					date =  rs.getDate(1);
				}
			}
		}catch(Exception e){
			// Errors are logged and null is returned, as it is for a missing user when inserts are
			// off.
			logger.error("Could not get date.",e);
		}finally{
			close(rs);
			close(pstmt);
			close(ustmt);
		}
		return date;
	}
	
	public void updateDate(String user) {
		PreparedStatement ustmt = null;
		try {
			ustmt = conn.prepareStatement(update);
			ustmt.setString(1, user);

			ustmt.executeUpdate();
		} catch (Exception e) {
			logger.error("Could not update date.",e);
		}finally{
				close(ustmt);
		}
		
	}
}
