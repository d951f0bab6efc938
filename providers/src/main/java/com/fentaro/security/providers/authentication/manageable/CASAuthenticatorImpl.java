/*
 * Implements the WebLogic management side of a database-backed authenticator for users, groups,
 * applications, permissions, validators and passwords. Each public operation takes a pooled JDBC
 * connection, calls a DAO, commits and hands the connection back in a finally block. Listing
 * operations wrap their rows in a list object, register it with the shared ListManager and return
 * a cursor string; haveCurrent, getCurrentName, advance and close then walk that cursor. Many
 * operations report to the WebLogic auditor through two audit helpers, which write nothing until
 * init has found an auditor. Several mutating operations also write an audit-trail row through
 * logTXToDatabase, after their own connection is returned, so that row uses a separate connection
 * and commit.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.authentication.AuthenticationException;
import com.fentaro.security.providers.authentication.PasswordValidator;
import com.fentaro.security.providers.authentication.dao.AccessDAO;
import com.fentaro.security.providers.authentication.dao.ApplicationSecurityDao;
import com.fentaro.security.providers.authentication.dao.AuditTrailDao;
import com.fentaro.security.providers.authentication.dao.GroupSecurityDao;
import com.fentaro.security.providers.authentication.dao.PermissionSecurityDao;
import com.fentaro.security.providers.authentication.dao.UserSecurityDao;
import com.fentaro.security.providers.authentication.dao.ValidatorDAO;
import com.fentaro.security.providers.util.Base64Permission;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import javax.management.MBeanException;
import javax.management.modelmbean.RequiredModelMBean;
import javax.transaction.Status;
import javax.transaction.Transaction;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;

import weblogic.management.security.authentication.AuthenticatorImpl;
import weblogic.management.utils.AlreadyExistsException;
import weblogic.management.utils.InvalidCursorException;
import weblogic.management.utils.InvalidParameterException;
import weblogic.management.utils.NotFoundException;
import weblogic.security.Security;
import weblogic.security.SubjectUtils;
import weblogic.security.spi.AuditorService;
import weblogic.security.spi.SecurityServices;
import weblogic.transaction.TransactionHelper;

/**
 * Key functions to maintain users, groups, group memberships, applications and user password for the CAS security system
 */

public class CASAuthenticatorImpl extends AuthenticatorImpl implements Serializable {

    /**
     * Fixed serial version for Serializable; changing it makes instances serialized under the old
     * value fail to deserialize.
     */
    static final long serialVersionUID = 1;
 
    
    /**
     * Maps cursor strings to registered list objects. Every listing method registers its list
     * here, and the cursor methods find the list again by the string they are given.
     */
    private ListManager listManager = new ListManager();
    /**
     * Rows from the most recent listUsers call. getUserDescription uses them as a lookup cache.
     * close sets the field to null whichever cursor is being closed, so the cache also disappears
     * when a group or application cursor is closed.
     */
    private List userList;
    /**
     * Display names of the realm and of this provider, copied into every audit event; init sets
     * both on each call that runs it.
     */
    private String realm;
    private String provider;
    /**
     * Set by init from the cached SecurityServices. It is null until init has run, or when no
     * service is found; in both cases the two audit helpers skip writing, and the null messages
     * built by the callers are simply ignored.
     */
    private AuditorService auditor;
    /**
     * Answers getPosition. createPermission and removePermission replace it with a new instance
     * after a successful insert or delete, so getPosition never works from the instance built
     * before the change.
     */
    private Permission permission = new Permission();

	/**
	 * Property names that getUserProperty and setUserProperty route to the user record's security
	 * question and answer instead of the generic property calls on the DAO.
	 */
	public static final String SECURITY_QUESTION_PROPERTY = "SECURITY_QUESTION_PROPERTY";
	public static final String SECURITY_ANSWER_PROPERTY = "SECURITY_ANSWER_PROPERTY";
	public static final String EMAIL_PROPERTY = "EMAIL_PROPERTY";

    
    /**
     * Classpath resource name that the static block hands to log4j as its configuration.
     */
    private final static String LOG = "caslog.properties";

    private static final Logger logger = Logger
    .getLogger(CASAuthenticatorImpl.class);
    
    static {
        // getResource returns null when the file is not on the class loader's path. Any exception
        // thrown while configuring is swallowed, so the class still loads and logs with whatever
        // log4j setup is already in place.
        try {
            PropertyConfigurator.configure(
                CASAuthenticatorImpl.class.getClassLoader().getResource(LOG));
            Logger.getLogger(CASAuthenticatorImpl.class).info(
                "LOG4J loaded from " + LOG);
        }
        catch (Exception e) {
        }//: try/catch
    }//: static


    /**
     * The model MBean goes to AuthenticatorImpl; init later reaches it again through getProxy and
     * casts it to CASAuthenticatorMBean.
     */
    public CASAuthenticatorImpl(RequiredModelMBean bean) throws MBeanException {
        super(bean);
    }

    /*
     * private method that initializes the Authenticator. This must be done in
     * Lazy method
     */

    private synchronized void init() throws MBeanException {

        // init recomputes realm, provider and auditor each time it is called rather than once. It
        // is synchronized, so two callers can't interleave the three assignments. The cast
        // requires that this implementation is only wired to a CASAuthenticatorMBean proxy.
        CASAuthenticatorMBean mbean = (CASAuthenticatorMBean) this.getProxy();
        realm = mbean.getRealm().wls_getDisplayName();
        provider = mbean.wls_getDisplayName();
        // When SecurityServiceCache has no service for this MBean, auditor becomes null and every
        // later audit call is a no-op until a call of init finds one.
        SecurityServices ss = SecurityServiceCache.getService(mbean);
        auditor = ss != null ? ss.getAuditorService() : null;

    }


    /**
     * Looks up the list registered under cursor and asks whether it has a current element.
     * InvalidCursorException is audited and rethrown. IllegalArgumentException and an
     * MBeanException from init are audited and turn into false. Any other exception is printed
     * only, and false is returned as well.
     */
    public boolean haveCurrent(String cursor) throws InvalidCursorException {

        // The message is built only when an auditor exists; otherwise newline is null, and the
        // audit helpers ignore it because they check auditor first.
        String newline = auditor != null ? "haveCurrent(Cursor = " + cursor
                + ")" : null;
        try {
            init();
            boolean result = listManager.getList(cursor).haveCurrent();
            auditOperationSucceeded(newline + " = " + result);
            return result;
        } catch (InvalidCursorException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            return false;
        } catch (MBeanException e) {
            auditOperationFailed(newline, e);
            return false;
        } catch (Exception e) {
            e.printStackTrace();
        }//: try/catch
    
        return false;
    }

    /**
     * Moves the registered list forward by one element. Only InvalidCursorException reaches the
     * caller. IllegalArgumentException and init failures are audited and swallowed, and anything
     * else is printed and swallowed, so the caller sees a normal return.
     */
    public void advance(String cursor) throws InvalidCursorException {
        String newline = auditor != null ? "advance(Cursor = " + cursor
                + ")" : null;
        try {
            init();
            listManager.getList(cursor).advance();
            auditOperationSucceeded(newline);

        } catch (InvalidCursorException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
        } catch (MBeanException e) {
            auditOperationFailed(newline, e);
        } catch (Exception e) {
            e.printStackTrace();
        }//: try/catch
    }

    /**
     * init runs before the try, so an MBeanException from it propagates without a failure event,
     * unlike the other cursor methods.
     */
    public void close(String cursor) throws MBeanException,
            InvalidCursorException {
        init();
        String newline = auditor != null ? "close(Cursor = " + cursor
                + ")" : null;
        try {
            listManager.unregisterList(cursor);
            // Clearing the cache makes the next getUserDescription go to the database instead of
            // using rows from a listing whose cursor has been closed.
            userList = null;
            auditOperationSucceeded(newline);
        } catch (InvalidCursorException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        }catch (Exception e) {
            // Exceptions other than the two rethrown types are printed and swallowed, so close
            // still returns normally.
            e.printStackTrace();
        }//: try/catch

    }

    /**
     * Returns the name at the list's current position. InvalidCursorException is rethrown after
     * auditing; IllegalArgumentException and init failures are audited and give null; any other
     * exception is printed and also gives null.
     */
    public String getCurrentName(String cursor)
            throws InvalidCursorException {
        String newline = auditor != null ? "getCurrentName(Cursor = "
                + cursor + ")" : null;
        try {
            init();
            String result = listManager.getList(cursor).getCurrentName();
            auditOperationSucceeded(newline + " = " + result);
            return result;
        } catch (InvalidCursorException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            return null;
        } catch (MBeanException e) {
            auditOperationFailed(newline, e);
            return null;
        } catch (Exception e) {
            e.printStackTrace();
        }//: try/catch
        return null;
    }

    /**
     * Updates one user's description and commits; no audit-trail row is written for this change.
     * IllegalArgumentException is rethrown unchanged, and SQL and other failures are audited and
     * wrapped in MBeanException.
     */
    public void setUserDescription(String user, String description)
            throws MBeanException, NotFoundException {
        init();

        String newline = auditor != null ? "setUserDescription(user = " + user
                + ", description = " + description + ")" : null;

        Connection connection = null;

        try {
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao(connection);
            dao.updateDescription(user, description);
            
            // The commit is reached only after the DAO update returns; if the update throws, the
            // connection goes to the finally block without this commit.
            connection.commit();

            auditOperationSucceeded(newline);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
        	auditOperationFailed(newline, e);
            e.printStackTrace();
			throw new MBeanException (e);
    
        } finally {
            // Runs on success and on failure; connection may still be null here when getConnection
            // itself threw.
            DBConnection.closeConnection (connection);
        }
        
    }

    /**
     * Changes a group's description and, when the text really changed, records old and new values
     * in the audit trail. The old value comes from a separate read before the update.
     */
    public void setGroupDescription(String group, String description)
            throws MBeanException, NotFoundException {

    	init();

        // Resolved before any database work, so the same name goes both into the DAO update and
        // into the audit-trail row.
        String userName = getLogonUser();        

    	String newline = auditor != null ? "setGroupDescription(group = " + group
                + ", description = " + description + ")" : null;

        // Read before the update, on its own connection, so the old value still exists for the
        // comparison after the commit. getGroupDescription returns null rather than throwing on
        // SQL errors, so a null old value is possible here.
        String currentValue = getGroupDescription(group);
        
        Connection connection = null;
        
        try {
            
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);
        	dao.updateDescription(group, description, userName);
      	connection.commit();
            auditOperationSucceeded(newline);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
        	auditOperationFailed(newline, e);
            e.printStackTrace();
			throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection (connection);
        }
        
        
        // AuditTrail.isColumnUpdated decides whether old and new values differ. Only then is a
        // GROUP_UPDATED row written, with group, old value and new value in that order. This runs
        // after the finally block, so the row is written over a new connection.
        if (AuditTrail.isColumnUpdated(currentValue, description) ) {
        	logTXToDatabase (AuditTrail.GROUP_UPDATED, userName, new String [] { group, currentValue, description } );
        }
    }

    /**
     * Answers from the userList cache when the user is there, otherwise from the database. A
     * missing user or a null description gives an empty string, not null. SQL and other exceptions
     * are audited and printed, and the method then returns null instead of throwing.
     */
    public String getUserDescription(String user) throws MBeanException,
            NotFoundException {
        init();

        String newline = auditor != null ? "getUserDescription(user = " + user
                + ")" : null;
        
        
        Connection connection = null;

        try {
            
            User userObject = null;
            UserSecurityDao dao = null;
            
            User searchUser = new User();
            searchUser.setUserName(user);
            // Reading the field once into a local means a concurrent close that nulls the field
            // can't change the list between the contains, indexOf and get calls.
            List cachedUsers = userList;
            // The lookup relies on User.equals matching a User that carries only the user name
            // against a cached row. On a miss, or when no listing is cached, the DAO is queried by
            // name.
            if ((cachedUsers != null) && (cachedUsers.contains(searchUser))) {
                int index = cachedUsers.indexOf(searchUser);
                userObject = (User) cachedUsers.get(index);
            } else {
                // The connection is opened only on the database path, so on a cache hit connection
                // stays null when the finally block runs.
                connection = getConnection ();
                dao = new UserSecurityDao(connection);
                userObject = dao.getUser(user);
            }
            
            // The empty-string default is what a missing user or a missing description returns,
            // which keeps null for the error path below.
            String description = "";
            
            if (!(userObject == null || userObject.getDescription() == null)) {
                description = userObject.getDescription();
            }
            

            auditOperationSucceeded(newline + " = " + description);
            return description;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
        } finally {
            DBConnection.closeConnection (connection);
        }

        return null;
    }

    /**
     * Returns the DAO's description directly, with no success event. SQL and other exceptions are
     * audited and printed and lead to a null result; setGroupDescription relies on this read not
     * throwing for those errors.
     */
    public String getGroupDescription(String group) throws MBeanException,
            NotFoundException {
        init();
        String newline = auditor != null ? "getGroupDescription(group = "
                + group + ")" : null;

        Connection connection = null;
      try {
            
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);
            return dao.getGroupDescription(group);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
        } finally {
            DBConnection.closeConnection (connection);
        }

        return null;

    }

    /**
     * Translates '*' to SQL '%', queries up to maximumToReturn groups and returns a new cursor
     * over them. Only IllegalArgumentException is audited on failure; other runtime exceptions
     * propagate unaudited, and no success event is written.
     */
    public String listGroups(String groupNameWildcard, int maximumToReturn)
            throws MBeanException {
        init();

        String newline = auditor != null ? "listGroups(groupNameWildcard = "
                + groupNameWildcard + ", maximumToReturn = " + maximumToReturn
                + ")" : null;
        
        Connection connection = null;
        List groups = null;
        
        try {
            
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);
            // Example: a wildcard of 'adm*' reaches the DAO as 'adm%'; a null wildcard reaches it
            // as null.
            groups = dao.getGroupList(dbWildcard(groupNameWildcard), maximumToReturn);

            GroupList list = new GroupList(groups.iterator());
            return listManager.registerList(list);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } finally {
            DBConnection.closeConnection (connection);
        }

    }

    /**
     * A group exists when the DAO's groupExist says so. IllegalArgumentException is rethrown
     * unchanged; SQL and other failures are audited and wrapped in MBeanException.
     */
    public boolean groupExists(String group) throws MBeanException {
        init();
        String newline = auditor != null ? "groupExists(group = " + group + ")" : null;

        Connection connection = null;
        
        try {
            
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);

            boolean bool = dao.groupExist(group);
            
            auditOperationSucceeded(newline + " = " + bool);
            return bool;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } finally {
            DBConnection.closeConnection(connection);
        }        //: try/catch 
    }

    /**
     * The recursive flag is passed straight to the DAO; isSuperAdministrator and getGroupByName
     * call this method with true. Only IllegalArgumentException is audited on failure, and other
     * runtime exceptions propagate unaudited.
     */
    public boolean isMember(String group, String member, boolean recursive)
            throws MBeanException, NotFoundException {
        init();
        
        
        
        String newline = auditor != null ? "isMember(group = " + group
                + ", member = " + member + ", recursive = " + recursive + ")"
                : null;
        
        Connection connection = null;

        try {
            
            
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);
            boolean bool = dao.isMember(group, member, recursive);
            
            auditOperationSucceeded(newline + " = " + bool);
            return bool;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
         } finally {
            DBConnection.closeConnection(connection);
        }        //: try/catch 
    }

    /**
     * Checks for an existing group and then inserts on the same connection before one commit. A
     * duplicate name is audited and reported as AlreadyExistsException, and nothing is inserted.
     * The GROUP_CREATED trail row is written only after success, because every failure path
     * throws.
     */
    public void createGroup(String group, String description)
            throws MBeanException, AlreadyExistsException {
        init();
        
        String newline = auditor != null ? "createGroup(group = " + group
                + ", description = " + description + ")" : null;

        Connection connection = null;
        
        
        String userName = getLogonUser();
        
        
        try {

            connection = getConnection();
            // Guards against getConnection returning null; the SQLException raised here is caught
            // below, audited and wrapped in MBeanException.
            if (connection == null) {
                throw new SQLException(
                        "Could not connect to database.");
            }//: if
            
            GroupSecurityDao dao = new GroupSecurityDao(connection);
        
            if (dao.groupExist(group)) {
                throw new AlreadyExistsException ("\"" + group + "\" already exists.");
               
            }
            Group groupObject = new Group();
            groupObject.setName(group);
            groupObject.setDescription(description);
            groupObject.setUser(userName);

            dao.insertGroup(groupObject);
            
            connection.commit();

            auditOperationSucceeded(newline);
        } catch (AlreadyExistsException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } finally {
            DBConnection.closeConnection(connection);            
        }
        
         // Runs only when the try completed, over a new connection; a failure here surfaces as
         // MBeanException although the group is already committed.
         logTXToDatabase(AuditTrail.GROUP_CREATED, userName, new String [] { group } );

    }

    /**
     * Adds member to group after resolving member first as a user and, only if no user matches, as
     * a group. A user is added by its user id and a group by its group id; both calls also get the
     * logon user.
     */
    public void addMemberToGroup(String group, String member)
            throws MBeanException, NotFoundException {
        init();
        String newline = auditor != null ? "addMemberToGroup(group = " + group
                + ", member = " + member + ")" : null;

        Connection connection = null;
        
        String userName = getLogonUser();
        
        User user = null;
        Group memberGroupObject = null;
        
        
        try {
            connection = getConnection();
            GroupSecurityDao groupDAO = new GroupSecurityDao (connection);
            UserSecurityDao userDAO = new UserSecurityDao (connection);
            
            // Example: member 'sales' with no user row but a group row takes the group branch and
            // becomes a child of group; a name with neither row throws NotFoundException below.
            user = userDAO.getUser(member);
            if (user == null) {
            	
            	memberGroupObject = groupDAO.getGroup(member);
            	// When the name is neither a user nor a group, the NotFoundException is audited
            	// and rethrown, and nothing is added.
            	if (memberGroupObject == null) {
            		throw new NotFoundException ("Could not find member " + member);
            	} else {
                    groupDAO.addGroupToGroup (group, memberGroupObject.getGroupId(), userName);
            	}
            		
            	
            } else {
            	// A name that is both a user and a group always takes this user branch, because
            	// the group lookup is skipped once a user is found.
            	groupDAO.addUserToGroup(group, user.getUserId(), userName );
            }//: if/else
            
            connection.commit();
            auditOperationSucceeded(newline);
        } catch (NotFoundException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException(e);
        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } finally {
            DBConnection.closeConnection (connection);            
        }
        String type = null;
        String userKey = member;
        String groupName = group;
        String details = "";
        
        // The trail type follows which lookup matched: ADMINISTRATIVE_GROUPS_UPDATED for a group
        // member, USER_GROUP_ACCESS_UPDATED for a user. Reaching this point means one of them
        // matched, since the no-match case threw, so a row is written after every successful add.
        if ((user == null) && (memberGroupObject != null)) {
        	    type = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
        }//: if
        
		if (user != null) {
			type = AuditTrail.USER_GROUP_ACCESS_UPDATED;
		}//: if
		
		if (type != null) {

			// Parameters are member, group and empty details, in that order.
			logTXToDatabase(type, userName, new String [] { userKey, groupName, details });

		}// if
        
    }

    /**
     * Unlike addMemberToGroup, both lookups always run, and a deletion happens only when exactly
     * one matches. A name that is both a user and a group, or neither, removes nothing, yet the
     * method still commits, reports success and writes a trail row.
     */
    public void removeMemberFromGroup(String group, String member)
            throws MBeanException, NotFoundException {
        init();
        
        
        
        String newline = auditor != null ? "removeMemberFromGroup(group = " + group
                + ", member = " + member + ")" : null;

        Connection connection = null;
        
        String userName = getLogonUser();
        
        User user = null;
        Group memberGroupObject = null;
        
        
        try {
            connection = getConnection();
            
            UserSecurityDao userDAO = new UserSecurityDao (connection);
            GroupSecurityDao groupDAO = new GroupSecurityDao (connection);
            
            user = userDAO.getUser(member);
            memberGroupObject = groupDAO.getGroup(member);

            // Deletions take the member name, not an id, in the second position after the group.
            if ((user == null) && (memberGroupObject != null)) {
            	groupDAO.deleteGroupFromGroup(group, member);
            }//: if
            
            if ((user != null) && (memberGroupObject == null)){
            	groupDAO.deleteUserFromGroup(group, member);
            }//: if

            
            
            connection.commit();
            auditOperationSucceeded(newline);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            // Rollback is tried only when isInTransaction reports no WebLogic transaction. Any
            // error from the rollback is swallowed, including the NullPointerException when
            // getConnection failed and connection is null, so the caller sees the original
            // exception.
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            		
            	}//: try/catch
            }//: if
            
            auditOperationFailed(newline, e);
            throw new MBeanException(e);
        } catch (Exception e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            		
            	}//: try/catch
            }//: if

            auditOperationFailed(newline, e);
            throw new MBeanException (e);
        } finally {
        	DBConnection.closeConnection(connection);
        }
        
        String type = null;
        String userKey = member;
        String groupName = group;
        String details = "";
        
        
		// Any member not found as a user is logged as an administrative-group change, including
		// the case where nothing matched and nothing was deleted.
		if (user == null) {
			type = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
		}// :if

		if (user != null) {
			type = AuditTrail.USER_GROUP_ACCESS_UPDATED;
		}// :if

		if (type != null) {

			// Parameter order here is member, empty details, group, which differs from
			// addMemberToGroup's member, group, details.
			logTXToDatabase(type, userName, new String[] { userKey, details,
					groupName });

		}// if

    }

    
    /**
     * Deletes a group by name and, after the connection is returned, writes a GROUP_DELETED trail
     * row naming it. No success event is written to the auditor; failures roll back outside a
     * WebLogic transaction, are audited and are wrapped in MBeanException.
     */
    public void removeGroup(String group) throws MBeanException, NotFoundException {
        init();

        String newline = auditor != null ? "removeGroup(group = " + group
                + ")" : null;

        Connection connection = null;
        
        String userName = getLogonUser();
        
        
        try {
            
            // A null name is reported as NotFoundException before any connection is taken, and
            // that exception is audited and rethrown as is.
            if (group == null)throw new NotFoundException ("Could not find group " + group);
            
            connection = getConnection();
            GroupSecurityDao dao = new GroupSecurityDao (connection);
            dao.deleteGroup(group);            
            
            connection.commit();
        } catch (NotFoundException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            	}//: try/catch
            }//: if
            
            auditOperationFailed(newline, e);
            throw new MBeanException (e);
        } catch (Exception e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            	}//: try/catch
            }//: if

            auditOperationFailed(newline, e);
            throw new MBeanException (e);
    
        } finally {
        	DBConnection.closeConnection(connection);            
        }
        
        logTXToDatabase(AuditTrail.GROUP_DELETED, userName, new String [] { group } );
    }//: removeGroup

    /**
     * Returns lists of roles assigned to a given user
     * */
    
    
    
    public String listMemberGroups(String member) throws MBeanException,
            NotFoundException {
        // Returns a cursor over the groups the DAO reports for member. Only
        // IllegalArgumentException is audited on failure; other runtime exceptions propagate
        // unaudited.
        init();
        String newline = auditor != null ? "listMemberGroups(member = "
                + member + ")" : null;
        
        
        Connection connection = null;
        List groups = null;
        try {
            
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);
            // The second argument is passed as false; the success event carries the cursor string,
            // not the group names.
            groups = dao.getGroups(member, false);
            
            GroupList list = new GroupList(groups.iterator());
            String s = listManager.registerList(list);
            auditOperationSucceeded(newline + " = " + s);
            return s;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        }  finally {
            DBConnection.closeConnection (connection);
        }
        
    }

    /**
     * Returns the direct child groups of the given group and their users,
     * filtered by the wildcard and cut to the given maximum.
     */
    public String listGroupMembers(String group, String wildcard,
            int maximum) throws MBeanException, NotFoundException {
       // Child groups are fetched first, then the users found from that same list are appended, so
       // groups and users share one list that matchWildCards filters before the size cut.
       init();
       String newline = auditor != null ? "listGroupMembers(member = "
                + group + ")" : null;

        Connection connection = null;
        try {
            connection = getConnection ();
            GroupSecurityDao dao = new GroupSecurityDao(connection);
            
            List childGroups = dao.getChildGroups (group);
            // childGroups must be a modifiable list, because addAll here and the removals in
            // matchWildCards and below change it in place.
            childGroups.addAll(dao.getChildUsers(childGroups));
            matchWildCards (childGroups, wildcard);
            
            
            // Trims from the end. Example: with 7 entries and maximum 5, newSize is 7, the loop
            // runs for i = 5 and i = 6, and each pass removes index 5, leaving the first 5
            // entries.
            if (childGroups.size() > maximum) {
                
                int newSize = childGroups.size();
                
                for (int i=maximum; i < newSize; i++) {
                    childGroups.remove(maximum);
                }//: for
                
            }//: if
            MemberGroupsList list = new MemberGroupsList(childGroups.iterator());
            String s = listManager.registerList(list);
            auditOperationSucceeded(newline + " = " + s);
            return s;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        }  finally {
            DBConnection.closeConnection (connection);
        }
    
    }//: listGroupMembers

    /**
     * Filters list in place by each element's toString. '*' or an empty pattern keeps everything.
     * A leading '*' keeps names ending in the rest of the pattern. Otherwise only the text before
     * the first '*' is used as a prefix, and a pattern without '*' needs an exact match. pattern
     * must not be null.
     */
    private void matchWildCards (List list, String pattern) {
        
        if ("*".equals(pattern) || "".equals(pattern))return;
        Iterator members = list.iterator();
        
        if (pattern.startsWith("*")) {
            
            // Example: '*min' gives matchString 'min', so 'admin' stays and 'users' is removed
            // through the iterator.
            String matchString = pattern.substring(1);
            
            while (members.hasNext()) {
                
               if (!members.next().toString().endsWith(matchString)) {
                   members.remove();
               }//: if
                
            }//: while
                
            
        } else {
            int idx = pattern.indexOf('*');
            if (idx != -1 ) {
                // Text after the first '*' is ignored: 'ad*x' gives prefix 'ad' and keeps every
                // name starting with 'ad', including 'admin'.
                String matchString = pattern.substring(0, idx);
                while (members.hasNext()) {
                    
                   if (!members.next().toString().startsWith(matchString)) {
                       members.remove();
                   }//: if
                    
                }//: while
            } else {
                // No '*' at all: 'admin' keeps only entries whose toString equals 'admin' exactly.
                while (members.hasNext()) {
                    
                   if (!members.next().toString().equals(pattern)) {
                       members.remove();
                   }//: if
                    
                }//: while
                
            }//: if        
            
            
        }//: if/else
        
    }//: matchWildCards
    
    
    
    /**
     * Lists users matching the wildcard, up to maximumToReturn, returns a cursor, and stores the
     * rows in userList for getUserDescription. Runtime exceptions are audited and rethrown; a
     * checked exception other than SQLException is audited and printed, and the method then
     * returns null.
     */
    public String listUsers(String userNameWildcard, int maximumToReturn) throws MBeanException {

        init();

        String newline = auditor != null ? "listUsers(userNameWildcard = "
                + userNameWildcard + ", maximumToReturn = " + maximumToReturn
                + ")" : null;
        
        
        Connection connection = null;
        List users = null;
        
        try {

            connection = getConnection ();
            UserSecurityDao dao = new UserSecurityDao(connection);

            
            users = dao.getUserList(dbWildcard(userNameWildcard), maximumToReturn);
            
            
            UserList list = new UserList(users.iterator());
            // The cache is replaced on each listing, so getUserDescription sees only the latest
            // listUsers result.
            this.userList = users;
            

            String s = listManager.registerList(list);
            auditOperationSucceeded(newline + " = " + s);
            return s;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);
        } catch (RuntimeException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw (e);
        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
        } finally {
            DBConnection.closeConnection (connection);
        }
        
        return null;
    }

    /**
     * Existence means getUser returns non-null for the name. IllegalArgumentException is rethrown
     * unchanged; SQL and other failures are audited and wrapped in MBeanException.
     */
    public boolean userExists(String user) throws MBeanException {
        init();
        String newline = auditor != null ? "userExists(user = " + user
                + ")" : null;
        Connection connection = null;
       
        
    
        try {
            
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao(connection);
            
            boolean bool = dao.getUser(user) != null;
            auditOperationSucceeded(newline + " = " + bool);
            return bool;
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } finally {
            DBConnection.closeConnection(connection);
        }
    
    }

    /**
     * Creates a user after checking that it doesn't exist yet and that the
     * password is valid. The password is stored encrypted and added to the
     * password history.
     */
    public void createUser(String user, String password, String description)
            throws MBeanException, AlreadyExistsException {
        // Steps inside the try are duplicate check, password validation, insert, password history
        // and then one commit. A failure at any step is audited and, outside a WebLogic
        // transaction, rolled back. The USER_CREATED trail row is written only after success.
        init();
        
        
        
        String newline = auditor != null ? "createUser(user = " + user
                + ", description = " + description + ")" : null;

        String userName = getLogonUser(); 
        
        
                
        
        Connection connection = null;
        
        try {
            
            connection = getConnection ();
            
            UserSecurityDao dao = new UserSecurityDao (connection);
            // A duplicate name is audited and rethrown as AlreadyExistsException before the
            // password is looked at.
            if (dao.getUser(user) != null) {
                throw new AlreadyExistsException ("User " + user +
                " already exists");
                
            }//: if
            
            // The validator is given the same connection as the user DAO, so statements it issues
            // through that connection are covered by the single commit below.
            PasswordValidator pwValidator = new PasswordValidator (connection);
            
            try {
                // A rejected password becomes AuthenticationException and is wrapped at once in
                // MBeanException. That MBeanException is then caught by the general catch below,
                // rolled back, audited and wrapped a second time.
                if (!pwValidator.validatePassword(password)) {
                    throw new AuthenticationException ("Password is not valid ");
                } //: if
            }
            catch (AuthenticationException e) {
                e.printStackTrace();
                throw new MBeanException (e);
                
            }//: try catch

            User userObject = new User();
           
            userObject.setUserName(user);
            userObject.setDescription(description);

            // The stored value is the validator's encryption of the plain password;
            // changeUserPassword later checks an old password by encrypting it again and comparing
            // strings with this value.
            userObject.setPasswordCrypt(pwValidator.getValidator().encrypt(password));
            
            userObject.setCreateUser(userName);
            
            dao.insertUser(userObject);
            
            // History gets the plain password after the insert; how it is stored is up to the
            // validator.
            pwValidator.addPasswordToHistory(user, password);
      			
            // One commit covers the insert and anything written through this connection before it.
            connection.commit();
    
            auditOperationSucceeded(newline);
        } catch (AlreadyExistsException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            		
            	}//: try/catch
            }//: if

            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {

            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            		
            	}//: try/catch
            }//: if

            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection (connection);
        }
    

        // Runs only after success, over its own connection; the trail records the logon user as
        // actor and the new name as the parameter.
        logTXToDatabase(AuditTrail.USER_CREATED, userName, new String  [] { user } );
    }

    /**
     * Verifies the old password on its own connection, hands that connection back, and only then
     * calls resetUserPassword with expire FALSE. That call validates, encrypts and stores the new
     * password on a new connection. A PASSWORD_CHANGED trail row is written instead of the
     * PASSWORD_RESET row from the two-argument reset.
     */
    public void changeUserPassword(String user, String oldpassword, String newpassword)
            throws MBeanException, NotFoundException, InvalidParameterException {
        init();
        
        
        String newline = auditor != null ? "changeUserPassword(user = " + user
                + ")" : null;

        String userName = getLogonUser();
        boolean success = false;

        Connection connection = null;    
        
        try {
            
            connection = getConnection ();
            UserSecurityDao dao = new UserSecurityDao (connection);
            User userObject = dao.getUser(user);
            
            PasswordValidator pwValidator = new PasswordValidator (connection);
            
            if (userObject == null) {
                // The InvalidParameterException thrown here, and the one at the password mismatch,
                // are caught by the general catch below. The caller therefore receives them
                // wrapped in MBeanException, and a failure event is written twice, once here
                // without an exception and once in the catch.
                auditOperationFailed(newline, null);
                throw new InvalidParameterException ("User does not exist");
                
            }
            // The stored crypt is compared with the user-specific validator's encryption of
            // oldpassword; only an exact string match sets success.
            String encrypted = pwValidator.getValidator(user).encrypt(oldpassword);

            
            if (!userObject.getPasswordCrypt().equals(encrypted)) {
                auditOperationFailed(newline, null);
                throw new InvalidParameterException ("Incorrect user password");
            }
            success = true;
        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);
        }
        catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
       } finally {
            DBConnection.closeConnection (connection);
        }
        
        if (success) {

            // If the new password fails validation, resetUserPassword throws, so neither the trail
            // row nor the success event below is written.
            resetUserPassword (user, newpassword, Boolean.FALSE);
            logTXToDatabase(AuditTrail.PASSWORD_CHANGED, userName, new String [] { user});
            auditOperationSucceeded(newline);
        } else {
        	auditOperationFailed(newline, null);
        }//: f/else
        
    }

    /**
     * Administrative reset with expire FALSE. After the reset succeeds, a PASSWORD_RESET trail row
     * names the target user, with the logon user as actor.
     */
    public void resetUserPassword(String user, String password)
            throws MBeanException, NotFoundException, InvalidParameterException {
    	resetUserPassword (user, password, Boolean.FALSE);
    	
    	// Read only after the reset returns, so a failed reset writes no trail row.
    	String userName = getLogonUser();
        
        
    	logTXToDatabase(AuditTrail.PASSWORD_RESET, userName, new String [] { user } );
	
    }


	/**
	 * Validates the new password for this user with the expire flag, stores its encryption and
	 * then updates the access date. Failures are audited and reach the caller as MBeanException.
	 */
	public void resetUserPassword(String user, String password, Boolean expire)
			throws MBeanException, NotFoundException, InvalidParameterException {
		init();			
        String newline = auditor != null ? "resetUserPassword(user = " + user
           + ")" : null;

		Connection connection = null;
		
		try {
			
			connection = getConnection ();
			UserSecurityDao dao = new UserSecurityDao (connection);
			
			
			PasswordValidator pwValidator = new PasswordValidator (connection);
			
			try {
	            // The validator receives user, password and expire together; a rejected password
	            // is logged as a warning with the user name.
	            if (!pwValidator.validatePasswordReset (user, password, expire)) {
	                logger.warn("Password is not valid for " + user);
	                throw new AuthenticationException ("Password is not valid ");
	            } //: if
	        } catch (AuthenticationException e) {
	             // The MBeanException carries the validation message. It matches only the outer
	             // catch for Exception, so it is audited, printed and wrapped once more there.
	             throw new MBeanException (e,e.getMessage());
	            
	        }//: try catch
	        

	        
	        // Encryption uses getValidator() without a user, the same call createUser uses. The
	        // success event is written before the commit, so a failing commit produces both a
	        // success and a failure event.
	        dao.updatePassword(user, pwValidator.getValidator().encrypt(password));
	        auditOperationSucceeded(newline);
			// After this commit the access date is updated on the same connection, and no further
			// commit follows in this method.
			connection.commit();
			
			//set the access date
			
			new AccessDAO (connection).updateDate(user);
			
		} catch (IllegalArgumentException e) {
			
			auditOperationFailed(newline, e);
			throw (e);
		} catch (SQLException e) {
			
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException (e);

		} catch (AuthenticationException e) {
			
			auditOperationFailed(newline, e);
			throw new MBeanException (e);
		} catch (Exception e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException (e);
	
		} finally {
		    DBConnection.closeConnection (connection);
		}
		
		
	}//: resetUserPassword


    /**
     * A null name is rejected before a connection is taken. Otherwise deleteUser runs and commits
     * and a success event is written. After the connection is returned, a USER_DELETED trail row
     * records the logon user and the removed name.
     */
    public void removeUser(String user) throws MBeanException,
            NotFoundException {
        init();
        
       String newline = auditor != null ? "removeUser(user = " + user
                + ")" : null;

        String userName = getLogonUser();
        
        Connection connection = null;

        
        
        try {
            
            if (user == null)throw new NotFoundException ("Could not find user " + user);
            
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao (connection);
            dao.deleteUser(user);            
            
            connection.commit();
            auditOperationSucceeded(newline);
        } catch (NotFoundException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            	}//: try/catch
            }//: if
            
            auditOperationFailed(newline, e);
            throw new MBeanException (e);
        } catch (Exception e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            	}//: try/catch
            }//: if

            auditOperationFailed(newline, e);
            throw new MBeanException (e);
    
        } finally {
        	DBConnection.closeConnection(connection);
        }
        
        // Reached only on success; failures have already been rolled back outside a WebLogic
        // transaction, audited and rethrown.
        logTXToDatabase(AuditTrail.USER_DELETED, userName, new String [] { user } );
    
    }

    /**
     * This method is used to write a line to the AuditLog.
     */

    private void auditOperationSucceeded(String message) {
        // Wraps realm, provider and message into a management event with no exception and hands it
        // to the auditor; nothing happens while auditor is null.
        if (auditor != null) {
            CASAuthenticatorManagementEvent event = new CASAuthenticatorManagementEvent(
                    realm, provider, message, null);
            auditor.providerAuditWriteEvent(event);
        }
    }

    /**
     * exception may be null, as in changeUserPassword's password checks; the event then carries
     * only the message.
     */
    private void auditOperationFailed(String message,
            Exception exception) {
        if (auditor != null) {
            CASAuthenticatorManagementEvent event = new CASAuthenticatorManagementEvent(
                    realm, provider, message, exception);
            auditor.providerAuditWriteEvent(event);
        }
    }


    /**
     * The following method is used to transfor the '*' wildcard to the '%'
     * required in the "LIKE" tag from SQL.
     */

    private String dbWildcard(String pattern) {

        // Example: 'adm*' becomes 'adm%' and '*a*' becomes '%a%'; the regex '\\*' matches a
        // literal star. Null passes through unchanged, and any '%' or '_' already in the pattern
        // is left as it is.
        if (pattern != null) {
            pattern = pattern.replaceAll("\\*" , "%");
        }
        return pattern;

    }

    
    
    
    /** Used to get user properties; the security question and answer are read from the user record **/
    
    public String getUserProperty(String user, String propertyName) throws MBeanException {
            
        
        
        // No init call here, so auditing depends on an earlier call having set auditor. Failures
        // are audited and wrapped in MBeanException, except IllegalArgumentException, which is
        // rethrown as is.
        String result = null;
        String newline = auditor != null ? "getUserProperty(user = " + user
                + "property = " + propertyName + ")" : null;

        Connection connection = null;    
        
        
        
        try {
            connection = getConnection();
            
            UserSecurityDao dao = new UserSecurityDao (connection);

            // For an unknown user getUser returns null, and reading the question or answer throws
            // a NullPointerException that reaches the caller as MBeanException.
            if (SECURITY_QUESTION_PROPERTY.equals(propertyName)) {
                result = dao.getUser(user).getSecurityQuestion();
                
            } else if (SECURITY_ANSWER_PROPERTY.equals(propertyName)) {
                result = dao.getUser(user).getSecurityAnswer();

            } else {
                
                // Any other property name, including EMAIL_PROPERTY, is read through the DAO's
                // generic getProperty.
                result = dao.getProperty(user, propertyName);

            }//: f/else

            auditOperationSucceeded(newline);
          
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        return result;

        
    }

    public Boolean getUserStatus (String user) throws MBeanException {
        
        // Starts as false, so an unknown user returns false with a failure event instead of an
        // exception; setUserStatus uses this value as the old status.
        Boolean result = new Boolean (false);
        String newline = auditor != null ? "getUserStatus(user = " + user
                + ")" : null;

        Connection connection = null;    
        
        
        
        try {
            
            User userBean = null;
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao (connection);
            userBean = dao.getUser(user);
                       
                        
            // Only a user row that exists produces a success event, with its enabled flag as the
            // result.
            if (userBean != null) {
                result = new Boolean (userBean.isEnabled());
                auditOperationSucceeded(newline);
            } else {
                auditOperationFailed(newline, new Exception ("User does not exist"));
            }//: if/else
            
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
        	DBConnection.closeConnection(connection);
        }
        return result;

    }//: getUserStatus

    
    /** Sets the security question, the security answer or another user property */
    
	public void setUserProperty(String user, String propertyName, String value)
			throws MBeanException {

		// Updates the question, the answer or a generic property, then commits. Only question and
		// answer changes are written to the audit trail, each with its own type.
		String newline = auditor != null ? "setUserProperty(user = " + user
				+ "property = " + propertyName + ")" : null;

		String userName = getLogonUser();

		// Read first, on a separate connection. For the question or answer of an unknown user this
		// read already throws, so nothing is updated.
		String oldPropertyValue = getUserProperty(user, propertyName);

		Connection connection = null;

		try {
			connection = getConnection();

			UserSecurityDao dao = new UserSecurityDao(connection);

			if (SECURITY_QUESTION_PROPERTY.equals(propertyName)) {
				dao.updateSecurityQuestion(user, value);
			} else if (SECURITY_ANSWER_PROPERTY.equals(propertyName)) {
				dao.updateSecurityAnswer(user, value);

			} else {
				dao.setProperty(user, propertyName, value);
			}//: f/else

			connection.commit();
			auditOperationSucceeded(newline);


		} catch (IllegalArgumentException e) {
			auditOperationFailed(newline, e);
			throw (e);

		} catch (SQLException e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException (e);

		} catch (Exception e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException (e);

		} finally {
			DBConnection.closeConnection(connection);
		}

		// The trail is written only when isColumnUpdated reports a real change;
		// SEC_QUESTION_CHANGED or SEC_ANSWER_CHANGED is chosen by the property name.
		if ((SECURITY_QUESTION_PROPERTY.equals(propertyName) || (SECURITY_ANSWER_PROPERTY.equals(propertyName)))) {
			if (AuditTrail.isColumnUpdated(oldPropertyValue, value) ) {
				logTXToDatabase((SECURITY_QUESTION_PROPERTY.equals(propertyName)) ? AuditTrail.SEC_QUESTION_CHANGED : AuditTrail.SEC_ANSWER_CHANGED, userName, new String [] { user } );
			}//: if
		}//: if

	}

    
    
    
	/**
	 * Sets a user's enabled status and commits, then logs an activation or deactivation only when
	 * the status really changed. status must be non-null for the comparison below.
	 */
	public void setUserStatus(String user, Boolean status) throws MBeanException {
        
        
         
        String newline = auditor != null ? "setUserStatus(user = " + user
                + "status = " + status + ")" : null;
        String  userName = getLogonUser();
        // Example: an old status of false, which is also what an unknown user gives, and a new
        // status of TRUE compare as 'false' and 'true', so USER_ACTIVATED is written; TRUE to TRUE
        // writes nothing.
        Boolean oldPropertyStatus = getUserStatus(user);

        
        
        Connection connection = null;

        
        try {
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao (connection);
            dao.updateStatus(user, status, userName);
            connection.commit();
            
            auditOperationSucceeded(newline);
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        
		// Comparison is done on the string forms of both booleans, using the same isColumnUpdated
		// check as the other trail writers.
		if (AuditTrail.isColumnUpdated(String.valueOf(oldPropertyStatus.booleanValue()), String.valueOf(status.booleanValue()) )) {
			logTXToDatabase((status.booleanValue()) ? AuditTrail.USER_ACTIVATED : AuditTrail.USER_DEACTIVATED
			        , userName, new String [] { user } );
		}//: if

		
	}

    
    
    /** 
     * This method is used to extract the last attempt date of a user attempting to log on to the 
     * system
     */

    public Date getLastAccessDate(String user)
            throws MBeanException {
        // Has only a finally block, so anything thrown by the DAO propagates unaudited; a null
        // date from the DAO is returned as is.
        String newline = auditor != null ? "getLastAccessDate(user = "
                + user + ")" : null;
        
        Connection connection = null;    
        
        try {
            connection = getConnection();
            Date date = new AccessDAO(connection).getDate(user);
        
            auditOperationSucceeded(newline);
            
            return date;
            
        } finally {
        	DBConnection.closeConnection(connection);
        }
        
    }//: getLastAccessDate

    
    /**
     * Adds an existing group to an existing application.
     */

    public void addGroupToApplication(String group, String app_name)
            throws MBeanException, NotFoundException {
        
        // Assigns group to the application by name and commits; no trail row is written. The logon
        // user is resolved before the argument check.
        String  userName = getLogonUser();
        
        String newline = auditor != null ? "addGroupToApplication(group = " + group
                + ", appName = " + app_name + ")" : null;
        // This NotFoundException is thrown before the try, so it is not audited; the catch for
        // NotFoundException below handles one raised by the DAO call.
        if ((group == null) || (app_name == null)) {
        	throw new NotFoundException("Either group or application [" + group +","+app_name + "] doesn't exists.");
        }//:if

        Connection connection = null;    
        
        
        try {
            
            connection = getConnection();
            
            if (connection == null) {
                throw new SQLException ("Could not connect to the database.");
            }//: if

            
            // Only name and logon user are set on the Group; the application is passed separately
            // by name.
            Group groupBean = new Group();
            groupBean.setName(group);
            groupBean.setUser(userName);
            
            
            GroupSecurityDao dao = new GroupSecurityDao (connection);
            dao.assignApplicationToGroup(app_name, groupBean);
            
            connection.commit();
            
            auditOperationSucceeded(newline);
        } catch (NotFoundException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            
            
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        
    }

	/**
	 * Same flow as addGroupToApplication, with validator in place of the application: arguments
	 * checked before the try, a null connection raised as SQLException, one DAO call and one
	 * commit.
	 */
	public void addValidatorToGroup(String validator, String group) throws MBeanException, NotFoundException {

		String userName = getLogonUser();
		
		String newline = auditor != null ? "addValidatorToGroup(group = "
				+ group + ", validator = " + validator + ")" : null;
		
		if ((group == null) || (validator == null)) {
			throw new NotFoundException("Either group or validator [" + group + ","
							+ validator + "] doesn't exists.");

		}// :if

		Connection connection = null;

		try {

			connection = getConnection();

			if (connection == null) {
				throw new SQLException(
						"Could not connect to the database.");
			}// : if

			Group groupBean = new Group();
			groupBean.setName(group);
			groupBean.setUser(userName);

			GroupSecurityDao dao = new GroupSecurityDao(connection);
			dao.assignValidatorToGroup(validator, groupBean);
			connection.commit();

			auditOperationSucceeded(newline);

		} catch (NotFoundException e) {
			auditOperationFailed(newline, e);
			throw (e);

		} catch (IllegalArgumentException e) {
			auditOperationFailed(newline, e);
			throw (e);

		} catch (SQLException e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException(e);

		} catch (Exception e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException(e);

		} finally {
			DBConnection.closeConnection(connection);
		}
	}//: addValidatorToGroup

    
    /**
     * Creates a new application. Throws AlreadyExistsException if an
     * application with the same name already exists.
     */

    public void createApplication(String appName, String appDescription)
            throws MBeanException, AlreadyExistsException {

        // The logon user goes into the audit message and is stored as the requester of the new
        // application. The existence check and the insert run on one connection before a single
        // commit.
        String  userName = getLogonUser();
        
        
        
        String newline = auditor != null ? "createApplication(appName = "
                + appName + ", description = " + appDescription
                + ", Created by = " + userName + ")" : null;


        
        Connection connection = null;    

            
        
        try {
            
            connection = getConnection();
            if (connection == null) {
                throw new SQLException (
                        "Connection failure: Could not connect to the database.");
            }//: if

            ApplicationSecurityDao appDAO = new ApplicationSecurityDao (connection);

            
            // A duplicate name is audited and rethrown as AlreadyExistsException, and no row is
            // inserted.
            if (appDAO.appicationExist(appName)) {
            	throw new AlreadyExistsException ("\"" + appName + "\" already exists.");
                
            }//: if
            
            Application app = new Application();
            app.setName(appName);
            app.setDescription(appDescription);
            app.setRequestedBy(userName);
            
            appDAO.insertApplication(app);
            
            connection.commit();


            auditOperationSucceeded(newline);
        } catch (AlreadyExistsException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (IllegalArgumentException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }

        logTXToDatabase(AuditTrail.APPLICATION_CREATED, userName, new String [] { appName } );

    }//: createApplication 

    public String getApplicationDescription(String appName)
            throws MBeanException, NotFoundException {
        // Returns the description of the named application. Failures are audited and wrapped in
        // MBeanException; setApplicationDescription calls this to capture the old value.
        Application app = null;
        String newline = auditor != null ? "getApplicationDescription(appName = "
                + appName + ")" : null;
        String appDescription = null;


        Connection connection = null;    
        
            
        
        try {

            connection = getConnection ();
        	if (connection == null) {
        		throw new SQLException ("Connection failure: Could not connect to the database.");
        	}//: if
            
            ApplicationSecurityDao appDAO = new ApplicationSecurityDao (connection);            
            app = appDAO.getApplication(appName);                                
            // If getApplication returns null for an unknown name, this line throws a
            // NullPointerException, which reaches the caller as MBeanException.
            appDescription = app.getDescription();                      
            

            auditOperationSucceeded(newline);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        return appDescription;
    }

    /**
     * Calls init, then removes the user from its groups in one DAO call and commits; no trail row
     * is written.
     */
    public void removeUserFromGroups(String user) throws MBeanException {
        init();
        
        String newline = auditor != null ? "removeUserFromGroups(user = " + user
                + ")" : null;

        Connection connection = null;    
        
        try {
            connection = getConnection();
            GroupSecurityDao dao = new GroupSecurityDao (connection);
            dao.deleteUserFromGroups (user);            
            
            connection.commit();
            
            

            auditOperationSucceeded(newline);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
    
    }

    public Boolean isSuperAdministrator(String user)
            throws MBeanException {

        // Super-administrator status means recursive membership in
        // Application.CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS.
        boolean isSA = false;
        
        String newline = auditor != null ? "isSuperAdministrator(user = " + user
                + ")" : null;
   
        
        try {
            // isMember takes and returns its own connection. Its NotFoundException or
            // MBeanException is audited here and wrapped in a new MBeanException.
            isSA = isMember(Application.CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS, user, true );
            auditOperationSucceeded(newline);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        }

        return new Boolean (isSA);
   
    
    }

    public String getUserNameByEmail(String email) throws MBeanException {
    
        
        User userBean = null;        
        
        Connection connection = null;    
        
        
        
        String newline = auditor != null ? "getUserNameByEmail(Email address = " + email
                + ")" : null;

        
        try {
            // A null email returns null without a query; the finally block still runs, with
            // connection null. No success event is written on any path.
            if (email == null) return (null);
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao (connection);

            userBean = dao.getUserByEmail(email);
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }

        
        return (userBean == null) ? null : userBean.getUserName();
            
    
    }

    public String listApplicationsForUser(String userName, String appNameWildcard, Integer maximumToReturn)
        	throws MBeanException {
        
    	// maximumToReturn is unboxed before the try, so a null Integer throws NullPointerException
    	// unaudited.
    	int max =  maximumToReturn.intValue();    	
		String newline = auditor != null ? "listApplicationsForUser(userName = "
    			+ userName +",appNameWildcard = " + appNameWildcard  
                + ", maximumToReturn = " + max
                + ")" : null;
   
		Connection connection = null;    
        
	      
	    try {
	    	// The super-administrator check runs first, on its own connection; its result is
	    	// passed to the DAO together with the translated wildcard and the maximum.
	    	boolean superAdmin = isSuperAdministrator(userName);
	    	connection = getConnection();
	    	
	    	
	    	if (connection == null) {
	    		throw new SQLException ("Could not connect to the database.");
	    	}//: if
	    	
	    	ApplicationSecurityDao appDAO = new ApplicationSecurityDao (connection);
	    	
	    	
	        // The rows are wrapped in a GroupList and registered, and the caller gets the cursor
	        // string; no success event is written.
	        List apps = appDAO.getApplicationListForUser(userName, dbWildcard(appNameWildcard),
	        		max, superAdmin);
	            
	        GroupList list = new GroupList(apps.iterator());
	        return listManager.registerList(list);
	    
	    
	    } catch (IllegalArgumentException e) {
	    	auditOperationFailed(newline, e);
	    	throw (e);
	    } catch (SQLException e) {
	        e.printStackTrace();
	        auditOperationFailed(newline, e);
	        throw new MBeanException (e);
	
	    } catch (Exception e) {
	        auditOperationFailed(newline, e);
	        e.printStackTrace();
	        throw new MBeanException (e);
	
	    } finally {
	    	DBConnection.closeConnection (connection);
	    }
        
    }
    /**
     * Returns a cursor over the user's roles in the named application. Failures are audited and
     * wrapped; no success event is written, and the audit message names only the user.
     */
    public String listUserRolesForApplication(String userName, String appName)
            throws MBeanException {


        
        String newline = auditor != null ? "listUserRolesForApplication(userName = "
                + userName + ")" : null;


        Connection connection = null;    
        
        
        
        try {
            
            
            connection = getConnection();
            
            if (connection == null) {
                throw new SQLException ("Could not connect to the database.");            
            }//: if
            
            ApplicationSecurityDao appDAO = new ApplicationSecurityDao (connection);
            // No wildcard or maximum applies here; every role the DAO returns is registered.
            List roles = appDAO.getUserRolesForApplication(userName, appName);
            
    
            
            GroupList list = new GroupList(roles.iterator());
            return listManager.registerList(list);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }

    }    
    

    /**
     * Returns the list of groups assigned to a given application
     * */
    
    public String listGroupsForApplication(String appName, String wildcard,
            Integer maximum) throws MBeanException {

        // A null maximum throws NullPointerException at unboxing, before the try. The wildcard is
        // translated to SQL form and the groups come back as a registered GroupList cursor.
        int max = maximum.intValue();
        String newline = auditor != null ? "listGroupsForApplication(appName = "
                + appName + ",groupNameWildcard = " + wildcard
                + ", maximumToReturn = " + max + ")" : null;
        
        
        Connection connection = null;
    
        try {
            
            connection = getConnection();
            if (connection == null) {
                
                throw new SQLException ("Could not connect to the database.");
                
            }//: if
            GroupSecurityDao groupDAO = new GroupSecurityDao (connection);
            List groups = groupDAO.getGroupListForApplication(appName, dbWildcard(wildcard), max);
            
            GroupList list = new GroupList(groups.iterator());
            return listManager.registerList(list);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            e.printStackTrace();
            auditOperationFailed(newline, e);
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }           
        
        
    }

    /**
     * Updates an application's description and commits, then writes APPLICATION_UPDATED with name,
     * old and new description when the text changed.
     */
    public void setApplicationDescription(String app_name,
            String app_description) throws MBeanException, NotFoundException {
        
        
        String newline = auditor != null ? "setApplicationDescription(application = " + app_name
                + ", description = " + app_description + ")" : null;

        String userName = getLogonUser();        
        
        // Read before the update through getApplicationDescription, which opens its own
        // connection; an unknown application makes this throw before anything is changed.
        String oldApplicationDescription = getApplicationDescription(app_name);
        
        Connection connection = null;
        
        try {
            
            connection = getConnection();
            ApplicationSecurityDao dao = new ApplicationSecurityDao (connection);
            dao.updateDescription(app_name, app_description);
            
            connection.commit();
    
            auditOperationSucceeded(newline);
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
                
        
        // The trail parameter order is application, old description, new description, matching
        // setGroupDescription's order.
        if (AuditTrail.isColumnUpdated(oldApplicationDescription, app_description) ) {
            logTXToDatabase (AuditTrail.APPLICATION_UPDATED, userName, new String [] {   app_name, oldApplicationDescription, app_description } );
        }
        

    }//: setApplicationDescription

    
    
    public  Integer addUserToProfile(String user, String firstName, String middleName, String lastName, String title, String email,
            Boolean isActive)
      throws MBeanException, NotFoundException {
        
        
        
        // Read directly from SubjectUtils without the 'Unknown' fallback of getLogonUser, so the
        // creator stored below may be null.
        String  userName = SubjectUtils.getUsername(Security.getCurrentSubject());        
        
        
        String newline = auditor != null ? "addUserToProfile(user = " + user
                + ", firstName = " + firstName + " + middleName = " + middleName + ", lastName = " + lastName +
                ", title = " + title + ",email + " + email +",isActive = " + isActive.booleanValue() + ")"
                : null;
        
        int result = 0;
        
        Connection connection = null;
        
        try {
            
            
            
            connection = getConnection();
            
            
            UserSecurityDao dao = new UserSecurityDao (connection);
            User userBean = new User ();
            userBean.setUserName(user);
            userBean.setLastName(lastName);
            userBean.setFirstName(firstName);
            userBean.setMiddleName(middleName);
            userBean.setTitle(title);
            userBean.setEmailAddress(email);
            userBean.setEnabled(isActive);
            userBean.setCreateUser(userName);
            
            // The DAO's integer result is returned boxed. isActive must be non-null when an
            // auditor exists, because the message calls booleanValue on it.
            result = dao.addUserProfile(userBean);
            
        
            
            connection.commit();
    
          
          
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
                

        
        
        return new Integer (result);
        
        
        
    }//: addUserToProfile

    /**
     * Updates name parts and email for an existing user and commits, then writes
     * USER_DETAILS_UPDATED only when the email changed.
     */
    public void updateUserProfile(String user, String firstName, String middleName, String lastName, String email) throws MBeanException,
    NotFoundException {
        
        
                
        
        String newline = auditor != null ? "updateUserProfile(user = " + user
                + ", firstName = " + firstName + " + middleName = " + middleName + ", lastName = " + lastName +
                ",email + " + email +")"
                : null;
        String  userName = getLogonUser();
        
        
        // Index 11 of the profile array is the slot compared with the new email for the trail row.
        // It is read before the update, on its own connection, and a shorter array throws here,
        // outside the try.
        String oldEmailAddress = getUserProfile(user)[11];
        
        Connection connection = null;
        
        
        
        
       
        try {
            
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao (connection);
            
            
            
                // A missing user throws NotFoundException, which the general catch audits and
                // wraps in MBeanException.
                User ubean = dao.getUser(user);
                if (ubean == null) {
                    throw new NotFoundException ("User " + user + " doesn't exists");
                }//: if
                
                dao.updateUserProfile(user, firstName, middleName, lastName, email, userName);
               connection.commit();
          
        
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        
        
        
        
        // Only an email change is logged; changes to first, middle or last name alone write no
        // trail row.
        if (AuditTrail.isColumnUpdated(oldEmailAddress, email)) {
            
            logTXToDatabase(AuditTrail.USER_DETAILS_UPDATED, userName, new String [] { user,oldEmailAddress, email });
            
            
        }//: if

        
        
        
    }//: updateUserProfile
    
    
    
    
    /**
     * Returns the DAO's array unchanged; updateUserProfile reads index 11 of it.
     */
    public String [] getUserProfile(String user) throws MBeanException, NotFoundException {
        
       
        
        
        String newline = auditor != null ? "getUserProfile(user = " + user
                + ")" : null;
        
        Connection connection = null;
        String [] result = new String [0];
        
        
        try {
            
            
            
            connection = getConnection();
            UserSecurityDao dao = new UserSecurityDao (connection);
            result = dao.getUserProfile(user);
        
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        return result;
        
        
    
    }//: getUserProfile
    
    
    
    /**
     * The DAO's array must have at least nine elements, because slots 4 to 8 are overwritten; a
     * shorter array throws an index error that is audited and wrapped.
     */
    public String [] getGroupByName(String groupName)  throws MBeanException, NotFoundException {
        
       
        
        
        String newline = auditor != null ? "getGroupByName(user = " + groupName
                + ")" : null;
        
        Connection connection = null;
        String [] result = new String [0];
        
        
        try {
            
            
            
            connection = getConnection();
            GroupSecurityDao dao = new GroupSecurityDao (connection);
            // Each slot from 4 to 8 becomes 'Y' or 'N' from a recursive isMember check of
            // groupName in one administrative group. Each isMember call takes its own connection
            // while this one is still held.
            result = dao.getGroupByName(groupName);
            
            //get values from properties about administrative roles
            //  we asume a "Y" or "N"
            result [4] = isMember (Application.APPLICATION_ADMINISTRATORS, groupName, true ) ? "Y" : "N";
            result [5] = isMember (Application.USER_ADMINISTRATORS, groupName, true ) ? "Y" : "N";
            result [6] = isMember (Application.GROUP_ADMINISTRATORS, groupName, true ) ? "Y" : "N";
            result [7] = isMember (Application.ROLE_ASSGN_ADMINISTRATORS, groupName, true ) ? "Y" : "N";
            result [8] = isMember (Application.READ_ALL_USERS, groupName, true ) ? "Y" : "N";
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }
        return result;
        
    }//: getGroupByName
    
    
    
    /**
     * Returns whether the caller is in a WebLogic transaction. If the
     * transaction status can't be read, it assumes that it is not.
     * 
     * @return boolean
     */
    
    
    protected boolean isInTransaction () {
        
        // Example: an active or marked-for-rollback transaction gives true, and so does one
        // already committed or rolled back. STATUS_NO_TRANSACTION and STATUS_UNKNOWN fall through
        // the switch and leave false.
        boolean result = false;
        
        try {
            TransactionHelper	tx = TransactionHelper.getTransactionHelper();
            Transaction			t	= tx.getTransaction();
            // When no transaction is associated, getTransaction can return null; getStatus then
            // throws, the catch logs it, and false is returned.
            int status = t.getStatus();

            switch (status)
            {
                case Status.STATUS_ACTIVE:
                case Status.STATUS_COMMITTED:
                case Status.STATUS_COMMITTING:
                case Status.STATUS_MARKED_ROLLBACK:
                case Status.STATUS_PREPARED:
                case Status.STATUS_PREPARING:
                case Status.STATUS_ROLLEDBACK:
                case Status.STATUS_ROLLING_BACK:                    
                    result = true;
                    break;
                    
            }//: switch
            
            
            logger.debug("Final verdict on whether I am in a tx? " + result);
        } catch (Exception re) {
            logger.error("Ignoring this error - assuming that we are not in a WL Transaction!");
            logger.error("CASAuthenticatorImpl|isInTransaction|Exception", re);
        }//: try/catch
        return result;
        
    }//: isInTransaction
    
        
    
    
    /**
     * Removes an existing application.
     */

    public void removeApplication(String app_name) throws MBeanException, NotFoundException {
        

        // Deletes an application by name and, after the connection is returned, writes
        // APPLICATION_DELETED. A null name is rejected before a connection is taken.
        String newline = auditor != null ? "removeApplication(application = " + app_name
                + ")" : null;

        String  userName = getLogonUser();        
        
        Connection connection = null;    
        
        try {
            
            // The NotFoundException for a null name is audited and rethrown unchanged by the first
            // catch.
            if (app_name == null)throw new NotFoundException ("Could not find application " + app_name);
            
            connection = getConnection();
            ApplicationSecurityDao dao = new ApplicationSecurityDao (connection);
            dao.deleteApplication(app_name);            
            
            
            connection.commit();
            
            auditOperationSucceeded(newline);
        } catch (NotFoundException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);
        } catch (SQLException e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            		
            	}//: try/catch
            }//: if
            
            auditOperationFailed(newline, e);
            throw new MBeanException (e);
        } catch (Exception e) {
            e.printStackTrace();
            if (!isInTransaction()) {
            	try {
            		connection.rollback();
            	} catch (Exception ex) {
            	}//: try/catch
            }//: if

            auditOperationFailed(newline, e);
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }

 
        logTXToDatabase(AuditTrail.APPLICATION_DELETED, userName, new String [] { app_name } );

    }//: removeApplication
	/**
	 * Delegates to the current Permission instance; any exception is swallowed and null returned.
	 */
	public Integer getPosition(String app_name, String permissionName) {
		try {
		    return permission.getPosition(app_name, permissionName);
		} catch (Exception e) {}//: try/catch
		return null;
		
	}//: getPosition
    /**
     * Every failure, including a null connection, is swallowed, and the method returns null; on
     * success the DAO's list is returned directly.
     */
    public List getAppPermission(String app_name) {
        
        
        
        Connection connection = null;
        
        
        try {
            PermissionSecurityDao permissionDAO = null;

            
            connection = getConnection();
            if (connection == null) {
                throw new SQLException (
                        "Connection failure: Could not connect to the database.");
            }//: if
            permissionDAO = new PermissionSecurityDao(connection);

            return permissionDAO.getGroupPermissions(app_name);
        } catch (Exception e) {
                
        } finally {
            DBConnection.closeConnection(connection);            
        }//: try/catch
    
        return null;
    }//: getAppPermission

    
    /**
     * Updates the group's permission for the application, recording the logon user, and commits.
     * Failures are audited and wrapped, but no success event is written.
     */
    public void setGroupPermission(String group, String app_name) throws MBeanException {
        
        
        Connection connection = null;
        
        
        

        String newline = auditor != null ? "setGroupPermission(groupName = " + group
                + ")" : null;

        
        String  userName = getLogonUser();        
        
        
        
        
        try {
           
            connection = getConnection();
            if (connection == null) {
                throw new SQLException ("Connection failure: Could not connect to the database.");
            }//: if
            GroupSecurityDao dao = new GroupSecurityDao (connection);
           // The group is passed by name; getGroupPermission, by contrast, resolves the group to
           // its id before reading.
           dao.updatePermission(group, app_name, userName);              
           connection.commit();
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } finally {
            DBConnection.closeConnection(connection);
        }                    
        
    
    }//: setGroupPermission

    
    
    /**
     * Looks the group up by name and reads its permission by group id. An unknown group gives null
     * without any audit event.
     */
    public String getGroupPermission(String groupName)
            throws MBeanException {
        
        
        Connection connection = null;
        
        
        

        String newline = auditor != null ? "getGroupPermission(groupName = " + groupName
                + ")" : null;

        String result = null;
        
        
        try {
           
            connection = getConnection();
            if (connection == null) {
                throw new SQLException ("Connection failure: Could not connect to the database.");
            }//: if
            GroupSecurityDao dao = new GroupSecurityDao (connection);
            Group group = dao.getGroup(groupName);              
            
            if (group != null)result = dao.getGroupPermission(group.getGroupId());
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }                    
        
        return result;
        
    }//: getGroupPermission

    
    
    /**
     * Returns the text form of the user's permission for the application, or null when the DAO
     * finds none.
     */
    public String getPermissionMask(String userName, String appName)
            throws MBeanException {
        
        

        Connection connection = null;
        
        String newline = auditor != null ? "getPermissionMask(userName = " + userName
                + " appName = " + appName + ")" : null;

        String result = null;
        
        
        try {
           

            connection = getConnection();
            if (connection == null) {
                throw new SQLException ("Connection failure: Could not connect to the database.");
            }//: if
            
            GroupSecurityDao dao = new GroupSecurityDao (connection);
            
            Base64Permission  permission = dao.getPermission (userName, appName);
            
            // This local variable shadows the permission field; the field used by getPosition is
            // not touched here.
            result = permission == null ? null : permission.toString();
            
            
            
        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
    
        } finally {
            DBConnection.closeConnection(connection);
        }                    
        return result;
     
        
        
    }//: getPermissionMask

    
    /**
     * Reports whether the application exists, as a Boolean. Failures are audited and wrapped,
     * except AlreadyExistsException and IllegalArgumentException, which are rethrown unchanged.
     */
    public Boolean applicationExists(String appName) throws MBeanException, AlreadyExistsException {

        String newline = auditor != null ? "applicationExists(appName = "
                + appName + ")" : null;

        boolean exists = false;
        
        
        Connection connection = null;
        
        
        try {
           

            connection = getConnection();
            if (connection == null) {
                throw new SQLException ("Connection failure: Could not connect to the database.");
            }//: if
            ApplicationSecurityDao appDAO = new ApplicationSecurityDao (connection);
             // The result is checked with the same DAO call createApplication uses for its
             // duplicate check.
             exists = appDAO.appicationExist(appName);

            
            
            auditOperationSucceeded(newline);
        } catch (AlreadyExistsException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (IllegalArgumentException e) {
            auditOperationFailed(newline, e);
            throw (e);

        } catch (SQLException e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);

        } catch (Exception e) {
            auditOperationFailed(newline, e);
            e.printStackTrace();
            throw new MBeanException (e);
        } finally {
            DBConnection.closeConnection(connection);
        }
    

        return new Boolean (exists);
        
        
    }//: applicationExists
	
	
	/**
	 * Registers every validator name as a cursor. The audit message uses the name listValidators.
	 */
	public String listAllValidators() throws MBeanException {

		String newline = auditor != null ? "listValidators()" : null;

		Connection connection = null;

		try {

			connection = getConnection();

			if (connection == null) {
				throw new SQLException(
						"Could not connect to the database.");
			}// : if

			ValidatorDAO validatorDAO = new ValidatorDAO (connection);

			List validatorNames = validatorDAO.getAllValidatorNames();

			// Names are wrapped in a MemberGroupsList, the list type listGroupMembers also uses.
			MemberGroupsList list = new MemberGroupsList(validatorNames.iterator());
			return listManager.registerList(list);
		} catch (IllegalArgumentException e) {
			auditOperationFailed(newline, e);
			throw (e);

		} catch (SQLException e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException(e);

		} catch (Exception e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException(e);

		} finally {
			DBConnection.closeConnection(connection);
		}
	}//:listAllValidators

	public void updateGroupValidator(String group, String validator) throws MBeanException, NotFoundException {
    
	    

		// Falls back to 'Unknown' when there is no current subject, the same rule getLogonUser
		// applies.
		String userName = SubjectUtils.getUsername(Security.getCurrentSubject());

		// if no subject then set username to unknown
		userName = (userName == null) ? "Unknown" : userName;
		
		String newline = auditor != null ? "updateGroupValidator(group = "
				+ group + ", validator = " + validator + ")" : null;

		Connection connection = null;

		try {

			connection = getConnection();

			GroupSecurityDao dao = new GroupSecurityDao(connection);

			dao.updateGroupValidator(group, validator, userName);
	
			connection.commit();
			
			auditOperationSucceeded(newline);

		} catch (IllegalArgumentException e) {
			auditOperationFailed(newline, e);
			throw (e);

		} catch (SQLException e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException(e);

		} catch (Exception e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException(e);

		} finally {
			DBConnection.closeConnection(connection);
		}
		
	}
	
	
	
	/**
	 * Used by the mutating methods after their own connection is returned. It takes a new
	 * connection, inserts one trail row with type, logon user and params, and commits. A failure
	 * here reaches the caller as MBeanException even though the caller's change is already
	 * committed.
	 */
	public void logTXToDatabase(String logType, String logonUser, String[] params)
			throws MBeanException {
		
		
		
		String newline = auditor != null ? "logTXToDatabase(logType = "
				+ logType + ", logonUser = " + logonUser + " + parameters = "
				+ params + ")" : null;

		Connection connection = null;

		try {
			

			connection = getConnection();

			AuditTrailDao dao = new AuditTrailDao (connection);
			
			// params are passed as given; the number and order of entries differ by type, as the
			// callers show.
			dao.insertAuditLog(logType, logonUser, params);
					
	
			connection.commit();
			
			auditOperationSucceeded(newline);

		} catch (IllegalArgumentException e) {
			auditOperationFailed(newline, e);
			throw (e);

		} catch (SQLException e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw new MBeanException(e);

		} catch (Exception e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException(e);

		} finally {
			DBConnection.closeConnection(connection);
		}
	}//: logTXToDatabase

/**
 * Changes which groups the principal named by group belongs to: it is removed from every group in
 * rmvMembers, then added to every group in addMembers, with one commit. Both arrays must be
 * non-null; empty arrays are allowed.
 */
public void setMembers(String group, String[] addMembers, String[] rmvMembers)
        throws MBeanException, NotFoundException {
    String newline = auditor != null ? "setMembers(group = " + group
            + ", addMembers = " + addMembers + ", rmvMembers = " + rmvMembers + ")" : null;

    String userName = getLogonUser();
    
    User user = null;

	Group memberGroupObject = null;

    
    Connection connection = null;

    
    
    
    try {
     
    		UserSecurityDao userDAO = null;
    		connection = getConnection();
        	GroupSecurityDao groupDAO = new GroupSecurityDao (connection);
        	userDAO = new UserSecurityDao (connection);
        	
        // Both lookups use group, not the array entries. The principal is resolved once as a user
        // or a group, and that result decides every add and remove below.
        user = userDAO.getUser(group);
        memberGroupObject = groupDAO.getGroup(group);

        // When the name is neither, a failure event is written but execution continues. No branch
        // below then matches, so nothing changes, the empty work is committed, a success event
        // follows, and no trail row is written.
        if ((user == null) && (memberGroupObject == null)) {
        	auditOperationFailed(newline, new SQLException ("Could not find member"));
        }

        // Removals run first. Each entry goes in the group position and group in the member
        // position, so by removeMemberFromGroup's (group, member) order the principal is taken out
        // of each listed group.
        for(int k=0;k<rmvMembers.length;k++){
            String member = rmvMembers[k];

        // A name that is both a user and a group matches neither removal branch.
        if ((user == null) && (memberGroupObject != null)) {
        	groupDAO.deleteGroupFromGroup(member, group);
        }//: if
        
        if ((user != null) && (memberGroupObject == null)){
        	groupDAO.deleteUserFromGroup(member, group);
        }//: if        
        
    }

		// Additions pass each entry as the target group and the principal's id as the member, the
		// same argument layout addMemberToGroup uses.
		for(int k=0;k<addMembers.length;k++){
			String member = addMembers[k];
           
			if ((user == null) && (memberGroupObject != null)) {
				groupDAO.addGroupToGroup(member, memberGroupObject.getGroupId(), userName);
        	}//: if
                
        	// Here a user match alone is enough, so a name that is both a user and a group is
        	// added as a user even though it was not removed above.
        	if (user != null) {
				groupDAO.addUserToGroup(member, user.getUserId(), userName);
        	}//: if
        }

		connection.commit();
		auditOperationSucceeded(newline);
}//: try
    catch (IllegalArgumentException e) {
    // In this method even IllegalArgumentException leads to a rollback attempt outside a WebLogic
    // transaction before it is rethrown.
    if (!isInTransaction()) {
    	try {
    		connection.rollback();
    	} catch (Exception ex) {
    		
    	}//: try/catch
    }//: if

        auditOperationFailed(newline, e);
        throw (e);
    } catch (SQLException e) {
        e.printStackTrace();
        if (!isInTransaction()) {
        	try {
        		connection.rollback();
        	} catch (Exception ex) {
        		
        	}//: try/catch
        }//: if

        auditOperationFailed(newline, e);
        throw new MBeanException(e);
    } catch (Exception e) {
        e.printStackTrace();
        if (!isInTransaction()) {
        	try {
        		connection.rollback();
        	} catch (Exception ex) {
        	}//: try/catch
        }//: if

        auditOperationFailed(newline, e);
        throw new MBeanException (e);

    } finally {
    	DBConnection.closeConnection(connection);
    }
    
    String type = null;
    String groupName = group;
    String addedMembers = "";
    String removedMembers = "";
    
    
	  if ((user == null) && (memberGroupObject != null)) {
			type = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
	  }//: if
	  
	  if (user != null) {
		 type = AuditTrail.USER_GROUP_ACCESS_UPDATED;
	  }//: if
		
	  if (type != null) {
	    List aList=new ArrayList();
	    List rList=new ArrayList();
	
	    for (int i = 0; i < addMembers.length; i++) {
	    	aList.add(addMembers[i]);
	    }
	    for (int i = 0; i < rmvMembers.length; i++) {
	    	rList.add(rmvMembers[i]);
	    }
	    
	    // Names in both arrays are dropped from the removal list. Example: add [a, b] and remove
	    // [b, c] leave rList [c], so both lists are non-empty and the UPDATED type stays, with
	    // 'a,b' added and 'c' removed.
	    rList.removeAll(aList);
	
	    //Narrow the type to added or removed when only one kind of change happened.
	    if(AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED.equals(type)) {
	        // Example: add [a] and remove [a] leave rList empty, giving the ADDED type with 'a'.
	        // With both lists empty none of the three checks fires, the UPDATED type stays, and
	        // the last branch logs empty added and removed strings.
	        if (aList.size() > 0 && rList.size() == 0) {
	            type = AuditTrail.ADMINISTRATIVE_GROUPS_ADDED;
	        }
	        if (aList.size() == 0 && rList.size() > 0) {
	            type = AuditTrail.ADMINISTRATIVE_GROUPS_REMOVED;
	        }
	        if (aList.size() > 0 && rList.size() > 0) {
	            type = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
	        }
	    }
	    else if(AuditTrail.USER_GROUP_ACCESS_UPDATED.equals(type)) {
	        if (aList.size() > 0 && rList.size() == 0) {
	            type = AuditTrail.USER_GROUP_ACCESS_ADDED;
	        }
	        if (aList.size() == 0 && rList.size() > 0) {
	            type = AuditTrail.USER_GROUP_ACCESS_REMOVED;
	        }
	        if (aList.size() > 0 && rList.size() > 0) {
	            type = AuditTrail.USER_GROUP_ACCESS_UPDATED;
	        }
	    }
	    
	    
	    // ADDED types log group and the joined added names as two parameters; UPDATED types add a
	    // third parameter for removed names.
	    if(AuditTrail.ADMINISTRATIVE_GROUPS_ADDED.equals(type) || AuditTrail.USER_GROUP_ACCESS_ADDED.equals(type)) {
	        for(int i=0;i<aList.size();i++){
	            // Joins names with commas and no trailing comma: [a, b, c] gives 'a,b,c'.
	            addedMembers = addedMembers +(String)aList.get(i)+(i==aList.size()-1?"":",");
	        }
	        
	                
	        logTXToDatabase(type, userName, new String [] { groupName, addedMembers });
	    }
	    else if(AuditTrail.ADMINISTRATIVE_GROUPS_REMOVED.equals(type) || AuditTrail.USER_GROUP_ACCESS_REMOVED.equals(type)) {
	        for(int i=0;i<rList.size();i++){
	            // The removed names are collected into addedMembers, which is the second parameter
	            // in this branch.
	            addedMembers = addedMembers +(String)rList.get(i)+(i==rList.size()-1?"":",");
	        }
	               
	       logTXToDatabase(type, userName, new String [] { groupName, addedMembers });
	    }
	    else if(AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED.equals(type)|| AuditTrail.USER_GROUP_ACCESS_UPDATED.equals(type) ) {
	
	        // Added and removed names are joined separately, and the removed list no longer holds
	        // any name that also appears in the added list.
	        for(int i=0;i<aList.size();i++){
	            addedMembers = addedMembers +(String)aList.get(i)+(i==aList.size()-1?"":",");
	        }
	        
	        for(int i=0;i<rList.size();i++){
	            removedMembers = removedMembers +(String)rList.get(i)+(i==rList.size()-1?"":",");
	        }
	                
	        logTXToDatabase(type, userName, new String [] { groupName, addedMembers, removedMembers });
	    }

	}//: if

}//: setMembers

/**
 * Passes logType, user and updatedBy to the trail DAO's updateTxLogByUser and commits.
 * IllegalArgumentException is rethrown unchanged; other failures are audited and wrapped.
 */
public void updateTxLogByUser(String logType, String user, String updatedBy)
		throws MBeanException {

	String newline = auditor != null ? "updateTxLogByUser(logType = "
			+ logType + ", user = " + user + ", updatedBy = "
			+ updatedBy + ")" : null;
	Connection connection = null;

	try {
		connection = getConnection();
		AuditTrailDao dao = new AuditTrailDao (connection);
		
		dao.updateTxLogByUser(logType, user, updatedBy);
		connection.commit();
		auditOperationSucceeded(newline);

	} catch (IllegalArgumentException e) {
		auditOperationFailed(newline, e);
		throw (e);

	} catch (SQLException e) {
		e.printStackTrace();
		auditOperationFailed(newline, e);
		throw new MBeanException(e);

	} catch (Exception e) {
		auditOperationFailed(newline, e);
		e.printStackTrace();
		throw new MBeanException(e);

	} finally {
		DBConnection.closeConnection(connection);
	}

}
    
/**
 * Name of the subject on the current thread, or 'Unknown' when there is none, so trail rows and
 * DAO calls get a non-null name.
 */
public String getLogonUser () {
    
    String result = SubjectUtils.getUsername(Security.getCurrentSubject());
    result = (result == null) ? "Unknown" : result;
    
    return result;
    
    
}//: getLogonUser
    
/**
 * Each call gets a connection from DBConnection's pool. Several callers still check for null
 * afterwards, and the methods here hand it back through DBConnection.closeConnection in a finally
 * block.
 */
private Connection getConnection () throws MBeanException {
    
    return DBConnection.getPooledConnection();
    
}//: getConnection()


/**
 * Resolves the application's id by name, inserts the permission under that id with the logon user,
 * then replaces the Permission instance. Failures are audited and wrapped;
 * IllegalArgumentException is rethrown unchanged.
 */
public void createPermission(String appName, String permName)
		throws MBeanException {
	String userName = getLogonUser();
    String newline = auditor != null ? "createPermission(appName = "
            + appName + ", permission = " + permName
            + ", Created by = " + userName + ")" : null;
	Connection connection = null;
	
	try {
	    
	    connection = getConnection();
	    if (connection == null)
			throw new SQLException(
					"Connection failure: Could not connect to the database.");

			ApplicationSecurityDao appDAO = new ApplicationSecurityDao(
					connection);

			// An unknown application is reported as SQLException, so it reaches the caller wrapped
			// in MBeanException.
			Application app = appDAO.getApplication(appName);
			if (app == null) {
				throw new SQLException("Application " + appName + " does not exist!");
			}
			int appPk = app.getId();

			PermissionSecurityDao appPermDAO = new PermissionSecurityDao(
					connection);

			appPermDAO.insertPermssion(appPk, permName, userName);
			// Replaced only after the insert returned, so getPosition then works from a new object
			// instead of the one built before this change.
			permission = new Permission();

			auditOperationSucceeded(newline);
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
			auditOperationFailed(newline, e);
			throw (e);
		} catch (SQLException e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException(e);

		} catch (Exception e) {
			auditOperationFailed(newline, e);
			e.printStackTrace();
			throw new MBeanException(e);

		} finally {
			DBConnection.closeConnection(connection);
		}//: try/catch
		
	}//: createPermission
    
	/**
	 * Deletes a permission by primary key and, on success, replaces the Permission instance as
	 * createPermission does. The audit message uses the name deletePermission.
	 */
	public void removePermission(Integer permissionPK) throws MBeanException {
		String userName = getLogonUser();
	    String newline = auditor != null ? "deletePermission(permission = "
	            + permissionPK + ", Created by = " + userName + ")" : null;
		Connection connection = null;
		
		try {
		    
		    connection = getConnection();
		    if (connection == null)
				throw new SQLException(
						"Connection failure: Could not connect to the database.");

				PermissionSecurityDao appPermDAO = new PermissionSecurityDao(
						connection);

				appPermDAO.deletePermssion(permissionPK);
				// Reached only after deletePermssion returns; a failed delete leaves the earlier
				// Permission instance in place.
				permission = new Permission();
				auditOperationSucceeded(newline);
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				auditOperationFailed(newline, e);
				throw (e);
			} catch (SQLException e) {
				auditOperationFailed(newline, e);
				e.printStackTrace();
				throw new MBeanException(e);

			} catch (Exception e) {
				auditOperationFailed(newline, e);
				e.printStackTrace();
				throw new MBeanException(e);

			} finally {
				DBConnection.closeConnection(connection);
			}//: try/catch
			
		}//: removePermission
	
	}//: class CASAuthenticatorImpl
