/*
 * Reads and writes application records in CAS_SEC_APPLICATION_MT and the group, user-group and
 * validator rows tied to them, all through the inherited connection conn. That connection must be
 * set by the constructor or setConnection before any call. Each method prepares one statement,
 * binds its parameters and runs it, then closes the result set and statement in a finally block;
 * any failure is logged and rethrown. Lookups and deletes key on application_name, not the numeric
 * id, and deleteApplication chains the delete methods so dependent rows go before the rows their
 * subqueries read.
 */
package com.fentaro.security.providers.authentication.dao;

import com.fentaro.security.providers.authentication.manageable.Application;
import com.fentaro.security.providers.authentication.manageable.Group;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

public class ApplicationSecurityDao extends BaseDAO {
	private final static String insertApp = "insert into CAS_SEC_APPLICATION_MT (application_name, description, create_user) values (?,?,?)";

	private final static String selectApp = "select application_id,application_name,description,create_user,create_date from CAS_SEC_APPLICATION_MT where application_name = ?";

	/**
	 * The super-admin list filters by name pattern only, with no membership check, and order by 2
	 * sorts by application_name.
	 */
	private final static String appListselectForSuperAdmin = "select a.application_id,a.application_name from cas_sec_application_mt a where a.application_name like ? order by 2 ";

	/**
	 * The non-admin list joins through groups and active user-group links, so only applications
	 * where the user has at least one active membership appear. distinct collapses an application
	 * reached through several groups, and the row with application_id 1 is left out.
	 */
	private final static String appListselectForUser = "select  distinct a.application_id,a.application_name from cas_sec_application_mt a inner join cas_sec_group_mt b on a.application_id = b.application_id inner join cas_sec_user_group_ml c on c.group_id = b.group_id inner join cas_sec_user_mt d on d.user_id = c.user_id where b.application_id is not null and a.application_id != 1 and c.is_active = 'Y' and d.user_name = ? and a.application_name like ? order by 2 ";

	/**
	 * Returns only the user's active groups in the one named application, sorted by group_name;
	 * unlike the user list above, it has no exclusion of application_id 1.
	 */
	private final static String groupSelectForUsrForApp = "select  distinct b.group_id,b.group_name from cas_sec_application_mt a inner join cas_sec_group_mt b on a.application_id = b.application_id inner join cas_sec_user_group_ml c on c.group_id = b.group_id inner join cas_sec_user_mt d on d.user_id = c.user_id where b.application_id is not null  and c.is_active = 'Y' and d.user_name = ? and a.application_name = ? order by 2 ";

	private final static String updateAppDesc = "update CAS_SEC_APPLICATION_MT set description=? where application_name = ?";

	/**
	 * Finds the groups through CAS_SEC_GROUP_MT and the application through its name, so this
	 * delete must run while both of those rows still exist.
	 */
	private final static String deleteValidatorsSql = "delete from CAS_SEC_GROUP_VALIDATOR_ML where group_id in (select group_id from CAS_SEC_GROUP_MT  where application_id =(select application_id from CAS_SEC_APPLICATION_MT where application_name = ?))";

	/**
	 * Resolves groups the same way as the validator delete, so it also has to run before the
	 * groups are removed.
	 */
	private final static String deleteUsrRolesSql = "delete from CAS_SEC_USER_GROUP_ML where group_id in (select group_id from CAS_SEC_GROUP_MT  where application_id =(select application_id from CAS_SEC_APPLICATION_MT where application_name = ?))";

	private final static String deleteGroupsSql = "delete from CAS_SEC_GROUP_MT where application_id in (select application_id from CAS_SEC_APPLICATION_MT where application_name = ?)";

	private final static String deleteApplicationSql = "delete from CAS_SEC_APPLICATION_MT where application_name = ?";

	private static final Logger			logger								    	= Logger.getLogger (ApplicationSecurityDao.class);

	/**
	 * Leaves conn unset; setConnection must be called before any query method.
	 */
	public ApplicationSecurityDao () {
	}

	public ApplicationSecurityDao (Connection conn) {
		super (conn);

	}

	/**
	 * True only when getApplication finds a row and its stored name equals appName under Java's
	 * case-sensitive equals. A row the database matched under another case or collation still
	 * gives false, and no row gives false.
	 */
	public boolean appicationExist (String appName) throws SQLException, Exception {
		Application application = getApplication(appName);

		if (null != application && null != application.getName()) {
			return application.getName().equals(appName);
		}
		return false;
	}

	/**
	 * Maps the first row matching appName to an Application, reading columns by name; returns null
	 * when no row matches.
	 */
	public Application getApplication (String appName) throws SQLException, Exception {
		PreparedStatement pstmt = null;
		ResultSet rs   = null;
		Application application = null;

		try {

            pstmt = conn.prepareStatement (selectApp);

            pstmt.setString (1, appName);

            rs  = pstmt.executeQuery ();

            if (rs!=null && rs.next ()) {
                 application = new Application();

                 application.setId(rs.getInt("APPLICATION_ID"));
                 application.setName(rs.getString("APPLICATION_NAME"));
                 application.setDescription(rs.getString("DESCRIPTION"));
                 application.setRequestedBy(rs.getString("CREATE_USER"));
                 application.setCreateDate(rs.getDate("CREATE_DATE"));
            }

        } catch (SQLException sqlException) {
            logger.error("Exception",sqlException);
            throw sqlException;

        } catch (Exception exception) {
            logger.error("Exception",exception);
            throw exception;

        } finally {
            close(rs);
            close(pstmt);
        }
        return application;
    }

	/**
	 * Binds name, description and requester only; create_date is not in the insert column list.
	 */
	public void insertApplication (Application application) throws SQLException, Exception {
		PreparedStatement pstmt = null;

		try {

            pstmt = conn.prepareStatement(insertApp);

            pstmt.setString(1, application.getName());
            pstmt.setString(2, application.getDescription());
            pstmt.setString(3, application.getRequestedBy());

            pstmt.executeUpdate();

        } catch (SQLException sqlException) {
            logger.error("Exception",sqlException);
            throw sqlException;

        } catch (Exception exception) {
            logger.error("Exception",exception);
            throw exception;

        } finally {
            close(pstmt);
        }

    }

	/**
	 * Returns only id and name. expression goes straight into LIKE, so the caller supplies the
	 * wildcards; for example, "Pay%" matches names starting with Pay. userName is bound only when
	 * isSuperAdmin is false.
	 */
	public List<Application> getApplicationListForUser(String userName, String expression, int max, boolean isSuperAdmin) throws SQLException, Exception {
		PreparedStatement           		pstmt           = null;
        ResultSet                   		rs              = null;
        List<Application>                	results         = new ArrayList<Application>();
        Application                     	app             = null;


        try {

            if(isSuperAdmin){
                pstmt = conn.prepareStatement(appListselectForSuperAdmin);
                pstmt.setString(1, expression);
            }else{
                pstmt = conn.prepareStatement(appListselectForUser);
                pstmt.setString(1, userName);
                pstmt.setString(2, expression);
            }

            // A max of 0 or less leaves the row count unlimited; max 10 returns at most the first
            // 10 names in sorted order.
            if (max > 0) {
                pstmt.setMaxRows(max);
        	}

            rs  = pstmt.executeQuery();

            // Only id and name are set; the other Application fields keep whatever the no-arg
            // constructor gives them.
            while (rs.next()) {
                app = new Application();
                app.setId(rs.getInt(1));
                app.setName(rs.getString(2));
                results.add(app);
            }

        }  catch (SQLException sqlException) {
            logger.error("Could not get application list for user and expression" + userName + ","+ expression, sqlException);
            throw sqlException;

        } catch (Exception exception) {
            logger.error("Could not get application list for user and expression " + userName + ","+ expression, exception);
            throw exception;

        } finally {
            close(rs);
            close(pstmt);
        }

        return results;
	}

	/**
	 * Returns an empty list when the user has no active group in the application or the name
	 * matches no application.
	 */
	public List<Group> getUserRolesForApplication(String userName, String appName) throws SQLException, Exception {
		PreparedStatement           		pstmt           = null;
        ResultSet                   		rs              = null;
        List<Group>                			results         = new ArrayList<Group>();
        Group                   			group           = null;

        try {

            pstmt = conn.prepareStatement(groupSelectForUsrForApp);
            pstmt.setString(1, userName);
            pstmt.setString(2, appName);

            rs  = pstmt.executeQuery();

            while (rs.next()) {
            	group = new Group();
            	group.setGroupId(rs.getInt(1));
            	group.setName(rs.getString(2));
                results.add(group);
            }

        } catch (SQLException sqlException) {
            logger.error("Could not get user roles for application" + userName + ","+appName, sqlException);
            throw sqlException;

        } catch (Exception exception) {
            logger.error("Could not get user roles for application " + userName + ","+ appName, exception);
            throw exception;

        } finally {
            close(rs);
            close(pstmt);
        }

       return results;
	}

	/**
	 * An unknown appName updates no row and raises no error.
	 */
	public void updateDescription (String appName, String description) throws SQLException, Exception {
		PreparedStatement pstmt = null;
		try {
            pstmt = conn.prepareStatement(updateAppDesc);
            pstmt.setString(1, description);
            pstmt.setString(2, appName);
            pstmt.executeUpdate();
        } catch (SQLException sqlException) {
            logger.error("Exception",sqlException);
            throw sqlException;
        } catch (Exception exception) {
            logger.error("Exception",exception);
            throw exception;
        } finally {
            close(pstmt);
        }
	}

	public void deleteValidatorsForApplication (String appName) throws SQLException, Exception {
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(deleteValidatorsSql);
			pstmt.setString(1, appName);
			pstmt.executeUpdate();
		} catch (SQLException sqlException) {
			logger.error("Exception",sqlException);
			throw sqlException;
		} catch (Exception exception) {
			logger.error("Exception",exception);
			throw exception;
		} finally {
			close(pstmt);
		}
	}

	public void deletUserRolesForApplication (String appName) throws SQLException, Exception {
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(deleteUsrRolesSql);
			pstmt.setString(1, appName);
			pstmt.executeUpdate();
		} catch (SQLException sqlException) {
			logger.error("Exception",sqlException);
			throw sqlException;
		} catch (Exception exception) {
			logger.error("Exception",exception);
			throw exception;
		} finally {
			close(pstmt);
		}
	}

	public void deleteGroupsForApplication (String appName) throws SQLException, Exception {
		PreparedStatement pstmt = null;

		try {
			pstmt = conn.prepareStatement(deleteGroupsSql);
			pstmt.setString(1, appName);
			pstmt.executeUpdate();
		} catch (SQLException sqlException) {
			logger.error("Exception",sqlException);
			throw sqlException;
		} catch (Exception exception) {
			logger.error("Exception",exception);
			throw exception;
		} finally {
			close(pstmt);
		}
	}

	/**
	 * Reachable only through deleteApplication, which calls it last.
	 */
	private void deleteApplicationFromSecurity (String appName) throws SQLException, Exception {
		PreparedStatement pstmt1 = null;

		try {
			pstmt1 = conn.prepareStatement(deleteApplicationSql);
			pstmt1.setString(1, appName);
			pstmt1.executeUpdate();
		} catch (SQLException sqlException) {
			logger.error("Exception",sqlException);
			throw sqlException;
		} catch (Exception exception) {
			logger.error("Exception",exception);
			throw exception;
		} finally {
			close(pstmt1);
		}
	}

	/**
	 * The order is required: validators and user-group links are found through the application's
	 * groups, and the groups through the application row. Deleting groups or the application first
	 * would leave those rows unmatched. No commit or rollback happens here, so whether the four
	 * deletes land together depends on the connection's auto-commit setting. A failing step stops
	 * the later ones and is logged once in that step and again here.
	 */
	public void deleteApplication (String appName) throws SQLException, Exception {
		try {
			deleteValidatorsForApplication(appName);
			deletUserRolesForApplication(appName);
			deleteGroupsForApplication(appName);
			deleteApplicationFromSecurity(appName);
		} catch (SQLException sqlException) {
			logger.error("Exception",sqlException);
			throw sqlException;
		} catch (Exception exception) {
			logger.error("Exception",exception);
			throw exception;
		}
	}

}
