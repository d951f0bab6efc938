/*
 * Reads and writes user security records over one JDBC connection inherited from BaseDAO.
 * Credentials and the security question and answer live in CAS_SEC_USER_MT, profile data in
 * CAS_USER_PROFILE_MT, per-user name/value properties in CAS_SEC_USER_PROPERTY_MT and group links
 * in CAS_SEC_USER_GROUP_ML, while single-user and search reads go through the
 * CAS_SEC_USER_PROFILE_MV view. Apart from deleteUser, which chains the delete methods, each
 * method prepares one static SQL string, binds its arguments in placeholder order, maps any rows
 * into User objects, strings or arrays, logs failures and rethrows or wraps them, and closes its
 * statement and result set in finally. Most writes find the user_id through a subquery on
 * CAS_SEC_USER_MT by user name, so that row must exist before profile, property or group rows are
 * written and must be removed last. No method commits or rolls back, so transaction boundaries
 * belong to whoever supplies the connection.
 */
package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.manageable.User;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * All statements run on the conn field and are released through the close helpers, both inherited
 * from BaseDAO; one instance therefore works within one database session.
 */
public class UserSecurityDao extends BaseDAO {

	/**
	 * Full user row from the view, keyed by exact user name; getUser and getUserProfile both run
	 * it and read columns by name, so the order of the select list does not matter to them.
	 */
	private final static String selectUser = " SELECT "
			  + "  USER_ID, USER_NAME, PASSWORD," 
			  +	"SECURITY_QUESTION, SECURITY_ANSWER, IS_ACTIVE, "
			  +	"  DESCRIPTION," 
			  +	"CREATE_DATE, CREATE_USER, "
			  +	"  USER_PROFILE_ID, LAST_NAME, FIRST_NAME,"
			  +	"MIDDLE_NAME, "
			  +	"  TITLE,EMAIL_ADDRESS, COMPANY_NAME, USER_PROFILE_STATE_CODE,"
			  +	"USER_PROFILE_STATE_CODE_UPD_DT,USER_TYPE_CODE,IS_ACCOUNT_LOCKED,LOCATION_CODE "
			  + " FROM CAS_SEC_USER_PROFILE_MV " 
			  + " WHERE USER_NAME  = ? ";
	
	
	/**
	 * Same column list as selectUser but keyed by email address; with no ORDER BY, which row comes
	 * first when several users share an address is up to the database.
	 */
	private final static String selectUserByEmail = " SELECT "
			  + "  USER_ID, USER_NAME, PASSWORD," 
			  +	"SECURITY_QUESTION, SECURITY_ANSWER, IS_ACTIVE, "
			  +	"  DESCRIPTION," 
			  +	"CREATE_DATE, CREATE_USER, "
			  +	"  USER_PROFILE_ID, LAST_NAME, FIRST_NAME,"
			  +	"MIDDLE_NAME, "
			  +	"  TITLE,EMAIL_ADDRESS, COMPANY_NAME, USER_PROFILE_STATE_CODE,"
			  +	"USER_PROFILE_STATE_CODE_UPD_DT,USER_TYPE_CODE,IS_ACCOUNT_LOCKED,LOCATION_CODE "
			  + " FROM CAS_SEC_USER_PROFILE_MV " 
			  + " WHERE EMAIL_ADDRESS  = ? ";
	

    /**
     * user_id is drawn from cas_sec_user_mt_seq.nextval and create_date from the database clock,
     * leaving six placeholders: name, password, question, answer, description and creating user.
     */
    private final static String insert = "insert into CAS_SEC_USER_MT (user_id, user_name, password,  security_question, security_answer, description, create_user, create_date) values (cas_sec_user_mt_seq.nextval,?,?,?,?,?,?,sysdate)";

    
    /**
     * Thirteen placeholders; sec_user_id comes from a subquery on CAS_SEC_USER_MT by user name, so
     * the security row from insert must already exist, and both the create and the last-update
     * audit columns are filled on insert.
     */
    private final static String insertUserProfile = "insert into cas_user_profile_mt (user_profile_id, user_name, last_name, first_name, middle_name, title, email_address, is_active, create_user, create_date,last_update_user,last_update_date, sec_user_id,user_type_code,is_account_locked, location_code) values (cas_user_profile_mt_seq.nextval,?,?,?,?,?,?,?,?,sysdate,?,sysdate,(select user_id from CAS_SEC_USER_MT where user_name = ?),?,?,?)";

    /**
     * In Oracle, currval returns the value last drawn by nextval in the same session, so this must
     * run on the connection that just executed insertUserProfile.
     */
    private final static String userProfileIdSelect = "select cas_user_profile_mt_seq.currval from dual";
    
    /**
     * The only update here keyed by user_id rather than user name; it sets last_update_user but
     * not the password.
     */
    private final static String update = "update CAS_SEC_USER_MT set security_question = ?, security_answer = ?, description = ?, last_update_user = ?, last_update_date = sysdate where user_id = ?";

    /**
     * This and the following name-keyed updates change no rows, without an error, when the name
     * does not match, because the callers ignore the update count.
     */
    private final static String updatePassword = "update CAS_SEC_USER_MT set password = ?, LAST_UPDATE_DATE = sysdate where user_name = ?";

    private final static String updateSecurityQuestion = "update CAS_SEC_USER_MT set security_question = ?, last_update_date = sysdate where user_name = ?";

    private final static String updateSecurityAnswer = "update CAS_SEC_USER_MT set security_answer = ?, last_update_date = sysdate where user_name = ?";

    private final static String updateStatus = "update CAS_USER_PROFILE_MT set is_active = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";

    private final static String updateUserProfile = "update CAS_USER_PROFILE_MT set first_name = ?, middle_name = ?, last_name = ?, email_address = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";

    private final static String updateDescription = "update CAS_SEC_USER_MT set description = ?, last_update_date = sysdate where user_name = ?";

    /**
     * The owning user_id is looked up from the user name inside the insert, so callers pass names,
     * not ids.
     */
    private final static String insertProperty = "insert into CAS_SEC_USER_PROPERTY_MT (USER_ID, PROPERTY_NAME, PROPERTY_VALUE, CREATE_DATE) Values ((select user_id from CAS_SEC_USER_MT where user_name = ?),?,?,sysdate)";

    /**
     * Placeholder order is value, user name, property name, unlike the select and delete
     * statements, which take user name first.
     */
    private final static String updateProperty = "update CAS_SEC_USER_PROPERTY_MT set PROPERTY_VALUE = ? where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) and PROPERTY_NAME = ?";

    private final static String getProperty = "select PROPERTY_VALUE from CAS_SEC_USER_PROPERTY_MT where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) and PROPERTY_NAME = ?";

    private final static String deleteProperty = "delete from CAS_SEC_USER_PROPERTY_MT where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) and PROPERTY_NAME = ?";

    /**
     * Ordering by create_date returns property names in the order they were first inserted;
     * updates do not change create_date, so updating a value keeps its position.
     */
    private final static String getPropertyNames = "select PROPERTY_NAME from CAS_SEC_USER_PROPERTY_MT where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) order by create_date asc";
    
    /**
     * Used by deleteUser before the CAS_SEC_USER_MT row goes, because the subquery needs that row
     * to find the user_id.
     */
    private final static String deleteAllProperties = "delete from CAS_SEC_USER_PROPERTY_MT where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?)";

    /**
     * Like userProfileIdSelect, this depends on insert having just called nextval in the same
     * session.
     */
    private final static String userIdSelect = "select cas_sec_user_mt_seq.currval from dual";       
    
    private final static String deleteUserFromSec = "delete from CAS_SEC_USER_MT where user_name = ?";

    private final static String deleteUserFromProfile = "delete from CAS_USER_PROFILE_MT where user_name = ?";

    
    /**
     * Removes every group membership of the named user across all applications.
     */
    private final static String deleteUserFromGroups = "delete from CAS_SEC_USER_GROUP_ML ug where ug.user_id in " +
    												   "(select user_id from CAS_SEC_USER_MT u where u.user_name = ?) ";
    
    /**
     * Seven columns only, read by position in getUserList; the parameter is a LIKE pattern, so the
     * caller supplies wildcards.
     */
    private final static String selectSearch = 
    		"select user_id, user_name, password, security_question, security_answer, description, is_active from CAS_SEC_USER_PROFILE_MV where user_name like ? order by user_name";

    
    private final static String updateAccountLockedStatusSql = "update CAS_USER_PROFILE_MT set is_account_locked = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";
    
    /**
     * Writes to the validator access table, a different table from the profile; last_access_date
     * is bound from Java instead of taken from sysdate.
     */
    private final static String updateUnSuccessfulLoginCcountSql =  "update cas_validator_access_mt set last_access_date = ?, last_unsuccessful_login_count = ? where user_name = ?";

    private final static String updateUserTypeSql = "update CAS_USER_PROFILE_MT set user_type_code = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";

    private final static String updateUserLocationSql = "update CAS_USER_PROFILE_MT set location_code = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";
    
    /**
     * A user in several groups of the same application would appear once per group after the
     * joins; group by user_name collapses those into one row.
     */
    private final static String selectUserNamesByApplicationSql = 
    		"select a.user_name from cas_sec_user_mt a" +
    		" inner join cas_sec_user_group_ml b on a.user_id = b.user_id" +
    		" inner join cas_sec_group_mt c on c.group_id = b.group_id" +
    		" inner join cas_sec_application_mt d on d.application_id = c.application_id" +
    		" where  d.application_name = ?" +
    		" group by a.user_name" + 
    		" order by a.user_name asc";
    		
    /**
     * Wraps the same application join in an IN subquery over the view; the select list omits the
     * password and the security question and answer columns.
     */
    private final static String selectAllUsersByApplicationSql = 
    		"select user_id, user_name, is_active, description,"
			+ "create_date, create_user, user_profile_id, last_name, first_name,"            
            + "middle_name, title,email_address, company_name, user_profile_state_code,"
			+ "user_profile_state_code_upd_dt,user_type_code,is_account_locked,location_code"
			+ " from cas_sec_user_profile_mv" 
    		+ " where user_name  in ("
    		+ " select a.user_name from cas_sec_user_mt a" +
    		" inner join cas_sec_user_group_ml b on a.user_id = b.user_id" +
    		" inner join cas_sec_group_mt c on c.group_id = b.group_id" +
    		" inner join cas_sec_application_mt d on d.application_id = c.application_id" +
    		" where  d.application_name = ?" +
    		" group by a.user_name"  
            + " ) order by user_name asc" ;

    
    
    
    /**
     * Same as selectAllUsersByApplicationSql with an extra LIKE on user name; the application
     * placeholder comes first and the name pattern second.
     */
    private final static String selectAllUsersByUserByApplicationSql = 
    		"select user_id, user_name, is_active, description,"
			+ "create_date, create_user, user_profile_id, last_name, first_name,"            
            + "middle_name, title,email_address, company_name, user_profile_state_code,"
			+ "user_profile_state_code_upd_dt,user_type_code,is_account_locked,location_code"
			+ " from cas_sec_user_profile_mv" 
    		+ " where user_name  in ("
    		+ " select a.user_name from cas_sec_user_mt a" +
    		" inner join cas_sec_user_group_ml b on a.user_id = b.user_id" +
    		" inner join cas_sec_group_mt c on c.group_id = b.group_id" +
    		" inner join cas_sec_application_mt d on d.application_id = c.application_id" +
    		" where  d.application_name = ? and a.user_name like ?" +
    		" group by a.user_name"  
            + " ) order by user_name asc" ;

    
    
    private final static Logger logger = Logger.getLogger(UserSecurityDao.class);

    /**
     * Leaves connection setup to BaseDAO's no-argument constructor.
     */
    public UserSecurityDao() {
		super();
	}
    
	/**
	 * Uses the caller's connection for every statement, which keeps sequence currval reads and the
	 * multi-step delete in one session.
	 */
	public UserSecurityDao(Connection conn) {
        super(conn);
    }

	/**
	 * This method get the user records from user profile view table.
	 * @param userName
	 * @return the user, or null if no user has that name
	 * @throws SQLException
	 */
    public User getUser(String userName) throws SQLException {

        PreparedStatement pstmt = null;
        ResultSet rs = null;
        try {
            // Reads only the first matching row; user names are expected to pick at most one view
            // row.
            pstmt = this.conn.prepareStatement(selectUser);
            pstmt.setString(1, userName);
            rs = pstmt.executeQuery();
            if (!rs.next()) {
                return null;
            }
            User user = new User();
            user.setUserId(rs.getInt("USER_ID"));
            user.setUserName(rs.getString("USER_NAME"));
            // The stored PASSWORD value is copied into passwordCrypt as read; no transformation
            // happens here.
            user.setPasswordCrypt(rs.getString("PASSWORD"));
            user.setSecurityQuestion(rs.getString("SECURITY_QUESTION"));
            user.setSecurityAnswer(rs.getString("SECURITY_ANSWER"));
            user.setDescription(rs.getString("DESCRIPTION"));
            // IS_ACTIVE and IS_ACCOUNT_LOCKED hold Y/N-style strings converted through
            // DBUtil.ynToBoolean.
            user.setEnabled(DBUtil.ynToBoolean(rs.getString("IS_ACTIVE")));
            user.setFirstName(rs.getString("FIRST_NAME"));
            user.setMiddleName(rs.getString("MIDDLE_NAME"));
            user.setLastName(rs.getString("LAST_NAME"));
            user.setTitle(rs.getString("TITLE"));
            user.setCompanyName(rs.getString("COMPANY_NAME"));
            user.setEmailAddress(rs.getString("EMAIL_ADDRESS"));
            user.setUserTypeCode(rs.getString("USER_TYPE_CODE"));
            user.setAccountLocked(DBUtil.ynToBoolean(rs.getString("IS_ACCOUNT_LOCKED")));
            user.setLocationCode(rs.getString("LOCATION_CODE"));
            
            return user;
        }
        catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not get user.", sqlException);
            throw sqlException;
        } finally {
            close(rs);
            close(pstmt);
        }
    }
    
    /**
     * This method get the user records by email address from the user profile view table.
     * @param email
     * @return the user, or null if no user has that email address
     * @throws SQLException
     */
     public User getUserByEmail(String email) throws SQLException,Exception {

         PreparedStatement pstmt = null;
         ResultSet rs = null;
         try {
             pstmt = this.conn.prepareStatement(selectUserByEmail);
             pstmt.setString(1, email);
             rs = pstmt.executeQuery();
             // No matching email gives null rather than an exception, the same contract as
             // getUser.
             if (!rs.next()) {
                 return null;
             }
             // Only the identity, credential, status, type, lock and location fields are copied;
             // name, title, company and email are not set from this row.
             User user = new User();
             user.setUserId(rs.getInt("USER_ID"));
             user.setUserName(rs.getString("USER_NAME"));
             user.setPasswordCrypt(rs.getString("PASSWORD"));
             user.setSecurityQuestion(rs.getString("SECURITY_QUESTION"));
             user.setSecurityAnswer(rs.getString("SECURITY_ANSWER"));
             user.setDescription(rs.getString("DESCRIPTION"));
             user.setEnabled(DBUtil.ynToBoolean(rs.getString("IS_ACTIVE")));
         
			user.setUserTypeCode(rs.getString("USER_TYPE_CODE"));
			user.setAccountLocked(DBUtil.ynToBoolean(rs.getString("IS_ACCOUNT_LOCKED")));
			user.setLocationCode(rs.getString("LOCATION_CODE"));
             return user;
         }
         catch (SQLException sqlException) {
                 logger.error("Could not get user by email.", sqlException);
             throw sqlException;
         }   catch (Exception exception) {
             exception.printStackTrace();
             logger.error("Could not get user by email.", exception);
             throw exception;
         }finally {
             close(rs);
             close(pstmt);
         }
     }
	 /**
	 * This method insert the user records into security tables.
	 * @param user
	 * @throws SQLException
	 * @throws Exception
	 */
    public int insertUser(User user) throws SQLException,Exception {
      PreparedStatement pstmt = null;
      ResultSet rs = null;
      int userID = -1;
      try {
	          pstmt = this.conn.prepareStatement(insert);
	          pstmt.setString(1, user.getUserName());
	          pstmt.setString(2, user.getPasswordCrypt());
	          pstmt.setString(3, user.getSecurityQuestion());
	          pstmt.setString(4, user.getSecurityAnswer());
	          pstmt.setString(5, user.getDescription());
			  pstmt.setString(6, user.getCreateUser());
	          // The insert must finish before the currval read below, because currval has no value
	          // in a session until nextval has run.
	          pstmt.executeUpdate();
	          // Closed here because the variable is reused for the sequence query; the finally
	          // block closes only the second statement.
	          pstmt.close();
	
	          // Reads back the user_id the insert just drew, e.g. if nextval produced 42 for the
	          // new row, currval returns 42 on this connection.
	          pstmt = this.conn.prepareStatement(userIdSelect);
	          rs = pstmt.executeQuery();
	          if (!rs.next()) {
	              logger.error("Could not get User id from sequence");
	              throw new SQLException("Could not get User id from sequence");
	          }
	          userID = rs.getInt(1);
      
      }catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Exception", sqlException);
            throw sqlException;
      }
      catch (Exception exception) {
        exception.printStackTrace();
        logger.error("Exception", exception);
        throw exception;
  	}finally {
            close(rs);
            close(pstmt);
        }
      // The -1 initializer is never returned, because every failure path throws; a normal return
      // always carries the sequence value.
      return userID;
    }
    
	/**
	 * This method updates the user records into security table based on update parameters like security_question, security_answer, description, last_update_user
	 * @param user
	 */
    public void updateUser(User user) throws SQLException {
        PreparedStatement pstmt = null;
        
        try {
            pstmt = this.conn.prepareStatement(update);
            pstmt.setString(1, user.getSecurityQuestion());
            pstmt.setString(2, user.getSecurityAnswer());
            pstmt.setString(3, user.getDescription());
            // last_update_user is filled from getCreateUser, so the caller puts the acting user in
            // createUser before calling.
            pstmt.setString(4, user.getCreateUser());
            // Keyed by the numeric id, so the User must carry the id from getUser or insertUser;
            // an unset id matches no row.
            pstmt.setInt(5, user.getUserId());
            pstmt.executeUpdate();

            return;
        }
        catch (Exception e) {
            e.printStackTrace();
            logger.error("Could not updateUser.", e);
            // Rethrowing a caught Exception compiles under throws SQLException because Java's
            // precise rethrow limits it to SQLException or unchecked exceptions; the same applies
            // in the similar methods below.
            throw e;
        } finally {
            close(pstmt);
        }
    }

	/**
	 * This method updates the user records into security table based on the password, username.
	 * @param user
	 * @param crypt
	 */
    public void updatePassword(String user, String crypt) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = this.conn.prepareStatement(updatePassword);
            // The crypt value is stored exactly as passed, so the caller is responsible for
            // producing it in the form getUser later reads back.
            pstmt.setString(1, crypt);
            pstmt.setString(2, user);
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            logger.error("Could not updatePassword.", e);
            // Unlike most methods here, this one logs without printing a stack trace.
            throw e;
        } finally {
            close(pstmt);
        }
        return;
    }
    
    /**
     * This method update the security question.
     * @param userName
     * @param question
     */
    public void updateSecurityQuestion(String userName, String question) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = this.conn.prepareStatement(updateSecurityQuestion);
            pstmt.setString(1, question);
            pstmt.setString(2, userName);
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            logger.error("Could not updateSecurityQuestion.", e);
            throw e;
        } finally {
            close(pstmt);
        }
        return;
    }

    /**
     * This method updates security answer.
     * @param userName
     * @param answer
     */
    public void updateSecurityAnswer(String userName, String answer) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = this.conn.prepareStatement(updateSecurityAnswer);
            pstmt.setString(1, answer);
            pstmt.setString(2, userName);
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            logger.error("Could not updateSecurityAnswer.", e);
            throw e;
        } finally {
            close(pstmt);
        }
        return;
    }
    
    /**
     * This method updates the description of user.
     * @param userName
     * @param description
     */
    public void updateDescription(String userName, String description) throws SQLException {
        PreparedStatement pstmt = null;
        try {
            pstmt = this.conn.prepareStatement(updateDescription);
            pstmt.setString(1, description);
            pstmt.setString(2, userName);
            pstmt.executeUpdate();
        }
        catch (Exception e) {
            logger.error("Could not updateEmail.", e);
            throw e;
        } finally {
            close(pstmt);
        }
        return;
    }
   
    

	/**
	 * This method updates the status of user in CAS_USER_PROFILE_MT table.
	 * @param userName
	 * @param status
	 * @param requestedBy
	 * @throws SQLException
	 */
    public void updateStatus(String userName, Boolean status, String requestedBy) throws SQLException {
	    PreparedStatement pstmt = null;
	    try {
	        pstmt = conn.prepareStatement(updateStatus);
	        // The Boolean is turned into the stored flag through DBUtil.booleanToYN; requestedBy
	        // becomes last_update_user.
	        pstmt.setString(1, DBUtil.booleanToYN(status));
	        pstmt.setString(2, requestedBy);
	        pstmt.setString(3, userName);
	        pstmt.executeUpdate();
	    }
	    catch (SQLException e) {
	        logger.error("Could not updateStatus.", e);
	        // Callers get a new SQLException carrying only a fixed message; the original error and
	        // its cause appear only in the log.
	        throw new SQLException("Could not updateStatus");
	    } finally {
	        close(pstmt);
	    }
	}
    
    /**
     * This method get the list of users in users names.
     * @param expression
     * @param max
     * @return
     */
    
    public List<User> getUserList(String expression, int max) throws SQLException,Exception {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        
        List<User> results = new ArrayList<User>();
        try {
            pstmt = this.conn.prepareStatement(selectSearch);
            // The expression goes straight into LIKE, e.g. "adm%" matches "admin" and "admin2",
            // while "adm" alone matches only the exact name.
            pstmt.setString(1, expression);
            // A max of 0 or less leaves the JDBC default of no row limit; a positive max, e.g. 50,
            // keeps at most the first 50 names in user_name order.
            if (max > 0) pstmt.setMaxRows(max);
            rs = pstmt.executeQuery();
            while (rs.next()) {
                User user = new User();
                // Columns are read by position, so indexes 1 to 7 must stay in step with the
                // select list of selectSearch.
                user.setUserId(rs.getInt(1));
                user.setUserName(rs.getString(2));
                user.setPasswordCrypt(rs.getString(3));
                user.setSecurityQuestion(rs.getString(4));
                user.setSecurityAnswer(rs.getString(5));
                user.setDescription(rs.getString(6));
                user.setEnabled(DBUtil.ynToBoolean(rs.getString(7)));
                results.add(user);
            }
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not get Group list for " + expression, sqlException);
            throw sqlException;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not get Group list for " + expression, exception);
            throw exception;
        } finally {
            close(rs);
            close(pstmt);
        }
        return results;
    }
    
    public String getProperty(String userName, String property) throws SQLException {
        PreparedStatement pstmt = null;
        ResultSet rs = null;
        String value = null;
        try {
            pstmt = this.conn.prepareStatement(getProperty);
            pstmt.setString(1, userName);
            pstmt.setString(2, property);
            rs = pstmt.executeQuery();
            // Returns null both when the property row is absent and when its stored value is NULL.
            if (rs.next()) value = rs.getString(1);
        } catch (Exception e) {
            logger.error("Could not get User.", e);
            throw e;
        } finally {
            close(rs);
            close(pstmt);
        }
        return value;
    }
    
    public void setProperty(String userName, String property, String value) throws SQLException {
        PreparedStatement pstmt = null;
        String oldValue;
        try {
            // The existing value decides insert versus update, so setProperty never adds a second
            // row for the same user and name through this path; getProperty opens and closes its
            // own statement.
            oldValue = getProperty(userName, property);
            if (oldValue == null) {
                pstmt = this.conn.prepareStatement(insertProperty);
                pstmt.setString(1, userName);
                pstmt.setString(2, property);
                pstmt.setString(3, value);
                pstmt.executeUpdate();
            } else {
                // Bound as value, user, property to match the placeholder order of updateProperty.
                pstmt = this.conn.prepareStatement(updateProperty);
                pstmt.setString(1, value);
                pstmt.setString(2, userName);
                pstmt.setString(3, property);
                pstmt.executeUpdate();
            }
        } catch (Exception e) {
            logger.error("Could not updateProperty "+property, e);
            throw e;
        } finally {
            close(pstmt);
        }
        return;
    }


    /**
     * This method deletes the user from the CAS_SEC_USER_MT security table.
     * @param userName
     */ 
   public void deleteUserFromSecurity(String userName) throws SQLException,Exception {
        PreparedStatement pstmt = null;
        try {
            pstmt = this.conn.prepareStatement(deleteUserFromSec);
            pstmt.setString(1, userName);
            // Deletes by name only; deleteUser calls this last because the other deletes look up
            // user_id through this row.
            pstmt.executeUpdate();
        } catch (SQLException sqlException) {
            sqlException.printStackTrace();
            logger.error("Could not delete user.", sqlException);
            throw sqlException;
        } catch (Exception exception) {
            exception.printStackTrace();
            logger.error("Could not delete user.", exception);
            throw exception;
        } finally {
            close(pstmt);
        }
        return;
    }

   
	/**
	 * This method insert the user profile of user into CAS_USER_PROFILE_MT case configuration table and returns sequences of user profile id.
	 * @param user
	 * @return
	 * @throws SQLException
	 * @throws Exception
	 */
	  public int addUserProfile(User user) throws SQLException,Exception {
		  
	      PreparedStatement pstmt = null;
	      ResultSet rs = null;
	      int userProfileId = -1;
	      try {
		          // Must run after insertUser for the same name, since sec_user_id is resolved
		          // from CAS_SEC_USER_MT inside the insert.
		          pstmt = this.conn.prepareStatement(insertUserProfile);
		          pstmt.setString(1, user.getUserName());
		          pstmt.setString(2, user.getLastName());
		          pstmt.setString(3, user.getFirstName());
		          pstmt.setString(4, user.getMiddleName());
		          pstmt.setString(5, user.getTitle());
		          pstmt.setString(6, user.getEmailAddress());
		          pstmt.setString(7, DBUtil.booleanToYN(user.isEnabled()));
		          pstmt.setString(8, user.getCreateUser());
		          // createUser fills both the create_user and the last_update_user placeholders,
		          // so a new profile starts with matching audit users.
		          pstmt.setString(9,user.getCreateUser());
		          // The tenth placeholder is the user name for the sec_user_id subquery, the same
		          // value as the first.
		          pstmt.setString(10,user.getUserName());
		          pstmt.setString(11,user.getUserTypeCode());
		          pstmt.setString(12,DBUtil.booleanToYN(user.isAccountLocked()));
		          pstmt.setString(13,user.getLocationCode());
		          pstmt.executeUpdate();
		          pstmt.close();
		
		          // Reads the profile id that the insert just drew, through currval on this same
		          // connection.
		          pstmt = this.conn.prepareStatement(userProfileIdSelect);
		          
		          rs = pstmt.executeQuery();
		          
		          if (!rs.next()) {
		              logger.error("Could not get user profile id from sequence");
		              throw new SQLException("Could not get user profile id from sequence");
		          }
		          userProfileId = rs.getInt(1);
		      }catch (SQLException sqlException) {
		            sqlException.printStackTrace();
		            logger.error("Exception", sqlException);
		            throw sqlException;
		      }catch (Exception exception) {
		        exception.printStackTrace();
		        logger.error("Exception", exception);
		        throw exception;
		  	}finally {
		            close(rs);
		            close(pstmt);
		        }
		      return userProfileId;
	    }
	  
	  /**
	   * This method delete the user details from user profile table.
	   * @param user
	   * @throws SQLException
	   * @throws Exception
	   */
	   public void deleteUserFromProfile(String user) throws SQLException,Exception {
	        PreparedStatement pstmt = null;
	        
	        try {
	            pstmt = this.conn.prepareStatement(deleteUserFromProfile);
	            pstmt.setString(1, user);
	            // Removes the profile row by name; the security row, groups and properties are
	            // handled by their own methods.
	            pstmt.executeUpdate();
	        } catch (SQLException sqlException) {
	            logger.error("Could not delete user profile for user " + user, sqlException);
	            throw sqlException;
	        } catch (Exception exception) {
	            logger.error("Could not delete user profile for user " + user, exception);
	            throw exception;
	        } finally {
	            close(pstmt);
	        }
	        return;
	    }    

	     /**
	      * This method delete user groups from security tables.
	      * @param user
	      * @throws SQLException
	      */ 
	     public void deleteUserFromGroups(String user) throws SQLException {
	            PreparedStatement pstmt = null;
	            
	            try {
	                pstmt = this.conn.prepareStatement(deleteUserFromGroups);
	                pstmt.setString(1, user);
	                // Group rows are found through CAS_SEC_USER_MT, so this must run while the
	                // security row still exists.
	                pstmt.executeUpdate();
	            } catch (SQLException sqlException) {
	                sqlException.printStackTrace();
	                logger.error("Could not delete user groups for user" + user, sqlException);
	                throw sqlException;
	            } finally {
	                close(pstmt);
	            }
	            return;
	        }
	     

		/**
		 * This method updates the user information in user profile table.
		 * @param userName
		 * @param firstName
		 * @param middleName
		 * @param lastName
		 * @param email
		 * @param requestedBy
		 * @throws SQLException
		 * @throws Exception
		 */
	     public void updateUserProfile(String userName, String firstName, String middleName, String lastName, String email, String requestedBy) throws SQLException, Exception {
		    PreparedStatement pstmt = null;
		    try {
		        // All four name and email columns are overwritten, so passing null for one clears
		        // it rather than keeping the stored value.
		        pstmt = this.conn.prepareStatement(updateUserProfile);
		        pstmt.setString(1, firstName);
		        pstmt.setString(2, middleName);
		        pstmt.setString(3, lastName);
		        pstmt.setString(4, email);
		        pstmt.setString(5, requestedBy);
		        pstmt.setString(6, userName);
		        pstmt.executeUpdate();
		    } catch (SQLException sqlException) {
		        logger.error("Could not update user profile for user " + userName, sqlException);
		        throw sqlException;
		    } catch (Exception exception) {
		        logger.error("Could not update user profile for user " + userName, exception);
		        throw exception;
		    } finally {
		        close(pstmt);
		    }
		}
	      /**
	       * This method get user profile information from view.
	       * @param userName
	       * @throws SQLException
	       * @throws Exception
	       */
	      public String[] getUserProfile(String userName) throws SQLException,Exception {
		      
		      PreparedStatement pstmt = null;
		      ResultSet rs = null;
		      // Sixteen slots are allocated before the query; when no user matches, the array
		      // comes back with every slot null instead of null itself.
		      String[] userProfile = new String[16];
		      try {
		          pstmt = this.conn.prepareStatement(selectUser);
		          pstmt.setString(1, userName);
		          rs = pstmt.executeQuery();
		          // Slot layout: 0 id, 1 name, 2 password, 3 question, 4 answer, 5 description, 6
		          // active flag, 7 first, 8 middle, 9 last, 10 title, 11 email, 12 company, 13
		          // type code, 14 lock flag, 15 location.
		          if (rs.next()) {
		        	  userProfile[0] = String.valueOf(rs.getInt("USER_ID"));
		              userProfile[1] = rs.getString("USER_NAME");
		              userProfile[2] = rs.getString("PASSWORD");
		              userProfile[3] = rs.getString("SECURITY_QUESTION");
		              userProfile[4] = rs.getString("SECURITY_ANSWER");
		              userProfile[5] = rs.getString("DESCRIPTION");
		              // IS_ACTIVE is kept as the raw stored string, unlike getUser, which converts
		              // it to a boolean.
		              userProfile[6] = rs.getString("IS_ACTIVE");
		              userProfile[7] = rs.getString("FIRST_NAME");
		              userProfile[8] = rs.getString("MIDDLE_NAME");
		              userProfile[9] = rs.getString("LAST_NAME");
		              userProfile[10] = rs.getString("TITLE");
		              userProfile[11] = rs.getString("EMAIL_ADDRESS");
		              userProfile[12] = rs.getString("COMPANY_NAME");
		              userProfile[13] = rs.getString("USER_TYPE_CODE");
		              String accountLockStatus = rs.getString("IS_ACCOUNT_LOCKED");
		              // A NULL lock flag becomes "N", so slot 14 is never null for an existing
		              // user, while other slots can be.
		              userProfile[14] = accountLockStatus == null ? "N" : accountLockStatus;
		              userProfile[15] = rs.getString("LOCATION_CODE");
		          }
		       
		      }catch (SQLException sqlException) {
		            sqlException.printStackTrace();
		            logger.error("Could not get user.", sqlException);
		            throw sqlException;
		      }  catch (Exception exception) {
		        exception.printStackTrace();
		        logger.error("Could not get user.", exception);
		        throw exception;
		  	}finally {
		            close(rs);
		            close(pstmt);
		        }
		        return userProfile;
	    }

	      /**
	       * This method delete user details from security and cfg configuration tables.
	       * @param user
	       */
		public void deleteUser(String user) throws SQLException, Exception {
			try {
				// Order matters: groups and properties resolve user_id through CAS_SEC_USER_MT, so
				// the security row is deleted last; deleting it first would leave those subqueries
				// matching nothing.
				deleteUserFromGroups(user);
				deleteUserFromProfile(user);
				deleteProperties(user);
				// If an earlier step fails, this step is skipped and the earlier deletes stand or
				// roll back according to the connection's commit setting.
				deleteUserFromSecurity(user);
			} catch (SQLException sqlException) {
				sqlException.printStackTrace();
				logger.error("Could not delete user.", sqlException);
				throw sqlException;
			} catch (Exception exception) {
				exception.printStackTrace();
				logger.error("Could not delete user.", exception);
				throw exception;
			}
		}
		
		/**
		 * This method get the user property names from table.
		 * @param userName
		 * @return
		 * @throws SQLException
		 * @throws Exception
		 */
		public String[] getPropertyNames(String userName) throws SQLException,Exception{
			PreparedStatement pstmt = null;
		      ResultSet rs = null;
		      List<String> pNamesList=new ArrayList<String>();
		      try {
		          // Only names are returned; values need a separate getProperty call for each
		          // name.
		          pstmt = this.conn.prepareStatement(getPropertyNames);
		          pstmt.setString(1, userName);
		          rs = pstmt.executeQuery();
		          // Returns an empty array rather than null when the user has no properties.
		          while (rs!=null && rs.next()) {
		        	  
		              String pName = rs.getString("PROPERTY_NAME");
		             
		              pNamesList.add(pName);
		              
		          }
		       
		      }catch (SQLException sqlException) {
		            sqlException.printStackTrace();
		            logger.error("Could not delete user property.", sqlException);
		            throw sqlException;
		      } catch (Exception e) {
		            e.printStackTrace();
		            logger.error("Could not get User Property Names.", e);
		            throw e;
		        } finally {
		            close(rs);
		            close(pstmt);
		        }
		        return pNamesList.toArray(new String[0]);
		}
		
		/**
		 * This method deletes the property of user.
		 * @param userName
		 * @param propertyName
		 * @throws SQLException
		 * @throws Exception
		 */
		public void deleteProperty(String userName,String propertyName) throws SQLException,Exception{
			 PreparedStatement pstmt = null;
			
		      try {
		          pstmt = this.conn.prepareStatement(deleteProperty);
		          pstmt.setString(1, userName);
		          pstmt.setString(2, propertyName);
		          // Deleting a property that does not exist changes nothing and raises no error.
		          pstmt.executeUpdate();
		      } catch (SQLException sqlException) {
		            sqlException.printStackTrace();
		            logger.error("Could not delete user property.", sqlException);
		            throw sqlException;
		      }  catch (Exception exception) {
		        exception.printStackTrace();
		        logger.error("Could not delete user property.", exception);
		        throw exception;
		  	}finally {
		           
		            close(pstmt);
		        }
		        
		}
		
		/**
		 * This method deletes all properties of user.
		 * @param userName
		 * @throws SQLException
		 * @throws Exception
		 */
		public void deleteProperties(String userName) throws SQLException,Exception{
			 PreparedStatement pstmt = null;
			
		      try {
		          pstmt = this.conn.prepareStatement(deleteAllProperties);
		          pstmt.setString(1, userName);
		          // Removes every property row of the user in one statement; deleteUser relies on
		          // this before removing the security row.
		          pstmt.executeUpdate();
		      } catch (SQLException sqlException) {
		            sqlException.printStackTrace();
		            logger.error("Could not delete user properties.", sqlException);
		            throw sqlException;
		      }  catch (Exception exception) {
		        exception.printStackTrace();
		        logger.error("Could not delete user properties.", exception);
		        throw exception;
		  	}finally {
		           
		            close(pstmt);
		        }
		}
		
		/**
		 * This method updates the user account locked status in user profile table.
		 * @param user
		 * @param lockoutStatusFlg
		 * @param requestedBy
		 * @throws SQLException
		 * @throws Exception
		 */
		public void updateAccountLockedStatus(String user,boolean lockoutStatusFlg,String requestedBy) throws SQLException, Exception {
		    PreparedStatement pstmt1 = null;
		    PreparedStatement pstmt2 = null;
		    try {
		        // The lock flag is always written, and requestedBy is recorded as
		        // last_update_user.
		        pstmt1 = conn.prepareStatement(updateAccountLockedStatusSql);
		        pstmt1.setString(1, DBUtil.booleanToYN(lockoutStatusFlg));
		        pstmt1.setString(2, requestedBy);
		        pstmt1.setString(3, user);
		        pstmt1.executeUpdate();
		        
		        // unlocking also resets the unsuccessful login count
		        if(!lockoutStatusFlg){
			        // Besides setting the count to 0, unlocking sets last_access_date to the
			        // current JVM time, not the database clock; locking leaves the access table
			        // untouched.
			        pstmt2 = conn.prepareStatement(updateUnSuccessfulLoginCcountSql);
			        pstmt2.setTimestamp(1, new Timestamp(System.currentTimeMillis()));
			        pstmt2.setInt(2, 0);
			        pstmt2.setString(3,user);
			        pstmt2.executeUpdate();
		        }
		        
		    }catch (SQLException sqlException) {
		            sqlException.printStackTrace();
		            logger.error("Exception", sqlException);
		            throw sqlException;
		    }catch(Exception exception){
		    	 exception.printStackTrace();
		    	 logger.error("Exception", exception);
		    	 throw exception;
		    }
		     finally {
		        close(pstmt1);
		        // When locking, pstmt2 is never prepared and is still null when passed to close.
		        close(pstmt2);
		    }
		}

		/**
		 * This method updates the user type.
		 * @param user
		 * @param userTypeCode
		 * @param requestedBy
		 * @throws SQLException
		 * @throws Exception
		 */
		public void updateUserType(String user,String userTypeCode,String requestedBy) throws SQLException, Exception{
			PreparedStatement pstmt = null;
		    try {
		        // Overwrites user_type_code by name and records requestedBy as last_update_user.
		        pstmt = conn.prepareStatement(updateUserTypeSql);
		        pstmt.setString(1, userTypeCode);
		        pstmt.setString(2, requestedBy);
		        pstmt.setString(3, user);
		        pstmt.executeUpdate();
		    }catch (SQLException sqlException) {
		        sqlException.printStackTrace();
		        logger.error("Exception", sqlException);
		        throw sqlException;
		    }catch(Exception exception){
		      exception.printStackTrace();
		      logger.error("Exception", exception);
		      throw exception;
		  	}
		     finally {
		        close(pstmt);
		    }
		}
		
		/**
		 * This method updates the user location.
		 * @param user
		 * @param locationCode
		 * @param requestedBy
		 * @throws SQLException
		 * @throws Exception
		 */
		public void updateUserLocation(String user,String locationCode,String requestedBy) throws SQLException, Exception{
			PreparedStatement pstmt = null;
		    try {
		        // Overwrites location_code by name and records requestedBy as last_update_user.
		        pstmt = conn.prepareStatement(updateUserLocationSql);
		        pstmt.setString(1, locationCode);
		        pstmt.setString(2, requestedBy);
		        pstmt.setString(3, user);
		        pstmt.executeUpdate();
		    }catch (SQLException sqlException) {
		        sqlException.printStackTrace();
		        logger.error("Exception", sqlException);
		        throw sqlException;
		    }catch(Exception exception){
		      exception.printStackTrace();
		      logger.error("Exception", exception);
		      throw exception;
		  	}
		     finally {
		        close(pstmt);
		    }
		}
		
		/**
		 * This method get all the user names based on application.
		 * @param application
		 * @return
		 * @throws SQLException
		 * @throws Exception
		 */
	    public List<String> getUserNamesListForApplication(String application) throws SQLException,Exception {
	        PreparedStatement pstmt = null;
	        ResultSet rs = null;
	        
	        List<String> results = new ArrayList<String>();
	        try {
	            pstmt = this.conn.prepareStatement(selectUserNamesByApplicationSql);
	            pstmt.setString(1, application);
	            // An unknown application name yields an empty list, not an error.
	            rs = pstmt.executeQuery();
	            
	            while (rs.next()) {
	            	// The name is read by column label; the query's GROUP BY keeps each name once,
	            	// in ascending order.
	            	results.add(rs.getString("USER_NAME"));
	            }
	        } 
	        catch (SQLException exception) {
                logger.error("SqlException", exception);
                throw exception;
            }
	       catch (Exception exception) {
                logger.error("SqlException", exception);
                throw exception;
            }finally {
	            close(rs);
	            close(pstmt);
	        }
	        return results;
	    }

	    /**
	     * This method get all the user list based on application name.
	     * @param application
	     * @return
	     * @throws SQLException
	     * @throws Exception
	     */
	    
	    public List<User> getUsersListForApplication(String application) throws SQLException,Exception {
	        PreparedStatement pstmt = null;
	        ResultSet rs = null;
	        
	        List<User> results = new ArrayList<User>();
	        try {
	            // Each row becomes a User without password or security answer, because the query
	            // does not select them.
	            pstmt = this.conn.prepareStatement(selectAllUsersByApplicationSql);
	            pstmt.setString(1, application);
	            rs = pstmt.executeQuery();
	            
	            while (rs.next()) {
	            	User user = new User();
	                user.setUserId(rs.getInt("USER_ID"));
	                user.setUserName(rs.getString("USER_NAME"));
	                user.setDescription(rs.getString("DESCRIPTION"));
	                user.setEnabled(DBUtil.ynToBoolean(rs.getString("IS_ACTIVE")));
	                user.setFirstName(rs.getString("FIRST_NAME"));
	                user.setMiddleName(rs.getString("MIDDLE_NAME"));
	                user.setLastName(rs.getString("LAST_NAME"));
	                user.setTitle(rs.getString("TITLE"));
	                user.setCompanyName(rs.getString("COMPANY_NAME"));
	                user.setEmailAddress(rs.getString("EMAIL_ADDRESS"));
	                user.setUserTypeCode(rs.getString("USER_TYPE_CODE"));
	                user.setAccountLocked(DBUtil.ynToBoolean(rs.getString("IS_ACCOUNT_LOCKED")));
	                user.setLocationCode(rs.getString("LOCATION_CODE"));
	                // Unlike getUser, this path also fills createUser and createDate from the
	                // view.
	                user.setCreateUser(rs.getString("CREATE_USER"));
	                user.setCreateDate(rs.getTimestamp("CREATE_DATE"));
	                results.add(user);
	            }
	        
	        } catch (SQLException exception) {
                logger.error("SqlException", exception);
                throw exception;
            }
	        catch (Exception exception) {
                logger.error("exception", exception);
                throw exception;
            }
	        finally {
	            close(rs);
	            close(pstmt);
	        }
	        return results;
	    }

	    /**
	     * This method get the users list based on the application name and user name.
	     * @param expression
	     * @param application
	     * @return
	     * @throws SQLException
	     * @throws Exception
	     */
	    public List<User> getUsersListForApplication(String expression,String application) throws SQLException,Exception {
	        PreparedStatement pstmt = null;
	        ResultSet rs = null;
	        
	        List<User> results = new ArrayList<User>();
	        try {
	            pstmt = this.conn.prepareStatement(selectAllUsersByUserByApplicationSql);
	            // The method takes expression first, but the SQL wants the application first, so
	            // the binding order is swapped here.
	            pstmt.setString(1, application);
	            // The expression is a LIKE pattern; for example, "j%" with application "X" returns
	            // users of X whose names start with j, in name order.
	            pstmt.setString(2, expression);
	            rs = pstmt.executeQuery();
	            
	            while (rs.next()) {
	            	User user = new User();
	                user.setUserId(rs.getInt("USER_ID"));
	                user.setUserName(rs.getString("USER_NAME"));
	                user.setDescription(rs.getString("DESCRIPTION"));
	                user.setEnabled(DBUtil.ynToBoolean(rs.getString("IS_ACTIVE")));
	                user.setFirstName(rs.getString("FIRST_NAME"));
	                user.setMiddleName(rs.getString("MIDDLE_NAME"));
	                user.setLastName(rs.getString("LAST_NAME"));
	                user.setTitle(rs.getString("TITLE"));
	                user.setCompanyName(rs.getString("COMPANY_NAME"));
	                user.setEmailAddress(rs.getString("EMAIL_ADDRESS"));
	                user.setUserTypeCode(rs.getString("USER_TYPE_CODE"));
	                user.setAccountLocked(DBUtil.ynToBoolean(rs.getString("IS_ACCOUNT_LOCKED")));
	                user.setLocationCode(rs.getString("LOCATION_CODE"));
	                user.setCreateUser(rs.getString("CREATE_USER"));
	                user.setCreateDate(rs.getTimestamp("CREATE_DATE"));
	                results.add(user);
	            }
	        
	        } catch (SQLException exception) {
                logger.error("SqlException", exception);
                throw exception;
            }
	        catch (Exception exception) {
                logger.error("exception", exception);
                throw exception;
            }
	        finally {
	            close(rs);
	            close(pstmt);
	        }
	        return results;
	    }

}
