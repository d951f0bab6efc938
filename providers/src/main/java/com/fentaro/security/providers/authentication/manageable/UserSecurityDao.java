/*
 * Reads and writes user accounts over the connection inherited from BaseDAO. Security rows live in
 * CAS_SEC_USER_MT and profile rows in CAS_USER_PROFILE_MT, along with per-user properties and
 * group links, while user lookups read the CAS_SEC_USER_PROFILE_MV view. Each method prepares its
 * statement, binds parameters, runs it and closes its result set and statement in finally, logging
 * and rethrowing any failure. No method here commits or rolls back. To create an account, call
 * insertUser before addUserToProfile, because the profile row finds its sec_user_id by user name.
 * Each of these inserts returns the new key, read from its sequence's currval on the same
 * connection. Most statements match rows by user name; updateUser matches by user id.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.authentication.dao.BaseDAO;
import com.fentaro.security.providers.authentication.dao.DBUtil;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * Data Access Object for interacting with Cas Database.
 */
public class UserSecurityDao extends BaseDAO {
	/**
	 * Shared by getUser and getUserProfile, which both read columns by name, so reordering this
	 * select list does not change their results.
	 */
	private static final String selectUser =
		" SELECT " +
        "  USER_ID, " +
        "  USER_NAME, " +
        "  PASSWORD," +
        "SECURITY_QUESTION, " +
        "  SECURITY_ANSWER, " +
        "  IS_ACTIVE, " +
        "  DESCRIPTION," +
        "CREATE_DATE, " +
        "  CREATE_USER, " +
        "  USER_PROFILE_ID, " +
        "  LAST_NAME, " +
        "  FIRST_NAME," +
        "MIDDLE_NAME, " +
        "  TITLE," +
        "EMAIL_ADDRESS, " +
        "  COMPANY_NAME, " +
        "USER_PROFILE_STATE_CODE," +
        "USER_PROFILE_STATE_CODE_UPD_DT " +
        " FROM CAS_SEC_USER_PROFILE_MV " +
        " WHERE USER_NAME " +
        " = ? ";
	
/**
 * Same column list as selectUser but keyed on EMAIL_ADDRESS; if more than one row has the address,
 * getUserByEmail keeps whichever row the driver returns first.
 */
private static final String selectUserByEmail =
		" SELECT " +
        "  USER_ID, " +
        "  USER_NAME, " +
        "  PASSWORD," +
        "SECURITY_QUESTION, " +
        "  SECURITY_ANSWER, " +
        "  IS_ACTIVE, " +
        "  DESCRIPTION," +
        "CREATE_DATE, " +
        "  CREATE_USER, " +
        "  USER_PROFILE_ID, " +
        "  LAST_NAME, " +
        "  FIRST_NAME," +
        "MIDDLE_NAME, " +
        "  TITLE," +
        "EMAIL_ADDRESS, " +
        "  COMPANY_NAME, " +
        "USER_PROFILE_STATE_CODE," +
        "USER_PROFILE_STATE_CODE_UPD_DT " +
        " FROM CAS_SEC_USER_PROFILE_MV " +
        " WHERE EMAIL_ADDRESS " +
        " = ? ";	

	private static final String select =
		"select user_id, user_name, password, " +
        "security_question, security_answer, description, " +
        "is_active " +
        "from CAS_SEC_USER_PROFILE_MV " +
        "where user_name = ?";

	/**
	 * The key comes from cas_sec_user_mt_seq.nextval and create_date from sysdate, so only six
	 * values are bound; insertUser then reads the key back through userIdSelect.
	 */
	private static final String insert =
		"insert into CAS_SEC_USER_MT " +
        "(user_id, user_name, password, " +
        " security_question, security_answer, description, create_user, create_date) values (cas_sec_user_mt_seq.nextval,?,?,?,?,?,?,sysdate)";

	/**
	 * Ten placeholders: the user name is bound twice, once as the column value and once in the
	 * subquery that finds sec_user_id. If no security row has that name, the scalar subquery
	 * yields NULL for sec_user_id.
	 */
	private static final String insertUserProfile =
		"insert into cas_user_profile_mt " +
        "(user_profile_id, user_name, last_name, first_name, middle_name, title, email_address, is_active, create_user, create_date,last_update_user,last_update_date, sec_user_id) " +
        "values (cas_user_profile_mt_seq.nextval,?,?,?,?,?,?,?,?,sysdate,?,sysdate,(select user_id from CAS_SEC_USER_MT where user_name = ?))";

	/**
	 * In Oracle, currval returns the value this session last drew with nextval, so it gives the
	 * right key only when read on the same connection right after the insert.
	 */
	private static final String userProfileIdSelect =
		"select cas_user_profile_mt_seq.currval from dual";

	private static final String update =
		"update CAS_SEC_USER_MT set security_question = ?, security_answer = ?, description = ?, last_update_user = ?, last_update_date = sysdate where user_id = ?";

    private static final String updatePassword =
		"update CAS_SEC_USER_MT set password = ?, LAST_UPDATE_DATE = sysdate where user_name = ?";
    private static final String updateSecurityQuestion =
		"update CAS_SEC_USER_MT set security_question = ?, last_update_date = sysdate where user_name = ?";
    private static final String updateSecurityAnswer =
		"update CAS_SEC_USER_MT set security_answer = ?, last_update_date = sysdate where user_name = ?";
    /**
     * is_active is written to the profile table, while the lookups read IS_ACTIVE from
     * CAS_SEC_USER_PROFILE_MV.
     */
    private static final String updateStatus =
		"update CAS_USER_PROFILE_MT set is_active = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";

    private static final String updateUserProfile =
		"update CAS_USER_PROFILE_MT set first_name = ?, middle_name = ?, last_name = ?, email_address = ?, last_update_user = ?, last_update_date = sysdate  where user_name = ?";

	private static final String updateDescription =
		"update CAS_SEC_USER_MT set description = ?, last_update_date = sysdate where user_name = ?";
    /**
     * Properties are keyed by the pair of user and PROPERTY_NAME, and each property statement
     * resolves the user by name through CAS_SEC_USER_MT.
     */
    private static final String insertProperty =
		"Insert into CAS_SEC_USER_PROPERTY_MT (USER_ID, PROPERTY_NAME, PROPERTY_VALUE, CREATE_DATE) Values ((select user_id from CAS_SEC_USER_MT where user_name = ?),?,?,sysdate)";

    private static final String updateProperty =
		"update CAS_SEC_USER_PROPERTY_MT set PROPERTY_VALUE = ? where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) and PROPERTY_NAME = ?";

    private static final String getProperty =
		"select PROPERTY_NAME from CAS_SEC_USER_PROPERTY_MT " +
        "where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) and PROPERTY_NAME = ?";

    private static final String deleteProperty =
		"delete from CAS_SEC_USER_PROPERTY_MT where user_id = (select user_id from CAS_SEC_USER_MT where user_name = ?) and PROPERTY_NAME = ?";

	/**
	 * Same session rule as userProfileIdSelect: valid only after the nextval in insert has run on
	 * this connection.
	 */
	private static final String userIdSelect =
		"select cas_sec_user_mt_seq.currval from dual";

	private static final String deleteUserFromSec =
		"delete from CAS_SEC_USER_MT where user_name = ?";

	private static final String deleteUserFromProfile =
		"delete from CAS_USER_PROFILE_MT where user_name = ?";

	private static final String deleteUserFromGroups =
		"delete from CAS_SEC_USER_GROUP_ML ug where ug.user_id in (select user_id from CAS_SEC_USER_MT u where u.user_name = ?) ";

	/**
	 * The bound value is used as a LIKE pattern exactly as given, so the caller supplies the
	 * wildcards; for example "jo%" matches "jo" and "john" but not "ajo".
	 */
	private static final String selectSearch =
		"select user_id, user_name, password, " +
        "security_question, security_answer, description, " +
        "is_active " +
        "from CAS_SEC_USER_PROFILE_MV " +
        "where user_name like ? " +
        "order by user_name";

	private static final Logger logger = Logger.getLogger(UserSecurityDao.class);

	/**
	 * Creates a new instance of UserSecurityDao with no connection.
	 */
	public UserSecurityDao() {
	}

	/**
	 * Creates a new instance of UserSecurityDao using the specified database
	 * connection.
	 *
	 * @param conn the database connection
	 */
	public UserSecurityDao(final Connection conn) {
		super(conn);
	}

	/**
	 * Returns null when no row has that name; otherwise builds a User from the first row, storing
	 * PASSWORD as passwordCrypt and converting IS_ACTIVE with DBUtil.ynToBoolean. Profile columns
	 * such as names and email are fetched but not set on the returned User.
	 */
	public User getUser(String userName) throws SQLException {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(selectUser);
			ps.setString(1, userName);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			User user = new User();
			user.setUserId(rs.getInt("USER_ID"));
			user.setUserName(rs.getString("USER_NAME"));
			user.setPasswordCrypt(rs.getString("PASSWORD"));
			user.setSecurityQuestion(rs.getString("SECURITY_QUESTION"));
			user.setSecurityAnswer(rs.getString("SECURITY_ANSWER"));
			user.setDescription(rs.getString("DESCRIPTION"));
			user.setEnabled(DBUtil.ynToBoolean(rs.getString("IS_ACTIVE")));
			return user;
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Could not get user.", e);
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
	}

    /**
     * Same mapping as getUser, keyed on email; returns null when no row matches.
     */
    public User getUserByEmail(String email) throws SQLException, Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = conn.prepareStatement(selectUserByEmail);
			ps.setString(1, email);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return null;
			}
			User user = new User();
			user.setUserId(rs.getInt("USER_ID"));
            user.setUserName(rs.getString("USER_NAME"));
			user.setPasswordCrypt(rs.getString("PASSWORD"));
			user.setSecurityQuestion(rs.getString("SECURITY_QUESTION"));
			user.setSecurityAnswer(rs.getString("SECURITY_ANSWER"));
			user.setDescription(rs.getString("DESCRIPTION"));
			user.setEnabled(DBUtil.ynToBoolean(rs.getString("IS_ACTIVE")));
			return user;
		}catch (SQLException e) {
			logger.error("Could not get user by email.", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not get user by email.", e);
			throw e;
		} finally {
			close(rs);
			close(ps);
		}

    }

	/**
	 * Inserts the security row and returns its new USER_ID. The insert and the key read must run
	 * on this one connection because the key comes from the sequence's session-scoped currval.
	 */
	public int insertUser(User user) throws SQLException,Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
        // Only an initializer: the try block either assigns the key or throws, so a normal return
        // always carries the id read from the sequence.
        int userId = -1;
		try {
			ps = conn.prepareStatement(insert);
			ps.setString(1, user.getUserName());
			ps.setString(2, user.getPasswordCrypt());
			ps.setString(3, user.getSecurityQuestion());
			ps.setString(4, user.getSecurityAnswer());
			ps.setString(5, user.getDescription());
			ps.setString(6, user.getCreateUser());
			ps.executeUpdate();
			// Closed here because ps is reassigned next, and finally closes only the statement ps
			// holds last.
			ps.close();

            ps = conn.prepareStatement(userIdSelect);
			rs = ps.executeQuery();
			// A missing row is turned into an SQLException, so the caller never receives a
			// placeholder id.
			if (!rs.next()) {
				logger.error("Could not get User id from sequence");
                throw new SQLException("Could not get User id from sequence");

			} else {
			userId=rs.getInt(1);

            }
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception", e);
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
		return userId;
	}

	/**
	 * Matches on user id, not name, and writes getCreateUser into last_update_user. A failure is
	 * logged and rethrown.
	 */
	public void updateUser(User user) throws SQLException {
		PreparedStatement ps = null;
		try {

			ps = conn.prepareStatement(update);
			ps.setString(1, user.getSecurityQuestion());
			ps.setString(2, user.getSecurityAnswer());
			ps.setString(3, user.getDescription());
            ps.setString(4, user.getCreateUser());
            ps.setInt(5, user.getUserId());

			ps.executeUpdate();
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not updateUser.", e);
			throw e;
		} finally {
			close(ps);
		}
	}

    /**
     * Like the other single-column updates below, this matches on user name, returns nothing and
     * rethrows failures. An unknown name changes zero rows without any error.
     */
    public void updatePassword(String userName, String password) throws SQLException {
        PreparedStatement ps = null;
        try {
			ps = conn.prepareStatement(updatePassword);
			ps.setString(1, password);
			ps.setString(2, userName);
			ps.executeUpdate();
        } catch (Exception e) {
			logger.error("Could not updatePassword.", e);
			throw e;
		} finally {
			close(ps);
		}
    }
    public void updateSecurityQuestion(String userName, String securityQuestion) throws SQLException {
        PreparedStatement ps = null;
        try {
			ps = conn.prepareStatement(updateSecurityQuestion);
			ps.setString(1, securityQuestion);
			ps.setString(2, userName);
			ps.executeUpdate();
        } catch (Exception e) {
			logger.error("Could not updateSecurityQuestion.", e);
			throw e;
		} finally {
			close(ps);
		}
    }
    public void updateSecurityAnswer(String userName, String securityAnswer) throws SQLException {
        PreparedStatement ps = null;
        try {
			ps = conn.prepareStatement(updateSecurityAnswer);
			ps.setString(1, securityAnswer);
			ps.setString(2, userName);
			ps.executeUpdate();
        } catch (Exception e) {
			logger.error("Could not updateSecurityAnswer.", e);
			throw e;
		} finally {
			close(ps);
		}
    }
    public void updateDescription(String userName, String description) throws SQLException {
        PreparedStatement ps = null;
        try {
			ps = conn.prepareStatement(updateDescription);
			ps.setString(1, description);
			ps.setString(2, userName);
			ps.executeUpdate();
        } catch (Exception e) {
			logger.error("Could not updateEmail.", e);
			throw e;
		} finally {
			close(ps);
		}
    }


    /**
     * Stores status through DBUtil.booleanToYN and records updateUser as last_update_user.
     */
    public void updateStatus(String userName, Boolean status, String updateUser) throws SQLException {
        PreparedStatement ps = null;
        try {
			ps = conn.prepareStatement(updateStatus);
			ps.setString(1, DBUtil.booleanToYN(status));
            ps.setString(2, updateUser);
            ps.setString(3, userName);
			ps.executeUpdate();
        }catch (SQLException e) {
            logger.error("Could not updateStatus.", e);
            // The caught exception is only logged; the caller gets a new SQLException with a fixed
            // message and no cause attached.
            throw new SQLException("Could not updateStatus");
        }finally {
			close(ps);
		}
    }

	/**
	 * Returns the Users whose names match the pattern, sorted by user_name; the list is empty,
	 * never null, when nothing matches or the search string matches no row.
	 */
	public List getUserList(String search, int max) throws SQLException, Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		List arrayList = new ArrayList();
		try {
			ps = conn.prepareStatement(selectSearch);
			ps.setString(1, search);
			// A max of 0 or less leaves the row count uncapped; with max 10 and 25 matches, the
			// first 10 in user_name order come back.
			if (max > 0) {
				ps.setMaxRows(max);
			}
			rs = ps.executeQuery();
			while (rs.next()) {
				User user = new User();
				// Columns are read by position: 1 user_id through 7 is_active, in selectSearch's
				// order, so changing that select list requires changing these indexes.
				user.setUserId(rs.getInt(1));
				user.setUserName(rs.getString(2));
				user.setPasswordCrypt(rs.getString(3));
				user.setSecurityQuestion(rs.getString(4));
				user.setSecurityAnswer(rs.getString(5));
				user.setDescription(rs.getString(6));
				user.setEnabled(DBUtil.ynToBoolean(rs.getString(7)));
				arrayList.add(user);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Could not get Group list for " + search, e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not get Group list for " + search, e);
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
		return arrayList;
	}

    /**
     * Returns the property name, not its value, because PROPERTY_NAME is the only column selected.
     * A null return means the row is missing, so callers can use it only as an existence test; a
     * failed lookup is rethrown.
     */
    public String getProperty(String userName,String property) throws SQLException {
        PreparedStatement ps = null;
		ResultSet rs = null;
		String output = null;
        try {
			ps = conn.prepareStatement(getProperty);
            ps.setString(1, userName);
            ps.setString(2, property);
            rs = ps.executeQuery();
			if (rs.next()) {
				output = rs.getString(1);
            }
        } catch (Exception e) {
			logger.error("Could not get User.", e);
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
		return output;
    }


    /**
     * Inserts the property when getProperty finds no row and otherwise overwrites its value. The
     * lookup opens and closes its own statement, so ps holds only the chosen write.
     */
    public void setProperty(String userName, String property, String value ) throws SQLException {
        PreparedStatement ps = null;
        try{
            // Check-then-write, not atomic: two callers running at once can both take the insert
            // branch.
            if (getProperty(userName,property) == null) {
                ps = conn.prepareStatement(insertProperty);
                ps.setString(1, userName);
                ps.setString(2, property);
                ps.setString(3, value);
                ps.executeUpdate();
            }else {
                ps = conn.prepareStatement(updateProperty);
                ps.setString(1, value);
                ps.setString(2, userName);
                ps.setString(3, property);
                ps.executeUpdate();
            }
        }catch(Exception e){
			logger.error("Could not updateProperty " + property, e);
			throw e;
        }finally{
            close(ps);
        }

    }


    /**
	 * Delete the user with the specified name.
	 *
	 * @param userName The user name
	 * @exception SQLException
	 */
	public void deleteUserFromSecurity(String userName) throws SQLException,Exception{
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(deleteUserFromSec);
            ps.setString(1, userName);
            ps.executeUpdate();
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Could not delete user.", e);
			throw e;
        } catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not delete user.", e);
			throw e;
		} finally {
			close(ps);
		}
    }

    /**
     * Inserts the profile row for a user whose security row already exists and returns the new
     * user_profile_id. Null name, title and email fields are bound as SQL NULL of type VARCHAR,
     * and both create_user and last_update_user come from getCreateUser.
     */
    public int addUserToProfile(User user) throws SQLException, Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
        int userProfileId = -1;
		try {
			ps = conn.prepareStatement(insertUserProfile);
			ps.setString(1, user.getUserName());
            String lastName = user.getLastName();
            if (lastName == null) {
				ps.setNull(2, Types.VARCHAR);
			} else {
                ps.setString(2, lastName);
            }
            String firstName = user.getFirstName();
            if (firstName == null) {
                ps.setNull(3, Types.VARCHAR);
            } else {
                ps.setString(3, firstName);
            }
            String middleName = user.getMiddleName();
            if (middleName == null) {
                ps.setNull(4, Types.VARCHAR);
            } else {
                ps.setString(4, middleName);
            }
            String title = user.getTitle();
            if (title == null) {
                ps.setNull(5, Types.VARCHAR);
            } else {
                ps.setString(5, title);
            }
            String email = user.getEmailAddress();
            if (email == null) {
                ps.setNull(6, Types.VARCHAR);
            } else {
			ps.setString(6, email);
            }
			ps.setString(7, DBUtil.booleanToYN(user.isEnabled()));
            ps.setString(8, user.getCreateUser());
            ps.setString(9, user.getCreateUser());
            // Bound a second time for the subquery that finds sec_user_id by user name.
            ps.setString(10, user.getUserName());

			ps.executeUpdate();
			// Closed before ps is reassigned, for the same reason as in insertUser.
			ps.close();

			ps = conn.prepareStatement(userProfileIdSelect);
			rs = ps.executeQuery();
			// An empty result becomes an SQLException, so -1 never reaches a caller.
			if (!rs.next()) {
				logger.error("Could not get user profile id from sequence");
                throw new SQLException("Could not get user profile id from sequence");
			} else {
			userProfileId=rs.getInt(1);

            }
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			logger.error("Exception", e);
			throw e;
		} finally {
			close(rs);
			close(ps);
		}
		return userProfileId;
	}

    /**
     * Deletes the profile row by user name; if no row matches, the call still succeeds.
     */
    public void deleteUserFromProfile(String userName) throws SQLException,Exception {
		PreparedStatement ps = null;
		try {
			ps = conn.prepareStatement(deleteUserFromProfile);
			ps.setString(1, userName);
			ps.executeUpdate();
		} catch (SQLException e) {
			logger.error("Could not delete user profile for user " + userName, e);
            throw e;
        } catch (Exception e) {
			logger.error("Could not delete user profile for user " + userName, e);
            throw e;
		} finally {
			close(ps);
		}
    }

    /**
     * Group links are reached through the user_id of the security row with this name. Once that
     * row is gone, the statement matches nothing and still succeeds.
     */
    public void deleteUserFromGroups(String userName) throws SQLException{
        PreparedStatement ps =null;
        try{
            ps = conn.prepareStatement(deleteUserFromGroups);
            ps.setString(1, userName);
            ps.executeUpdate();
        }catch(SQLException e){
            e.printStackTrace();
    		logger.error("Could not delete user groups for user" + userName, e);
            throw e;
        }finally{
            close(ps);
        }
    }

    /**
     * Every call writes all four name and email columns, so a caller changing one of them must
     * pass the current values of the others; title and company are left unchanged.
     */
    public void updateUserProfile(String userName, String firstName, String middleName, String lastName, String email, String updateUser) throws SQLException, Exception {
        PreparedStatement ps = null;
        try {
            ps = conn.prepareStatement(updateUserProfile);
            ps.setString(1, firstName);
            ps.setString(2, middleName);
            ps.setString(3, lastName);
            ps.setString(4, email);
            ps.setString(5, updateUser);
            ps.setString(6, userName);
            ps.executeUpdate();
        } catch (SQLException e) {
            logger.error("Could not update user profile for user " + userName, e);
            throw e;
        } catch (Exception e) {
            logger.error("Could not update user profile for user " + userName, e);
            throw e;
        } finally {
            close(ps);
        }

    }

    /**
     * Returns a 13-slot array: 0 user id as text, 1 user name, 2 password, 3 question, 4 answer, 5
     * description, 6 the raw IS_ACTIVE string, 7 to 9 first, middle and last name, 10 title, 11
     * email and 12 company. When no row matches, the array is still returned with every slot null.
     */
    public String[] getUserProfile(String userName) throws SQLException, Exception{
		PreparedStatement ps = null;
		ResultSet rs = null;
        String[] profile = new String[13];
        try {
			ps = conn.prepareStatement(selectUser);
			ps.setString(1, userName);
			rs = ps.executeQuery();
            if (rs.next()) {
                // getInt yields 0 for an SQL NULL, in which case this slot would hold "0".
                profile[0] = String.valueOf(rs.getInt("USER_ID"));
                profile[1] = rs.getString("USER_NAME");
                profile[2] = rs.getString("PASSWORD");
                profile[3] = rs.getString("SECURITY_QUESTION");
                profile[4] = rs.getString("SECURITY_ANSWER");
                profile[5] = rs.getString("DESCRIPTION");
                profile[6] = rs.getString("IS_ACTIVE");
                profile[7] = rs.getString("FIRST_NAME");
                profile[8] = rs.getString("MIDDLE_NAME");
                profile[9] = rs.getString("LAST_NAME");
                profile[10] = rs.getString("TITLE");
                profile[11] = rs.getString("EMAIL_ADDRESS");
                profile[12] = rs.getString("COMPANY_NAME");
            }
		} catch (SQLException e) {
			e.printStackTrace();
			logger.error("Could not get user.", e);
            throw e;
        }catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not get user.", e);
            throw e;
        }finally {
			close(rs);
            close(ps);
		}
        return profile;
    }

	/**
	 * Order matters: group rows are located through the security row, so they go first and the
	 * security row goes last. Errors are logged and rethrown; there is no transaction handling
	 * here, and a failure can leave some rows deleted.
	 */
	public void deleteUser(String userName) throws SQLException,Exception {
		try {
			deleteUserFromGroups(userName);
            deleteUserFromProfile(userName);
            deleteUserFromSecurity(userName);
        } catch (SQLException e) {
			e.printStackTrace();
			logger.error("Could not delete user.", e);
			throw e;
        } catch (Exception e) {
			e.printStackTrace();
			logger.error("Could not delete user.", e);
			throw e;
		}
    }
}
