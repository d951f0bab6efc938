/*
 * Maintains the permissions of each application, where every permission holds a mask_position that
 * inserts and deletes keep running from 0 without gaps. The read methods return permission names
 * only, ordered by mask_position. insertPermssion locks the table and appends at the next free
 * position; deletePermssion closes the gap and then removes the row. Both write methods commit on
 * success and roll back on failure; every method logs and rethrows errors.
 */
package com.fentaro.security.providers.authentication.dao;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class PermissionSecurityDao extends BaseDAO {
	/**
	 * Held until commit or rollback, so two concurrent inserts cannot read the same max position
	 * and get the same mask_position.
	 */
	private static final String lockTable =
		"lock table CAS_SEC_PERMISSION_MT in exclusive MODE";
	
	/**
	 * The new position is one above the application's highest, or 0 for its first permission.
	 * Example: positions 0,1,2 give 3. The application id fills placeholders 1 and 3.
	 */
	private static final String insertPermission =
		"insert into CAS_SEC_PERMISSION_MT (PERMISSION_ID, APPLICATION_ID, " +
		"PERMISSION_NAME, MASK_POSITION, create_user) values " +
		"(CAS_SEC_PERMISSION_MT_SEQ.nextval,?,?," +
		"nvl((select max(mask_position)+1 from CAS_SEC_PERMISSION_MT " +
		"where application_id = ?),0),?)";
	
	private static final String selectApp =
	
		"select PERMISSION_ID,PERMISSION_NAME,mask_position from CAS_SEC_PERMISSION_MT  " +
		"where application_id = (select application_id from " +
		"CAS_SEC_APPLICATION_MT where application_name = ?) " +
		"order by mask_position";

	/**
	 * Resolves the application through the group row, so it returns every permission of the
	 * group's application.
	 */
	private static final String selectGroup =
			"select PERMISSION_ID,PERMISSION_NAME,mask_position from CAS_SEC_PERMISSION_MT  " +
			"where application_id = (select application_id from " +
			"CAS_SEC_GROUP_MT where group_name = ?) " +
			"order by mask_position";

	private static final String deletePermission = 
		"delete from CAS_SEC_PERMISSION_MT where PERMISSION_ID = ?";
		
	/**
	 * Moves every later position of the same application down by one. Example: deleting position 1
	 * of 0,1,2,3 turns 2,3 into 1,2.
	 */
	private static final String shiftPermission = 
	"update CAS_SEC_PERMISSION_MT set mask_position = mask_position -1 " +
	"where mask_position > " +
	"(select mask_position from CAS_SEC_PERMISSION_MT where permission_id = ?) " +
	"and application_id = " +
	"(select application_id from CAS_SEC_PERMISSION_MT where permission_id = ?)";

	private static final String selectPermissionsByApplicationSql =
	"select PERMISSION_ID,PERMISSION_NAME,mask_position from CAS_SEC_PERMISSION_MT  " + 
	"where application_id = (select application_id from CAS_SEC_APPLICATION_MT where application_name = ?) " +
	"order by mask_position";
		
	private static final Logger logger = Logger.getLogger(PermissionSecurityDao.class);

	/**
	 * Constructor for PermissionSecurityDao.
	 */
	public PermissionSecurityDao() {
		super();
	}

	/**
	 * Constructor for PermissionSecurityDao.
	 * @param conn
	 */
	public PermissionSecurityDao(Connection conn) {
		super(conn);
	}
	public List getPermissions(String applicationId) throws java.sql.SQLException , Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try{
			pstmt = conn.prepareStatement(selectApp);
			// The argument is matched against application_name, not an id column.
			pstmt.setString(1, applicationId);
			rs = pstmt.executeQuery();
			while(rs.next()){
				// Only names are kept; ids and positions are dropped, though list order still
				// follows mask_position.
				list.add(rs.getString("PERMISSION_NAME"));
			}
		}catch(SQLException sqlException){
			logger.error("Exception",sqlException);
			throw sqlException;
		}catch(Exception exception){
			logger.error("Exception",exception);
			throw exception;
		}finally{
			close(rs);
			close(pstmt);
		}
		return list;
	}
	public List<String> getGroupPermissions(String groupName) throws SQLException, Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList<String> list = new ArrayList<String>();
		try{
			pstmt = conn.prepareStatement(selectGroup);
			pstmt.setString(1, groupName);
			rs = pstmt.executeQuery();
			while(rs.next()){
				list.add(rs.getString("PERMISSION_NAME"));
			}
		}catch(SQLException sqlException){
			logger.error("Exception",sqlException);
			throw sqlException;
		}catch(Exception exception){
			logger.error("Exception",exception);
			throw exception;
		}finally{
			close(rs);
			close(pstmt);
		}
		return list;
	}	

	public void insertPermssion(int applicationId, String name, String user)throws java.sql.SQLException , Exception {
		PreparedStatement pstmt = null;
		Statement lock = null;
		try {
			lock = conn.createStatement();
			lock.execute(lockTable);
			pstmt = conn.prepareStatement(insertPermission);
			pstmt.setInt(1,applicationId);
			pstmt.setString(2,name);
			pstmt.setInt(3,applicationId);
			pstmt.setString(4,user);
			pstmt.executeUpdate();
			conn.commit();
		}catch(SQLException sqlException){
			logger.error("Exception",sqlException);
			// Rolling back undoes the insert and releases the table lock before the original
			// exception is rethrown.
			rollback();
			throw sqlException;
		}catch(Exception exception){
			logger.error("Exception",exception);
			rollback();
			throw exception;
		}finally{
			close(lock);
			close(pstmt);
		}
		
	}
	public void deletePermssion(int permId) throws java.sql.SQLException , Exception {
		PreparedStatement pstmt1 = null;
		PreparedStatement pstmt2 = null;
		
		try{
			// The shift must run before the delete, because its subqueries look up the deleted
			// row's position and application; after the delete they would find nothing and no row
			// would shift.
			pstmt2 = conn.prepareStatement(shiftPermission);
			pstmt2.setInt(1,permId);
			pstmt2.setInt(2,permId);
			pstmt2.executeUpdate();
			pstmt1 = conn.prepareStatement(deletePermission);
			pstmt1.setInt(1,permId);
			pstmt1.executeUpdate();
			conn.commit();
		}catch(SQLException sqlException){
			logger.error("Exception",sqlException);
			rollback();
			throw sqlException;
		}catch(Exception exception){
			logger.error("Exception",exception);
			rollback();
			throw exception;
		}finally{
			close(pstmt1);
			close(pstmt2);
		}
	}

	/**
	 * Runs the same query text as getPermissions, so both return the same names for the same
	 * application name.
	 */
	public List gePermissionsByApplication(String application) throws java.sql.SQLException , Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ArrayList list = new ArrayList();
		try{
			pstmt = conn.prepareStatement(selectPermissionsByApplicationSql);
			pstmt.setString(1, application);
			rs = pstmt.executeQuery();
			while(rs.next()){
				list.add(rs.getString("PERMISSION_NAME"));
			}
		}catch(SQLException sqlException){
			logger.error("Exception",sqlException);
			throw sqlException;
		}catch(Exception exception){
			logger.error("Exception",exception);
			throw exception;
		}finally{
			close(rs);
			close(pstmt);
		}
		return list;
	}

}
