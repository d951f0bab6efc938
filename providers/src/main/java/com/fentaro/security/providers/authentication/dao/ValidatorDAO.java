/*
 * Loads password policy settings into ValidatorVO objects. getAuthenticator picks the validator
 * linked to the user's groups, falls back to getDefaultAuthenticator when none is linked, then
 * attaches the user's previous passwords fetched through PasswordHistoryDAO on the same
 * connection. getAllValidatorNames lists validator names. Every method logs and rethrows errors.
 */
package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.vo.ValidatorVO;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ValidatorDAO extends BaseDAO {
	/**
	 * Selects exactly the columns that the getters below read by name.
	 */
	private static final String defaultValidatorSql = "select " +
	"validator_id, " +
	"validator_name, " +
	"max_age, " +
	"min_age, " +
	"inactivity_age, " +
	"password_count, " +
	"min_old_pass_age, " +
	"password_class, " +
	"max_unsuccessful_login_attempt, " +
	"priority, " +
	"password_min_length, " +
	"password_max_length, " +
	"password_valid_characters"+	
	" from cas_validator_mz where validator_id = ?";
	private static final String allValidatorSql = "select validator_id,validator_name from cas_validator_mz";
	// Picks the highest-priority validator among the user's groups
	private static final String userValidatorSql = new StringBuffer().append("select * from (")
	.append("    select ")
	.append("    a.validator_id,a.validator_name, a.max_age,a.min_age,a.inactivity_age,a.password_count,a.min_old_pass_age,a.password_class,a.max_unsuccessful_login_attempt,a.priority,a.password_min_length,a.password_max_length,a.password_valid_characters")
	.append("    from CAS_VALIDATOR_MZ a inner join CAS_SEC_GROUP_VALIDATOR_ML b on a.validator_id = b.validator_id ")
	.append("   inner join CAS_SEC_USER_GROUP_ML c on c.group_id = b.group_id ")
	.append("    inner join CAS_SEC_USER_MT d on d.user_id = c.user_id ")
	.append("    where d.user_name = ?  order by a.priority asc")
	.append(") where rownum <= 1")
	.toString()
    ;	
	private static Logger logger = Logger.getLogger(ValidatorDAO.class);

	

	/**
	 * Constructor for ValidatorDAO.
	 * @param conn
	 */
	public ValidatorDAO(Connection conn) {
		super(conn);
	}
	
	public ValidatorVO getDefaultAuthenticator() throws java.sql.SQLException , Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ValidatorVO auth =new ValidatorVO();
		try{
			pstmt = conn.prepareStatement(defaultValidatorSql);
			pstmt.setInt(1,ValidatorVO.DEFAULT_VALIDATOR_ID);
			rs = pstmt.executeQuery();
			// If the default row is missing, the blank ValidatorVO is returned rather than null.
			if(rs.next()){
				auth.setId(rs.getInt("validator_id"));
				auth.setName(rs.getString("validator_name"));
				auth.setMaxAge(rs.getInt("max_age"));
				auth.setMinAge(rs.getInt("min_age"));
				auth.setInactiveAge(rs.getInt("inactivity_age"));
				auth.setPasswordCount(rs.getInt("password_count"));
				auth.setMinOldPasswordAge(rs.getInt("min_old_pass_age"));
				auth.setPasswordClass(rs.getString("password_class"));
				auth.setMaxUnSuccessfulLoginAttempt(rs.getInt("max_unsuccessful_login_attempt"));
				auth.setPriority(rs.getInt("priority"));
				auth.setMinPasswordLength(rs.getInt("password_min_length"));
				auth.setMaxPasswordLength(rs.getInt("password_max_length"));
				auth.setPasswordValidCharacters(rs.getString("password_valid_characters"));
			}
			
		}catch(SQLException sqlException){
			logger.error("Could not get authenticators.",sqlException);
			throw sqlException;
		}catch(Exception exception){
			logger.error("Could not get authenticators.",exception);
			throw exception;
		}finally{
			close(rs);
			close(pstmt);
		}

		return auth;
	}
	
	public ValidatorVO getAuthenticator(String user)  throws java.sql.SQLException , Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		ValidatorVO auth =new ValidatorVO();
		try{
			boolean valFound = false;
			// The sort sits in a subquery because Oracle assigns rownum before ORDER BY at the
			// same level; sorting first makes rownum <= 1 keep the lowest priority value. A user
			// with no group linked to a validator gets no row.
			pstmt = conn.prepareStatement(userValidatorSql);
			pstmt.setString(1,user);
			rs = pstmt.executeQuery();
			if(rs.next()){
				valFound = true;
				auth.setId(rs.getInt("validator_id"));
				auth.setName(rs.getString("validator_name"));
				auth.setMaxAge(rs.getInt("max_age"));
				auth.setMinAge(rs.getInt("min_age"));
				auth.setInactiveAge(rs.getInt("inactivity_age"));
				auth.setPasswordCount(rs.getInt("password_count"));
				auth.setMinOldPasswordAge(rs.getInt("min_old_pass_age"));
				auth.setPasswordClass(rs.getString("password_class"));
				auth.setMaxUnSuccessfulLoginAttempt(rs.getInt("max_unsuccessful_login_attempt"));
				auth.setPriority(rs.getInt("priority"));
				auth.setMinPasswordLength(rs.getInt("password_min_length"));
				auth.setMaxPasswordLength(rs.getInt("password_max_length"));
				auth.setPasswordValidCharacters(rs.getString("password_valid_characters"));
			}
			
			// Replaces the partly built object with a fresh default one.
			if(!valFound) auth = getDefaultAuthenticator();
			
			// Passes password_count as the count and min_old_pass_age as the age window. Example:
			// 5 and 30 return at least the 5 newest passwords, more if more were set in the last
			// 30 days. History errors are logged there and yield a shorter list, not an exception
			// here.
			List oldPasswordList = new PasswordHistoryDAO(conn)
			    .getPasswordList(user,auth.getPasswordCount() ,auth.getMinOldPasswordAge());
	
			auth.setPreviousPasswordList(oldPasswordList);
		}catch(SQLException sqlException){
			logger.error("Could not get authenticators.",sqlException);
			throw sqlException;
		}catch(Exception exception){
			logger.error("Could not get authenticators.",exception);
			throw exception;
		}finally{
			close(rs);
			close(pstmt);
		}

		return auth;
	}
	
	public List<String> getAllValidatorNames() throws java.sql.SQLException , Exception {
		PreparedStatement pstmt = null;
		ResultSet rs = null;
		List<String> results = new ArrayList<String>();
		try{
			pstmt = conn.prepareStatement(allValidatorSql);
			rs = pstmt.executeQuery();
			while(rs.next()){
				// Column 2 is validator_name; without ORDER BY the names come in whatever order
				// the database returns them.
				results.add(rs.getString(2));
			}
		}catch(SQLException sqlException){
			logger.error("Could not get validators.",sqlException);
			throw sqlException;
		}catch(Exception exception){
			logger.error("Could not get validators.",exception);
			throw exception;
		}finally{
			close(rs);
			close(pstmt);
		}
		return results;
	}
}
