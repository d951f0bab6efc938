/*
 * Offers user, group, application, permission and audit operations over a relational store. Most
 * public methods open their own connection from DBConnection, work through DAO objects bound to
 * that connection and close it in a finally block. Most writing methods take the acting user from
 * SecurityContextUtils, add an AuditTrail entry for the change and commit once after all writes;
 * their catch blocks roll back unless isInTransaction returns true, rethrow CASSecurityException
 * unchanged and wrap any other failure in one. Methods that change group membership compare the
 * member's authenticator before and after the change and reset the user's password policy
 * attributes when it differs. Composite methods such as modifyUserProfile and addMemberToGroups
 * chain other public methods, so each step commits on its own.
 */
package com.fentaro.security.providers.util;

import com.fentaro.security.providers.authentication.CASSecurityException;
import com.fentaro.security.providers.authentication.PasswordPolicyValidator;
import com.fentaro.security.providers.authentication.dao.AccessDAO;
import com.fentaro.security.providers.authentication.dao.ApplicationSecurityDao;
import com.fentaro.security.providers.authentication.dao.AuditTrailDao;
import com.fentaro.security.providers.authentication.manageable.DBConnection;
import com.fentaro.security.providers.authentication.dao.GroupSecurityDao;
import com.fentaro.security.providers.authentication.dao.PasswordHistoryDAO;
import com.fentaro.security.providers.authentication.dao.PermissionSecurityDao;
import com.fentaro.security.providers.authentication.dao.UserSecurityDao;
import com.fentaro.security.providers.authentication.dao.ValidatorDAO;
import com.fentaro.security.providers.authentication.manageable.Application;
import com.fentaro.security.providers.authentication.manageable.AuditTrail;
import com.fentaro.security.providers.authentication.manageable.Group;
import com.fentaro.security.providers.authentication.manageable.Permission;
import com.fentaro.security.providers.authentication.manageable.User;
import com.fentaro.security.providers.authentication.vo.ValidatorVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * No connection outlives a call: every method that touches the database declares its Connection
 * locally, obtains it inside the try block and passes it to DBConnection.closeConnection in
 * finally, which also runs when acquisition failed and the variable is still null.
 */
public class DBSecurityService {

	private static Logger logger = Logger.getLogger(DBSecurityService.class);
	/**
	 * Builds the text of CASSecurityException messages from a CasSecurityError key plus arguments,
	 * such as the user name for USERID_ALREADY_EXISTS.
	 */
	private MessageUtils messageUtil = new MessageUtils();
	/**
	 * Public, and replaced by createPermission and removePermission; getPosition queries whichever
	 * instance is current, so a caller holding the earlier reference keeps the earlier object.
	 */
	public Permission permission = new Permission();

	/**
	 * The question and answer names are routed by getUserProperty and setUserProperty to dedicated
	 * fields instead of the generic property store, and removeUserProperty ignores them;
	 * EMAIL_PROPERTY gets no special routing in this class and is treated like any other property
	 * name.
	 */
	public static final String SECURITY_QUESTION_PROPERTY = "SECURITY_QUESTION_PROPERTY";
	public static final String SECURITY_ANSWER_PROPERTY = "SECURITY_ANSWER_PROPERTY";
	public static final String EMAIL_PROPERTY = "EMAIL_PROPERTY";



	/**
	 * Converts the caller's asterisk wildcard into the percent form used by SQL LIKE patterns, so
	 * "adm*" becomes "adm%" and "*ops*" becomes "%ops%"; the regex escapes the asterisk so it
	 * matches literally. A null expression passes through unchanged and reaches the DAO as null.
	 */
	private String dbWildcard(String expression) {
		if (expression != null) {
			expression = expression.replaceAll("\\*", "%");
		}
		return expression;
	}

	/**
	 * Maps each given group name to the administrative roles it holds through recursive membership
	 * in the administrator groups. Without errors every listed group gets an entry, possibly an
	 * empty list. A group inside USER_ADMINISTRATORS and GROUP_ADMINISTRATORS maps to those two
	 * names in that order, while an application administrator gets only APPLICATION_ADMINISTRATORS
	 * because the other three checks are skipped for it.
	 */
	public HashMap<String, ArrayList<String>> getGroupAdminRoles(List<String> groups) {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		Connection conn = null;
		try {
			// A null or empty list returns the empty map before any connection is opened; the
			// finally block then receives a null connection.
			if (groups == null || groups.isEmpty()) {
				return map;
			}

			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			boolean isAppAdmin = false;

			for (int i=0; i<groups.size(); i++) {
				ArrayList<String> adminRoles = new ArrayList<String> ();
				String group = groups.get(i);
				// The group is passed as the member and the administrator group as the container,
				// with recursive set, so membership through nested groups also counts.
				isAppAdmin = dao.isMember(Application.APPLICATION_ADMINISTRATORS, group, true);
				if (isAppAdmin) {
					adminRoles.add(Application.APPLICATION_ADMINISTRATORS);
					map.put(group, adminRoles);
				} else {
					if (dao.isMember(Application.USER_ADMINISTRATORS, group, true)) {
						adminRoles.add(Application.USER_ADMINISTRATORS);
					}
					if (dao.isMember(Application.GROUP_ADMINISTRATORS, group, true)) {
						adminRoles.add(Application.GROUP_ADMINISTRATORS);
					}
					if (dao.isMember(Application.ROLE_ASSGN_ADMINISTRATORS, group, true)) {
						adminRoles.add(Application.ROLE_ASSGN_ADMINISTRATORS);
					}
					map.put(group, adminRoles);
				}
			}
		} catch (SQLException e) {
			// Failures are only logged, never thrown: the caller gets the map as filled before the
			// error, possibly covering only the first few groups.
			logger.error("Exception", e);
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return map;
	}

	/**
	 * Maps each application name to the permission names the DAO returns for it; a name listed
	 * twice is simply looked up again and overwrites its entry. Like getGroupAdminRoles it logs
	 * failures instead of throwing, so the map may cover only the applications processed before an
	 * error.
	 */
	public HashMap<String, ArrayList<String>> gePermissionsByApplication(List<String> applications) {
		HashMap<String, ArrayList<String>> map = new HashMap<String, ArrayList<String>>();
		Connection conn = null;
		try {

			if (applications == null || applications.isEmpty()) {
				return map;
			}

			conn = DBConnection.getLocalConnection();

			for (int i=0; i<applications.size(); i++) {
				String application = applications.get(i);
				// A fresh DAO per iteration, all bound to the one connection opened above.
				PermissionSecurityDao dao = new PermissionSecurityDao(conn);
				// The cast requires the DAO result to be an ArrayList; any other List type raises
				// ClassCastException, which the generic catch below logs.
				ArrayList<String> permissions = (ArrayList<String>) dao.gePermissionsByApplication(application);
				map.put(application, permissions);
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
		} catch (Exception e) {
			logger.error("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return map;
	}

	/**
	 * Creates a user with a password but no profile fields, acting as the logged-on user. The
	 * steps run on one connection in this order: duplicate check, password validation, user
	 * insert, password history insert, audit entry, commit; a failure at any step reaches a catch
	 * block that rolls back before rethrowing.
	 */
	public void createUser(String user, String password, String description)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());

			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			// An existing user name stops creation before any write, with USERID_ALREADY_EXISTS
			// carrying the name as its argument.
			if (userDao.getUser(user) != null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_ALREADY_EXISTS, new String[] {user}));
			}

			PasswordHistoryDAO historyDao = new PasswordHistoryDAO(conn);
			ValidatorDAO authDao = new ValidatorDAO(conn);
			// The default authenticator both validates the plain password and produces the crypt
			// stored on the user row; a rejected password throws INVALID_PASSWORD before anything
			// is inserted.
			ValidatorVO validatorVO = authDao.getDefaultAuthenticator();
			if (!validatorVO.getValidator().validate(password, validatorVO)) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.INVALID_PASSWORD, null));
			}
			User userObject = new User();
			userObject.setUserName(user);
			userObject.setDescription(description);
			userObject.setPasswordCrypt(validatorVO.getValidator().encrypt(password));
			userObject.setCreateUser(logonUser);
			userDao.insertUser(userObject);
			// The history entry is encrypted by the validator the password policy picks for this
			// user, looked up only after the user row is inserted, which can differ from the
			// default validator used for the stored crypt.
			PasswordPolicyValidator policyValidator = new PasswordPolicyValidator(conn);
			historyDao.insertPassword(user,
					policyValidator.getValidator(user).encrypt(password));

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.USER_CREATED, logonUser, new String[]{user});

			// The only commit, reached after every write has succeeded.
			conn.commit();
			logger.info(String.format("user created:  user {%s} ", user));
		} catch (SQLException e) {
			logger.error("Exception", e);
			// isInTransaction returns false in this class, so rollback runs here; errors from
			// rollback itself are dropped so the caller sees the original failure.
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Adds only the profile record, filling the remaining addUserProfile arguments with no user
	 * type, an unlocked account, no location and the logged-on user as requester.
	 */
	public Integer addUserToProfile(String userName, String firstName, String middleName, String lastName, String title, String email, Boolean isActive )
	throws CASSecurityException {
		String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
		return addUserProfile(userName, firstName, middleName, lastName, title, email, isActive, null, new Boolean(false), null, logonUser);
	}

	/**
	 * Inserts a profile row built from the given fields and returns the id the DAO reports for it.
	 * Unlike createUser it writes no password, history or audit entry and does not check whether
	 * the user name already exists.
	 */
	public Integer addUserProfile(String user, String firstName, String middleName, String lastName, String title, String email, Boolean isActive, String userType, Boolean isAccountLocked, String location, String requestedBy)
	throws CASSecurityException
	{
		Connection conn = null;
		try {

			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			User userObject = new User();
			userObject.setUserName(user);
			userObject.setLastName(lastName);
			userObject.setFirstName(firstName);
			userObject.setMiddleName(middleName);
			userObject.setTitle(title);
			userObject.setEmailAddress(email);
			userObject.setEnabled(isActive);
			userObject.setCreateUser(requestedBy);
			userObject.setUserTypeCode(userType);
			userObject.setAccountLocked(isAccountLocked);
			userObject.setLocationCode(location);
			// The id is boxed and returned only after commit succeeds; on any failure the method
			// throws instead.
			int userProfileId = userDao.addUserProfile(userObject);

			conn.commit();
			logger.info(String.format("user profile added:  user {%s} ", user));
			return new Integer(userProfileId);
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Full account creation: the same duplicate check and password handling as the three-argument
	 * createUser, plus the profile fields, written as both a user row and a profile row in one
	 * transaction. The requestedBy argument, not the security context, is recorded as creator and
	 * as audit actor, and the profile id is returned.
	 */
	public Integer createUser(String user, String password, String description, String firstName, String middleName, String lastName, String title, String email, Boolean isActive, String userType, Boolean isAccountLocked, String location, String requestedBy)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			if (userDao.getUser(user) != null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_ALREADY_EXISTS, new String[] {user}));
			}

			PasswordHistoryDAO historyDao = new PasswordHistoryDAO(conn);
			ValidatorDAO authDao = new ValidatorDAO(conn);
			ValidatorVO validatorVO = authDao.getDefaultAuthenticator();
			if (!validatorVO.getValidator().validate(password, validatorVO)) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.INVALID_PASSWORD, null));
			}
			User userObject = new User();
			userObject.setUserName(user);
			userObject.setDescription(description);
			userObject.setPasswordCrypt(validatorVO.getValidator().encrypt(password));
			userObject.setCreateUser(requestedBy);
			userObject.setLastName(lastName);
			userObject.setFirstName(firstName);
			userObject.setMiddleName(middleName);
			userObject.setTitle(title);
			userObject.setEmailAddress(email);
			userObject.setEnabled(isActive);
			userObject.setUserTypeCode(userType);
			userObject.setAccountLocked(isAccountLocked);
			userObject.setLocationCode(location);
			userDao.insertUser(userObject);
			// insertUser runs first and addUserProfile second with the same populated User object,
			// so both rows are built from identical values.
			int userProfileId = userDao.addUserProfile(userObject);
			PasswordPolicyValidator policyValidator = new PasswordPolicyValidator(conn);
			historyDao.insertPassword(user
					, policyValidator.getValidator(user).encrypt(password)
			);

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			// The audit actor is requestedBy; this overload never looks up the logged-on user.
			auditDao.insertAuditLog(AuditTrail.USER_CREATED, requestedBy, new String[]{user});
			conn.commit();
			logger.info(String.format("user created:  user {%s} ", user));
			return new Integer(userProfileId);
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Overwrites the description with no existence check and no audit entry; the logged-on user is
	 * not consulted.
	 */
	public void setUserDescription(String user, String description)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			userDao.updateDescription(user, description);
			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Returns null both for an unknown user and for a stored null description, so the result
	 * cannot tell those cases apart; nothing is written, so the catch blocks skip rollback.
	 */
	public String getUserDescription(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		String description = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			User entry = userDao.getUser(user);
			if (entry != null) {
				description = entry.getDescription();
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return description;
	}

	/**
	 * Deletes a user and logs USER_DELETED with the logged-on user as actor.
	 */
	public void removeUser(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());

			conn = DBConnection.getLocalConnection();

			// Only a null name is rejected; the name is not looked up before deleteUser runs.
			if (user == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_NOT_EXISTS, new String[] {user}));
			}
			UserSecurityDao userDao = new UserSecurityDao(conn);
			userDao.deleteUser(user);
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.USER_DELETED, logonUser, new String[]{user});
			conn.commit();
			logger.info(String.format("user removed:  user {%s} ", user));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Enables or disables a user. The previous state is read first, defaulting to false for an
	 * unknown user, so that an audit entry is written only for a change: USER_ACTIVATED when the
	 * new status is true, USER_DEACTIVATED when false.
	 */
	public void setUserStatus(String user, Boolean status)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);

			User entry = userDao.getUser(user);
			Boolean oldValue = entry != null ? new Boolean(entry.isEnabled()) : new Boolean(false);

			userDao.updateStatus(user, status, logonUser);

			// Both states are compared as text, for example "false" against "true" when a disabled
			// user is activated. A null status fails at booleanValue after updateStatus has run,
			// and the catch block rolls that update back.
			if (AuditTrail.isColumnUpdated(String.valueOf(oldValue.booleanValue()), String.valueOf(status.booleanValue()))) {
				AuditTrailDao auditDao = new AuditTrailDao(conn);
				String logType = (status.booleanValue()) ? AuditTrail.USER_ACTIVATED : AuditTrail.USER_DEACTIVATED;
				auditDao.insertAuditLog(logType, logonUser, new String[]{user});
			}
			conn.commit();
			logger.info(String.format("user status updated:  user {%s},  active {%s}", user, status.booleanValue()));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Reports false for an unknown user instead of throwing, unlike getUserAccountLockedStatus.
	 */
	public Boolean getUserStatus(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		Boolean status = new Boolean(false);
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			User entry = dao.getUser(user);
			if (entry != null) {
				status = new Boolean(entry.isEnabled());
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return status;
	}

	/**
	 * Writes one user property and audits changes to the security question or answer.
	 */
	public void setUserProperty(String user, String propertyName, String propertyValue)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			// The old value is read through getUserProperty, which opens and closes its own
			// connection before this method opens its one, so that read is outside this
			// transaction. For the question or answer names a missing user makes the read fail, so
			// nothing is written.
			String oldValue = getUserProperty(user, propertyName);
			conn = DBConnection.getLocalConnection();
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			UserSecurityDao dao = new UserSecurityDao(conn);
			// Question and answer go through dedicated DAO updates; every other name is stored
			// with setProperty.
			if (SECURITY_QUESTION_PROPERTY.equals(propertyName)) {
				dao.updateSecurityQuestion(user, propertyValue);
			} else if (SECURITY_ANSWER_PROPERTY.equals(propertyName)) {
				dao.updateSecurityAnswer(user, propertyValue);
			} else {
				dao.setProperty(user, propertyName, propertyValue);
			}

			// Only question and answer changes are audited, and only when isColumnUpdated accepts
			// the old and new values; generic property changes leave no audit entry.
			if ((SECURITY_QUESTION_PROPERTY.equals(propertyName) || SECURITY_ANSWER_PROPERTY.equals(propertyName))
					&& AuditTrail.isColumnUpdated(oldValue, propertyValue)) {
				String logType = (SECURITY_QUESTION_PROPERTY.equals(propertyName)) ? AuditTrail.SEC_QUESTION_CHANGED : AuditTrail.SEC_ANSWER_CHANGED;
				AuditTrailDao auditDao = new AuditTrailDao(conn);
				auditDao.insertAuditLog(logType, logonUser, new String[]{user});
			}
			conn.commit();
			logger.info(String.format("user property updated:  user {%s},  property name {%s}", user, propertyName));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Changes a password after the caller proves knowledge of the old one; an unknown user throws
	 * USERID_NOT_EXISTS first.
	 */
	public void changeUserPassword(String user, String oldPassword, String newPassword)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());

			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			PasswordPolicyValidator validator = new PasswordPolicyValidator(conn);
			User entry = userDao.getUser(user);
			if (entry == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_NOT_EXISTS, new String[] {user}));
			}
			if (entry != null) {
				// The old password is encrypted with the user's policy validator and compared as a
				// string with the stored crypt, so the check holds only while that validator gives
				// the same output for the same input.
				String crypt = validator.getValidator(user).encrypt(oldPassword);

				if (!entry.getPasswordCrypt().equals(crypt)) {
					throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.INVALID_OLD_PASSWORD, new String[] {user}));
				}
				PasswordHistoryDAO historyDao = new PasswordHistoryDAO(conn);
				AccessDAO accessDao = new AccessDAO(conn);

				// Policy checks on the new password run only after the old password matched; a
				// rejection throws INVALID_NEW_PASSWORD with no arguments.
				boolean validateSucceeded = validator.validatePasswordChange(user, newPassword);
				if (!validateSucceeded) {
					throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.INVALID_NEW_PASSWORD, null));
				}
				// The new password is encrypted separately for the history table and for the user
				// row; history is written first, and both writes share one transaction.
				historyDao.insertPassword(user, validator.getValidator(user).encrypt(newPassword));
				userDao.updatePassword(user,validator.getValidator(user).encrypt(newPassword));
				// Refreshes the date AccessDAO keeps for the user, the value getLastAccessDate
				// returns.
				accessDao.updateDate(user);
				AuditTrailDao auditDao = new AuditTrailDao(conn);
				auditDao.insertAuditLog(AuditTrail.PASSWORD_CHANGED, logonUser, new String[]{user});
				conn.commit();
				logger.info(String.format("user password changed:  user {%s} ", user));
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Shorthand for a permanent, non-temporary reset.
	 */
	public void resetUserPassword(String user, String newPassword)
	throws CASSecurityException
	{
		resetUserPassword(user, newPassword, Boolean.FALSE);
	}

	/**
	 * Sets a new password without the old one, audited as PASSWORD_RESET under the logged-on user.
	 * The user must exist and the password must pass validatePasswordReset; a null temporary flag
	 * fails when unboxed after validation, and the catch block rolls back.
	 */
	public void resetUserPassword(String user, String newPassword, Boolean temporary)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());

			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			PasswordPolicyValidator validator = new PasswordPolicyValidator(conn);
			PasswordHistoryDAO historyDao = new PasswordHistoryDAO(conn);
			AccessDAO accessDao = new AccessDAO(conn);

			User entry = userDao.getUser(user);
			if (entry == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_NOT_EXISTS, new String[] {user}));
			}
			boolean validateSucceed = validator.validatePasswordReset(user, newPassword);
			if (!validateSucceed) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.INVALID_NEW_PASSWORD, new String[] {user}));
			}
			// a temporary password is recorded as already expired
			if (temporary) {
				historyDao.insertExpiredPassword(user
						, validator.getValidator(user).encrypt(newPassword)
				);
			} else {
				historyDao.insertPassword(user
						, validator.getValidator(user).encrypt(newPassword)
				);
			}
			// In both branches the user row is updated after the history entry, so the two writes
			// commit or roll back together.
			userDao.updatePassword(user,validator.getValidator(user).encrypt(newPassword));
			accessDao.updateDate(user);
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.PASSWORD_RESET, logonUser, new String[]{user});
			conn.commit();
			logger.info(String.format("user password reset:  user {%s} ", user));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}


	/**
	 * Updates the name and email fields and audits USER_DETAILS_UPDATED when the email changes; an
	 * unknown user throws USERID_NOT_EXISTS before any write.
	 */
	public void updateUserProfile(String userName, String firstName, String middleName, String lastName, String email)
	throws CASSecurityException
	{
		Connection conn = null;
		User user = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			user = userDao.getUser(userName);
			if (user == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_NOT_EXISTS, new String[] {userName}));
			} else {
				// The stored profile array is read before the update, so it still holds the
				// previous values.
				String[] oldUserProfile = userDao.getUserProfile(userName);
				// The value at index 11 of that array is what the audit entry records as the old
				// value, while the change test below compares the User object's email address with
				// the new email; parameters are user name, old value and new email in that order.
				String oldValue = oldUserProfile[11];
				userDao.updateUserProfile(userName,firstName,middleName,lastName,email,logonUser);

				if (AuditTrail.isColumnUpdated(user.getEmailAddress(), email)) {
					AuditTrailDao auditDao = new AuditTrailDao(conn);
					auditDao.insertAuditLog(AuditTrail.USER_DETAILS_UPDATED, logonUser, new String[]{userName, oldValue, email});
				}
				conn.commit();
				logger.info(String.format("user profile updated: user {%s}", userName));
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Overwrites the location code, recording the logged-on user with it; no audit entry.
	 */
	public void setUserLocation(String user, String location)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			dao.updateUserLocation(user, location, logonUser);

			conn.commit();
			logger.info(String.format("user location updated:  user {%s}, location {%s}", user, location));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Applies a full profile edit through six update calls in sequence. Each call opens, commits
	 * and closes its own connection, so a failure in a later step, for example a null isEnabled
	 * reaching setUserStatus, leaves the earlier steps committed.
	 */
	public void modifyUserProfile(String userName, String firstName, String middleName, String lastName, String email, String description, Boolean isEnabled, String userType, Boolean isAccountLocked, String location)
	throws CASSecurityException
	{
		updateUserProfile(userName, firstName, middleName, lastName, email);
		setUserDescription(userName, description);
		setUserStatus(userName, isEnabled);
		setUserType(userName, userType);
		setUserAccountLockedStatus(userName, isAccountLocked);
		setUserLocation(userName, location);
	}

	/**
	 * Returns users whose names match the wildcard after asterisks become percent signs; the
	 * maximum is passed straight to the DAO.
	 */
	public List<User> listUsers(String userNameWildcard, int maximumToReturn)
	throws CASSecurityException
	{
		List<User> list = null;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			list = dao.getUserList(dbWildcard(userNameWildcard), maximumToReturn);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return list;
	}

	/**
	 * True exactly when getUser finds a row for the name.
	 */
	public boolean userExists(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			return (dao.getUser(user) != null);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Reads one user property. Question and answer come from the User record, so for those two
	 * names a missing user raises NullPointerException, which surfaces as CASSecurityException;
	 * other names go to getProperty.
	 */
	public String getUserProperty(String user, String propertyName)
	throws CASSecurityException
	{
		Connection conn = null;
		String value = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			if (SECURITY_QUESTION_PROPERTY.equals(propertyName)) {
				value = dao.getUser(user).getSecurityQuestion();
			} else if (SECURITY_ANSWER_PROPERTY.equals(propertyName)) {
				value = dao.getUser(user).getSecurityAnswer();
			} else {
				value = dao.getProperty(user, propertyName);
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return value;
	}

	/**
	 * Returns the date AccessDAO holds for the user, which changeUserPassword and
	 * resetUserPassword refresh.
	 */
	public Date getLastAccessDate(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			AccessDAO dao = new AccessDAO(conn);
			return dao.getDate(user);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * A null email returns null before any connection is opened; an email with no matching user
	 * also returns null.
	 */
	public String getUserNameByEmail(String email)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			if (email == null) {
				return null;
			}
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			User entry = dao.getUserByEmail(email);
			return (entry == null) ? null : entry.getUserName();
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Drops every group membership of a user and, when that changes the authenticator resolved for
	 * the user, resets the user's password policy attributes in the same transaction. For a name
	 * that is not a user nothing is deleted, but the commit and log line still run.
	 */
	public void removeUserFromGroups(String member)
	throws CASSecurityException
	{
		Connection conn = null;
		User user = null;
		try {
			conn = DBConnection.getLocalConnection();
			ValidatorDAO authDao = new ValidatorDAO(conn);
			PasswordPolicyValidator passwordPolicy = new PasswordPolicyValidator(conn);
			UserSecurityDao userDao = new UserSecurityDao(conn);
			user = userDao.getUser(member);
			if (user != null) {
				// The authenticator is read before and after the delete; if a user whose groups
				// gave validator id 3 resolves to another id afterwards, the reset runs. The reset
				// is skipped when either lookup returns null.
				ValidatorVO prevPolicy = authDao.getAuthenticator(member);
				GroupSecurityDao groupDao = new GroupSecurityDao(conn);
				groupDao.deleteUserFromGroups(member);
				ValidatorVO newPolicy = authDao.getAuthenticator(member);
				if (prevPolicy != null && newPolicy != null && prevPolicy.getId() != newPolicy.getId()) {
					logger.info(String.format("password policy update: member {%s} previous policy {%s} new policy {%s}", member, prevPolicy.getName(), newPolicy.getName()));
					passwordPolicy.resetUserPasswordPolicyAttributes(member);
				}
			}
			conn.commit();
			logger.info(String.format("removed user from all groups: user {%s}", member));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Returns the DAO's profile array without checks; read-only.
	 */
	public String[] getUserProfile(String userName)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			return userDao.getUserProfile(userName);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * A null result from the DAO becomes an empty array, so the result is never null.
	 */
	public String[] getUserPropertyNames(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			String[] pNames = dao.getPropertyNames(user);

			return pNames == null ? new String[0] : pNames;
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Deletes one generic property; the security question and answer names are silently ignored,
	 * so neither can be removed here, and commit runs in both cases.
	 */
	public void removeUserProperty(String user, String propertyName)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			if ((!(SECURITY_QUESTION_PROPERTY.equals(propertyName))) && (!(SECURITY_ANSWER_PROPERTY.equals(propertyName)))) {
				dao.deleteProperty(user, propertyName);
				logger.info(String.format("property removed: user {%s}, property name {%s}", user, propertyName));
			}

			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * An unknown user throws USERID_NOT_EXISTS here instead of yielding false as getUserStatus
	 * does.
	 */
	public Boolean getUserAccountLockedStatus(String user)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			User entry = dao.getUser(user);
			if (entry == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_NOT_EXISTS, new String[] {user}));
			}
			return new Boolean(entry.isAccountLocked());
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Locks or unlocks an existing user, auditing ACCOUNT_LOCKED or ACCOUNT_UNLOCKED only when the
	 * state changes.
	 */
	public void setUserAccountLockedStatus(String user, Boolean status)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());

			UserSecurityDao dao = new UserSecurityDao(conn);
			User entry = dao.getUser(user);
			if (entry == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.USERID_NOT_EXISTS, new String[] {user}));
			}

			Boolean oldValue = new Boolean(entry.isAccountLocked());
			// The old state comes from the User record read before this update. A null status
			// fails at booleanValue below after the update has run, and the catch block rolls it
			// back.
			dao.updateAccountLockedStatus(user, status, logonUser);

			if (AuditTrail.isColumnUpdated(String.valueOf(oldValue.booleanValue()), String.valueOf(status.booleanValue()))) {
				AuditTrailDao auditDao = new AuditTrailDao(conn);
				String logType = (status.booleanValue()) ? AuditTrail.ACCOUNT_LOCKED : AuditTrail.ACCOUNT_UNLOCKED;
				auditDao.insertAuditLog(logType, logonUser, new String[]{user});
			}
			logger.info(String.format("User lockout status updated: user {%s}, status {%s}", user, status.booleanValue()));

			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Overwrites the user type code, recording the logged-on user; no existence check and no audit
	 * entry.
	 */
	public void setUserType(String user, String userType)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			UserSecurityDao dao = new UserSecurityDao(conn);
			dao.updateUserType(user, userType, logonUser);
			logger.info(String.format("User type updated: user {%s}, type {%s}", user, userType));

			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Creates a group owned by the logged-on user and logs GROUP_CREATED; an existing name throws
	 * GROUP_ALREADY_EXISTS before any insert.
	 */
	public void createGroup(String group, String description)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			if (groupDao.groupExist(group)) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.GROUP_ALREADY_EXISTS, new String[] {group}));
			}
			Group groupObj = new Group();
			groupObj.setName(group);
			groupObj.setDescription(description);
			groupObj.setUser(logonUser);
			groupDao.insertGroup(groupObj);
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.GROUP_CREATED, logonUser, new String[]{group});

			conn.commit();
			logger.info(String.format("group created:  group {%s} ", group));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}
	/**
	 * Links an application to a group by name, recording the acting user on the Group object;
	 * nothing here checks that either side exists, and no audit entry is written.
	 */
	public void addGroupToApplication(String group, String appName) throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			Group groupObj = new Group();
			groupObj.setName(group);
			groupObj.setUser(logonUser);
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			dao.assignApplicationToGroup(appName, groupObj);
			conn.commit();
			logger.info(String.format("added group to application:  group {%s}, application {%s} ", group, appName));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}
	/**
	 * Same as the two-argument createGroup plus an application assignment; insert, assignment and
	 * audit commit together, so a failed assignment also undoes the new group.
	 */
	public void createGroup(String group, String description, String application)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			if (groupDao.groupExist(group)) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.GROUP_ALREADY_EXISTS, new String[] {group}));
			}

			Group groupObj = new Group();
			groupObj.setName(group);
			groupObj.setDescription(description);
			groupObj.setUser(logonUser);
			groupDao.insertGroup(groupObj);
			// The assignment reuses the Group object just inserted, so it carries the same name
			// and acting user.
			groupDao.assignApplicationToGroup(application, groupObj);

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.GROUP_CREATED, logonUser, new String[]{group});
			conn.commit();
			logger.info(String.format("group created:  group {%s}, application {%s} ", group, application));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Replaces a group description, auditing GROUP_UPDATED with group, old and new description
	 * only when isColumnUpdated reports a change; the old value is read before the update.
	 */
	public void setGroupDescription(String group, String description)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);

			String oldValue = groupDao.getGroupDescription(group);
			groupDao.updateDescription(group, description, logonUser);

			if (AuditTrail.isColumnUpdated(oldValue, description)) {
				AuditTrailDao auditDao = new AuditTrailDao(conn);
				auditDao.insertAuditLog(AuditTrail.GROUP_UPDATED, logonUser, new String[]{group, oldValue, description});
			}

			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}
	/**
	 * Assigns a validator to a group by name, recording the acting user; no audit entry.
	 */
	public void addValidatorToGroup(String validator, String group)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			Group groupObj = new Group();
			groupObj.setName(group);
			groupObj.setUser(logonUser);
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			dao.assignValidatorToGroup(validator, groupObj);
			conn.commit();
			logger.info(String.format("added validator to group:  group {%s}, validator {%s} ", group, validator));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Read-only lookup, so the catch blocks skip rollback.
	 */
	public String getGroupDescription(String group)
	throws CASSecurityException
	{
		Connection conn = null;
		String desc = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			desc = groupDao.getGroupDescription(group);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return desc;
	}

	/**
	 * Returns the DAO's array for the group with five slots overwritten by administrator flags:
	 * index 4 application, 5 user, 6 group, 7 role assignment and 8 read-all, each "Y" or "N" from
	 * a recursive membership test. The array must therefore have at least nine entries.
	 */
	public String[] getGroupByName(String groupName)
	throws CASSecurityException
	{
		Connection conn = null;

		try {
			String[] groupObj = new String[0];
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			// Each isMember call below opens and closes its own connection while this one stays
			// open, so one call of this method opens six connections in total, at most two at a
			// time.
			groupObj = groupDao.getGroupByName(groupName);

			// add the administrator roles to the object
			boolean appAdministration = isMember(Application.APPLICATION_ADMINISTRATORS, groupName, true);
			groupObj[4] = (appAdministration ? "Y" :"N");
			boolean userAdministration = isMember(Application.USER_ADMINISTRATORS, groupName, true);
			groupObj[5] = (userAdministration ? "Y" :"N");
			boolean groupAdministration = isMember(Application.GROUP_ADMINISTRATORS, groupName, true);
			groupObj[6] = (groupAdministration ? "Y" :"N");
			boolean roleAssgndministration = isMember(Application.ROLE_ASSGN_ADMINISTRATORS, groupName, true);
			groupObj[7] = (roleAssgndministration ? "Y" :"N");
			boolean readAllAdministration = isMember(Application.READ_ALL_USERS, groupName, true);
			groupObj[8] = (readAllAdministration ? "Y" :"N");


			return groupObj;
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Adds the member to each group in list order through addMemberToGroup, each with its own
	 * transaction; a failure stops the loop and leaves earlier groups committed. A null list
	 * throws NullPointerException directly, outside any try block.
	 */
	public void addMemberToGroups(List<String> groups, String member)
	throws CASSecurityException
	{
		String group;
		for (Iterator<String> iterator = groups.iterator(); iterator.hasNext();) {
			group = iterator.next();
			addMemberToGroup(group, member);
		}
	}

	/**
	 * Adds a user or a nested group to a group. The name is looked up as a user first and only if
	 * none exists as a group; if neither exists MEMBER_NOT_FOUND is thrown, and when a user and a
	 * group share a name the user is added.
	 */
	public void addMemberToGroup(String group, String member)
	throws CASSecurityException
	{
		Connection conn = null;
		User user = null;
		Group childGroup = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			UserSecurityDao userDao = new UserSecurityDao(conn);
			ValidatorDAO authDao = new ValidatorDAO(conn);
			PasswordPolicyValidator passwordPolicy = new PasswordPolicyValidator(conn);

			user = userDao.getUser(member);
			// For a group member prevPolicy stays null, so the reset check below is false for
			// groups.
			ValidatorVO prevPolicy = (user != null) ? authDao.getAuthenticator(member) : null;

			if (user == null) {
				childGroup = groupDao.getGroup(member);
				if (childGroup == null) {
					throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.MEMBER_NOT_FOUND, new String[] {member}));
				}
				groupDao.addGroupToGroup(group, childGroup.getGroupId(), logonUser);
			}
			else {
				groupDao.addUserToGroup(group, user.getUserId(), logonUser);
			}
			// Comparing before and after shows whether joining this group changed the
			// authenticator that applies to the user; if so, the user's password policy attributes
			// are reset.
			ValidatorVO newPolicy = (user != null) ? authDao.getAuthenticator(member) : null;
			if (prevPolicy != null && newPolicy != null && prevPolicy.getId() != newPolicy.getId()) {
				logger.info(String.format("password policy update: member {%s}, previous password policy {%s}, new password policy {%s}",
						member, prevPolicy.getName(), newPolicy.getName()));
				passwordPolicy.resetUserPasswordPolicyAttributes(member);
			}

			// Audit parameters are member, group and an empty third slot; removeMemberFromGroup
			// puts the group in the third slot instead, matching the added and removed positions
			// setMembers uses.
			String logType = null;
			String param1 = member;
			String param2 = group;
			String param3 = "";
			if (user == null) {
				logType = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
			}
			if (user != null) {
				logType = AuditTrail.USER_GROUP_ACCESS_UPDATED;
			}

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(logType, logonUser, new String[]{param1, param2, param3});
			conn.commit();
			logger.info(String.format("added member to group:  member {%s}, group {%s} ", member, group));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}


	/**
	 * Returns groups whose names match the wildcard after asterisks become percent signs.
	 */
	public List<Group> listGroups(String groupNameWildcard, int maximumToReturn)
	throws CASSecurityException
	{
		List<Group> list = null;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			list = dao.getGroupList(dbWildcard(groupNameWildcard), maximumToReturn);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return list;
	}

	/**
	 * Removes the member only from listed groups it belongs to directly, since isMember is called
	 * non-recursively; each check and each removal uses its own connection, and each removal
	 * commits on its own.
	 */
	public void removeMemberFromGroups(List<String> groups, String member)
	throws CASSecurityException
	{
		String group;
		for (Iterator<String> iterator = groups.iterator(); iterator.hasNext();) {
			group = iterator.next();
			if (isMember(group, member, false)) {
				removeMemberFromGroup(group, member);
			}
		}
	}

	/**
	 * Applies the same removal to every group whose name matches the wildcard, passing
	 * Integer.MAX_VALUE so the listing is not capped.
	 */
	public void removeMemberFromGroups(String groupNameWildcard, String member)
	throws CASSecurityException
	{
		List<Group> list = listGroups(groupNameWildcard, Integer.MAX_VALUE);
		Group group;
		for (Iterator<Group> iterator = list.iterator(); iterator.hasNext();) {
			group = iterator.next();

			if (isMember(group.getName(), member, false)) {
				removeMemberFromGroup(group.getName(), member);
			}
		}
	}

	/**
	 * Removes a user or nested group from one group, resets password policy attributes if a user's
	 * authenticator changed, and writes an audit entry.
	 */
	public void removeMemberFromGroup(String group, String member)
	throws CASSecurityException
	{
		Connection conn = null;
		User user = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			UserSecurityDao userDao = new UserSecurityDao(conn);
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			ValidatorDAO authDao = new ValidatorDAO(conn);
			PasswordPolicyValidator passwordPolicy = new PasswordPolicyValidator(conn);

			user = userDao.getUser(member);
			// The name is looked up both as a user and as a group, and a delete happens only when
			// exactly one lookup succeeds; when both or neither match no membership is deleted,
			// yet the audit entry and commit still run.
			Group groupObj = groupDao.getGroup(member);
			ValidatorVO prevPolicy = (user != null) ? authDao.getAuthenticator(member) : null;

			if (user == null &&  groupObj != null)
				groupDao.deleteGroupFromGroup(group, member);
			if (user != null &&  groupObj == null)
				groupDao.deleteUserFromGroup(group, member);

			ValidatorVO newPolicy = (user != null) ? authDao.getAuthenticator(member) : null;
			if (prevPolicy != null && newPolicy != null && prevPolicy.getId() != newPolicy.getId()) {
				logger.info(String.format("password policy update: member {%s} previous policy {%s} new policy {%s}", member, prevPolicy.getName(), newPolicy.getName()));
				passwordPolicy.resetUserPasswordPolicyAttributes(member);
			}

			String logType = null;
			String param1 = member;
			String param2 = "";
			// The group goes in the third audit slot, the removed position, with the second left
			// empty.
			String param3 = group;
			if (user == null) {
				logType = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
			}
			if (user != null) {
				logType = AuditTrail.USER_GROUP_ACCESS_UPDATED;
			}

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(logType, logonUser, new String[]{param1, param2, param3});
			conn.commit();
			logger.info(String.format("removed member from group:  member {%s}, group {%s}", member, group));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Read-only existence check by group name.
	 */
	public boolean groupExists(String group)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			return dao.groupExist(group);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Thin wrapper over GroupSecurityDao.isMember on a fresh connection; with recursive true,
	 * membership through nested groups counts. getGroupByName, removeMemberFromGroups and
	 * isSuperAdministrator rely on it.
	 */
	public boolean isMember(String group, String member, boolean recursive)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			return dao.isMember(group, member, recursive);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Deletes a group and audits GROUP_DELETED. A null name is rejected before the logged-on user
	 * is read or a connection is opened, so the finally block then receives a null connection.
	 */
	public void removeGroup(String group)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			if (group == null) {
				throw new CASSecurityException("Could not find group " + group);
			}
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			groupDao.deleteGroup(group);
			logger.info(String.format("group removed:  group {%s}", group));

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.GROUP_DELETED, logonUser, new String[]{group});

			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Lists only groups the member belongs to directly, since false is passed as the recursion
	 * flag.
	 */
	public List<Group> listMemberGroups(String member)
	throws CASSecurityException
	{
		List<Group> list = null;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			list = dao.getGroups(member, false);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return list;
	}

	/**
	 * Lists a group's members: its child groups first, then the users the DAO finds for those
	 * child groups, then filters by the wildcard through matchWildCards and cuts the list to
	 * maximumToReturn entries.
	 */
	public List<String> listGroupMembers(String groupName, String memberUserOrGroupNameWildcard, int maximumToReturn)
	throws CASSecurityException
	{
		List<String> list = null;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			// The list from getChildGroups is changed in place by addAll, the filter and the
			// trimming, so it has to be a mutable list.
			list = dao.getChildGroups(groupName);
			list.addAll(dao.getChildUsers(list));
			matchWildCards(list, memberUserOrGroupNameWildcard);

			// Removing at index maximumToReturn repeatedly drops the tail: for 7 entries and a
			// maximum of 5 the loop runs twice, each pass removing whatever now sits at index 5,
			// leaving 5 entries.
			if (list.size() > maximumToReturn) {
				int size = list.size();
				for (int i = maximumToReturn; i < size; i++) {
					list.remove(maximumToReturn);
				}
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return list;
	}

	/**
	 * Replaces memberships of one user or group in a single transaction: removes it from each
	 * group in rmvMembers, adds it to each in addMembers, resets password policy attributes if a
	 * user's authenticator changed, and writes one audit entry describing the net change. Both
	 * arrays must be non-null; a null array fails and is rolled back.
	 */
	public void setMembers(String member, String[] addMembers, String[] rmvMembers)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			User user = null;
			Group childGroup = null;
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			UserSecurityDao userDao = new UserSecurityDao(conn);
			ValidatorDAO authDao = new ValidatorDAO(conn);
			PasswordPolicyValidator passwordPolicy = new PasswordPolicyValidator(conn);
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());

			user = userDao.getUser(member);
			childGroup = groupDao.getGroup(member);

			// Both lookups always run here, and only a name that is neither a user nor a group is
			// rejected.
			if (user == null && childGroup == null) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.MEMBER_NOT_FOUND, new String[] {member}));
			}
			ValidatorVO prevPolicy = (user != null) ? authDao.getAuthenticator(member) : null;
			String group;
			// Removals run before additions, so a group named in both arrays ends up containing
			// the member; a removal happens only when exactly one lookup matched.
			for (int i = 0; i < rmvMembers.length; i++) {
				group = rmvMembers[i];
				if (user == null && childGroup != null)
					groupDao.deleteGroupFromGroup(group, member);
				if (user != null && childGroup == null)
					groupDao.deleteUserFromGroup(group, member);
			}

			// For additions a matching user wins even if a group of the same name exists; the
			// group path runs only when no user matched.
			for (int i = 0; i < addMembers.length; i++) {
				group = addMembers[i];
				if (user == null && childGroup != null)
					groupDao.addGroupToGroup(group, childGroup.getGroupId(), logonUser);
				if (user != null)
					groupDao.addUserToGroup(group, user.getUserId(), logonUser);
			}

			// The comparison covers the combined effect of all removals and additions, so moving a
			// user between groups that resolve to the same authenticator triggers no reset.
			ValidatorVO newPolicy = (user != null) ? authDao.getAuthenticator(member) : null;
			if (prevPolicy != null && newPolicy != null && prevPolicy.getId() != newPolicy.getId()) {
				logger.info(String.format("password policy update: member {%s} previous policy {%s} new policy {%s}", member, prevPolicy.getName(), newPolicy.getName()));
				passwordPolicy.resetUserPasswordPolicyAttributes(member);
			}

			String logType = null;
			String param1 = member;
			String param2 = "";
			String param3 = "";
			if (user == null && childGroup != null) {
				logType = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
			}
			if (user != null) {
				logType = AuditTrail.USER_GROUP_ACCESS_UPDATED;
			}

			// logType is never null here, because after the earlier throw only the user case or
			// the group case remains and each sets it.
			if (logType != null) {
				List<String> addMemberList = new ArrayList<String>();
				List<String> rmvMemberList = new ArrayList<String>();
				for (int i = 0; i < addMembers.length; i++) {
					addMemberList.add(addMembers[i]);
				}
				for (int i = 0; i < rmvMembers.length; i++) {
					rmvMemberList.add(rmvMembers[i]);
				}
				// Groups both removed and re-added are not reported as removed: adding {A,B} and
				// removing {B,C} leaves the removed list as {C}.
				rmvMemberList.removeAll(addMemberList);

				// The entry type follows the non-empty lists: additions only gives ADDED, removals
				// only gives REMOVED, both gives UPDATED. When both are empty the type stays
				// UPDATED and the entry below carries empty strings.
				if (AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED.equals(logType)) {
					if (addMemberList.size() > 0 && rmvMemberList.size() == 0) {
						logType = AuditTrail.ADMINISTRATIVE_GROUPS_ADDED;
					}
					if (addMemberList.size() == 0 && rmvMemberList.size() > 0) {
						logType = AuditTrail.ADMINISTRATIVE_GROUPS_REMOVED;
					}
					if (addMemberList.size() > 0 && rmvMemberList.size() > 0) {
						logType = AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED;
					}
				} else if (AuditTrail.USER_GROUP_ACCESS_UPDATED.equals(logType)) {
					if (addMemberList.size() > 0 && rmvMemberList.size() == 0) {
						logType = AuditTrail.USER_GROUP_ACCESS_ADDED;
					}
					if (addMemberList.size() == 0 && rmvMemberList.size() > 0) {
						logType = AuditTrail.USER_GROUP_ACCESS_REMOVED;
					}
					if (addMemberList.size() > 0 && rmvMemberList.size() > 0) {
						logType = AuditTrail.USER_GROUP_ACCESS_UPDATED;
					}
				}

				// Names are joined with commas and no trailing comma; in the example above the
				// UPDATED entry gets "A,B" as second and "C" as third parameter, while ADDED and
				// REMOVED entries carry only two parameters.
				if (AuditTrail.ADMINISTRATIVE_GROUPS_ADDED.equals(logType) ||
						AuditTrail.USER_GROUP_ACCESS_ADDED.equals(logType)) {
					for (int i = 0; i < addMemberList.size(); i++) {
						param2 += addMemberList.get(i) + (i == addMemberList.size() - 1 ? "" : ",");
					}
					auditDao.insertAuditLog(logType, logonUser, new String[]{param1, param2});
				} else if (AuditTrail.ADMINISTRATIVE_GROUPS_REMOVED.equals(logType) ||
						AuditTrail.USER_GROUP_ACCESS_REMOVED.equals(logType)) {
					for (int i = 0; i < rmvMemberList.size(); i++) {
						param2 += rmvMemberList.get(i) + (i == rmvMemberList.size() - 1 ? "" : ",");
					}
					auditDao.insertAuditLog(logType, logonUser, new String[]{param1, param2});
				} else if (AuditTrail.ADMINISTRATIVE_GROUPS_UPDATED.equals(logType) ||
						AuditTrail.USER_GROUP_ACCESS_UPDATED.equals(logType)) {
					for (int i = 0; i < addMemberList.size(); i++) {
						param2 += addMemberList.get(i) + (i == addMemberList.size() - 1 ? "" : ",");
					}
					for (int i = 0; i < rmvMemberList.size(); i++) {
						param3 += rmvMemberList.get(i) + (i == rmvMemberList.size() - 1 ? "" : ",");
					}
					auditDao.insertAuditLog(logType, logonUser, new String[]{param1, param2, param3});
				}
			}

			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * True when the user is a recursive member of CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS;
	 * isMember's primitive result is boxed.
	 */
	public Boolean isSuperAdministrator(String user) throws CASSecurityException {
		return isMember(Application.CAS_AUTHENTICATOR_SUPER_ADMINISTRATORS, user, true);
	}

	/**
	 * Wraps the DAO's existence check; nothing is written, so there is no commit or rollback.
	 */
	public Boolean applicationExists(String appName)
	throws CASSecurityException
	{
		boolean retVal = false;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);
			retVal = dao.appicationExist(appName);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return new Boolean(retVal);
	}

	/**
	 * Creates an application after a duplicate-name check, recording the logged-on user as
	 * requester and auditing APPLICATION_CREATED in the same transaction.
	 */
	public void createApplication(String appName, String description)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);
			if (dao.appicationExist(appName)) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.APPLICATION_ALREADY_EXISTS, new String[] {appName}));
			}
			Application application = new Application();
			application.setName(appName);
			application.setDescription(description);
			application.setRequestedBy(logonUser);
			dao.insertApplication(application);

			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.APPLICATION_CREATED,logonUser, new String[]{appName});
			conn.commit();
			logger.info(String.format("application created:  application {%s}", appName));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Adds a permission name to an existing application, identified by the id looked up from its
	 * name; an unknown application throws APPLICATION_NOT_EXISTS, and no audit entry is written.
	 */
	public void createPermission(String appname, String permission)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			ApplicationSecurityDao appDao = new ApplicationSecurityDao(conn);
			Application application = appDao.getApplication(appname);
			if ( application == null ) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.APPLICATION_NOT_EXISTS, new String[] {appname}));
			}
			PermissionSecurityDao permDao = new PermissionSecurityDao(conn);
			permDao.insertPermssion(application.getId(), permission, logonUser);
			// The shared permission field is replaced after the insert, so later getPosition calls
			// query a fresh Permission object.
			this.permission = new Permission();
			logger.info(String.format("Permission created:  permission {%s}", permission));
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Deletes a permission by id and replaces the permission field in the same way as
	 * createPermission.
	 */
	public void removePermission(Integer permId) throws CASSecurityException	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			PermissionSecurityDao permDao = new PermissionSecurityDao(conn);
			permDao.deletePermssion(permId);
			permission = new Permission();
			logger.info(String.format("Permission removed:  permission Id {%s}", permId));
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Throws APPLICATION_NOT_EXISTS for an unknown name; otherwise returns the stored description,
	 * which may be null.
	 */
	public String getApplicationDescription(String appname)
	throws CASSecurityException
	{
		String description = null;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);
			Application application = dao.getApplication(appname);
			if ( application == null ) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.APPLICATION_NOT_EXISTS, new String[] {appname}));
			}
			description = application.getDescription();
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return description;
	}

	/**
	 * Lists applications visible to the user. The super-administrator test goes through isMember
	 * on a separate connection, and its result is passed to the DAO with the converted wildcard
	 * and the maximum.
	 */
	public List<Application> listApplicationsForUser(String userName, String appNameWildcard, Integer maxToReturnObject)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();


			boolean isSuperAdmin = (isSuperAdministrator(userName)).booleanValue();

			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);

			return dao.getApplicationListForUser(userName, dbWildcard(appNameWildcard), maxToReturnObject, isSuperAdmin);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Returns the groups the DAO reports as the user's roles in the application; read-only.
	 */
	public List<Group> listUserRolesForApplication(String userName, String appName)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);
			return dao.getUserRolesForApplication(userName, appName);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Lists groups linked to the application that match the converted wildcard, capped by the
	 * given maximum.
	 */
	public List<Group> listGroupsForApplication(String appName, String groupNameWildcard, Integer maxToReturnObject)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			return dao.getGroupListForApplication(appName, dbWildcard(groupNameWildcard), maxToReturnObject);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Requires the application to exist, captures its old description, updates it and audits
	 * APPLICATION_UPDATED with name, old and new values only when isColumnUpdated reports a
	 * change.
	 */
	public void setApplicationDescription(String appName, String description)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);
			Application application = dao.getApplication(appName);
			if ( application == null ) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.APPLICATION_NOT_EXISTS, new String[] {appName}));
			}
			String oldValue = application.getDescription();
			dao.updateDescription(appName,description);

			if (AuditTrail.isColumnUpdated(oldValue, description)) {
				AuditTrailDao auditDao = new AuditTrailDao(conn);
				auditDao.insertAuditLog(AuditTrail.APPLICATION_UPDATED, logonUser, new String[]{appName, oldValue, description});
			}

			conn.commit();
			logger.info(String.format("Application description updated: application {%s}, description {%s}", appName, description));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Deletes an existing application and audits APPLICATION_DELETED in one transaction; an
	 * unknown name throws before any delete.
	 */
	public void removeApplication(String appName)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			ApplicationSecurityDao dao = new ApplicationSecurityDao(conn);
			Application application = dao.getApplication(appName);
			if ( application == null ) {
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.APPLICATION_NOT_EXISTS, new String[] {appName}));
			}
			dao.deleteApplication(appName);
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(AuditTrail.APPLICATION_DELETED, logonUser, new String[]{appName});
			conn.commit();
			logger.info(String.format("Application removed: application {%s}", appName));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Returns the permission names the DAO associates with the group; read-only.
	 */
	public List<String> getAppPermission(String groupName)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			PermissionSecurityDao dao = new PermissionSecurityDao(conn);
			return dao.getGroupPermissions(groupName);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Stores the permission mask string for a group as given, with the logged-on user; no audit
	 * entry.
	 */
	public void setGroupPermission(String groupName, String permMask)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			dao.updatePermission(groupName, permMask, logonUser);
			conn.commit();
			logger.info(String.format("Group permission updated:  group {%s}, permission mask {%s}", groupName, permMask));
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Resolves the group first and fetches its permission by id; an unknown group yields null
	 * without a second query.
	 */
	public String getGroupPermission(String groupName)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			Group g = dao.getGroup(groupName);
			return (g != null) ? dao.getGroupPermission(g.getGroupId()) : null;
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Returns the text form of the Base64Permission the DAO builds for the user in the
	 * application, or null when the DAO returns none.
	 */
	public String getPermissionMask(String user, String appname)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			GroupSecurityDao dao = new GroupSecurityDao(conn);
			Base64Permission perm = dao.getPermission(user, appname);
			return perm == null ? null : perm.toString();
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Opens no connection of its own and so has no finally block; it asks the current permission
	 * field, which createPermission and removePermission replace.
	 */
	public Integer getPosition(String appname, String permName)
	throws CASSecurityException {
		try {
			return permission.getPosition(appname, permName);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		}
	}

	/**
	 * Read-only list of every validator name the DAO knows.
	 */
	public List<String> listAllValidatorNames() throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			ValidatorDAO dao = new ValidatorDAO(conn);
			return dao.getAllValidatorNames();
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Switches a group's validator by name, recording the logged-on user; no audit entry.
	 */
	public void updateGroupValidator(String group, String validator)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			//get logon User
			String logonUser = SecurityContextUtils.getUserName(this.getClass().getClassLoader());
			GroupSecurityDao groupDao = new GroupSecurityDao(conn);
			groupDao.updateGroupValidator(group, validator, logonUser);

			logger.info(String.format("Group validator updated:  group {%s}, validator {%s}", group, validator));
			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Writes one audit entry with caller-supplied type, actor and parameters and commits it on its
	 * own connection, outside any other method's transaction.
	 */
	public void logTXToDatabase(String logType, String logonUser, String[] parameters)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.insertAuditLog(logType, logonUser, parameters);
			logger.info(String.format("audit log added:  user {%s}, logType {%s}, ", logonUser, logType));
			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Passes log type, user and updatedBy to AuditTrailDao.updateTxLogByUser and commits the
	 * result on its own connection.
	 */
	public void updateTxLogByUser(String logType, String user, String updatedBy)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			AuditTrailDao auditDao = new AuditTrailDao(conn);
			auditDao.updateTxLogByUser(logType, user, updatedBy);
			logger.info(String.format("audit log updated:  logType {%s}, user {%s}, updated by {%s}", logType, user, updatedBy));
			conn.commit();
		} catch (SQLException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			if (!isInTransaction()) {
				try {
					DBConnection.rollback(conn);
				} catch (Exception ignore) {}
			}
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Filters the list in place by a simple wildcard of three forms; only the first asterisk is
	 * treated as a wildcard.
	 */
	private void matchWildCards(List<String> l, String wildCard) {
		// A lone asterisk or an empty pattern keeps every entry; a null pattern passes this test
		// and fails at startsWith with NullPointerException.
		if (("*".equals(wildCard)) || ("".equals(wildCard))) {
			return;
		}
		Iterator<String> iter = l.iterator();
		String value;
		// Leading asterisk means a suffix match on the rest, taken literally: "*adm" keeps
		// "sysadm" and drops "admin", and "*ab*" keeps only names ending in "ab*".
		if (wildCard.startsWith("*")) {
			wildCard = wildCard.substring(1);
			while (iter.hasNext()) {
				value = iter.next().toString();
				if (!(value.endsWith(wildCard)))
					iter.remove();
			}
		}
		else {
			// An asterisk elsewhere keeps only the text before it as a prefix, so "ab*cd" keeps
			// every name starting with "ab", whatever follows.
			int index = wildCard.indexOf('*');
			if (index != -1) {
				wildCard = wildCard.substring(0, index);
				while (iter.hasNext()) {
					value = iter.next().toString();
					if (!(value.startsWith(wildCard)))
						iter.remove();
				}
			}
			else {
				// No asterisk means an exact, case-sensitive match.
				while (iter.hasNext()) {
					value = iter.next().toString();
					if (!(value.equals(wildCard)))
						iter.remove();
				}
			}
		}
	}

	/**
	 * Returns false, so every catch block in this class rolls back; because the method is
	 * protected, a subclass returning true makes those blocks only log and rethrow.
	 */
	protected boolean isInTransaction() {
		return false;
	}

	/**
	 * Returns the user names the DAO links to the application; read-only.
	 */
	public List<String> listUserNamesForApplication(String application)
	throws CASSecurityException
	{
		List<String> list = null;
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			list = dao.getUserNamesListForApplication(application);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
		return list;
	}

	/**
	 * Returns User objects linked to the application, with no name filter.
	 */
	public List<User> listUsersForApplication(String application)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			return dao.getUsersListForApplication(application);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}

	/**
	 * Same lookup narrowed by a user name wildcard, converted from asterisks to percent signs
	 * first.
	 */
	public List<User> listUsersForApplication(String userNameWildcard, String application)
	throws CASSecurityException
	{
		Connection conn = null;
		try {
			conn = DBConnection.getLocalConnection();
			UserSecurityDao dao = new UserSecurityDao(conn);
			return dao.getUsersListForApplication(dbWildcard(userNameWildcard), application);
		} catch (SQLException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (CASSecurityException e) {
			logger.error("Exception", e);
			throw e;
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} finally {
			DBConnection.closeConnection(conn);
		}
	}
}
