/*
 * Applies per-user password and account policies over one shared JDBC connection: each method
 * builds fresh DAOs on that connection, loads the user's ValidatorVO through ValidatorDAO, and
 * combines it with password history and access records. The throwing methods report policy
 * breaches as CASSecurityException with a message built by MessageUtils, and wrap SQL and other
 * failures into the same type. The boolean is* queries instead log failures and return a fixed
 * fallback value. Login handling records failures and successes through AccessDAO, locks an
 * account once its failed count reaches the configured limit, and writes LOGIN_FAILED audit
 * entries.
 */
package com.fentaro.security.providers.authentication;

import com.fentaro.security.providers.authentication.dao.AccessDAO;
import com.fentaro.security.providers.authentication.dao.AuditTrailDao;
import com.fentaro.security.providers.authentication.dao.PasswordHistoryDAO;
import com.fentaro.security.providers.authentication.dao.UserSecurityDao;
import com.fentaro.security.providers.authentication.dao.ValidatorDAO;
import com.fentaro.security.providers.authentication.manageable.AuditTrail;
import com.fentaro.security.providers.authentication.manageable.User;
import com.fentaro.security.providers.authentication.validator.Validator;
import com.fentaro.security.providers.authentication.vo.AccessVO;
import com.fentaro.security.providers.authentication.vo.ValidatorVO;
import com.fentaro.security.providers.util.CasSecurityError;
import com.fentaro.security.providers.util.MessageUtils;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;

import org.apache.log4j.Logger;

public class PasswordPolicyValidator {
	/**
	 * Every DAO this class creates shares this connection; this class itself never opens, commits
	 * or closes it, so the caller owns its lifecycle and transaction state.
	 */
	private Connection conn;
	private static Logger logger = Logger.getLogger(PasswordPolicyValidator.class);
	
	private MessageUtils messageUtil = new MessageUtils();
	
	public PasswordPolicyValidator(Connection conn) {
		super();
		this.conn = conn;
	}

	/**
	 * Asks the user's validator to accept the password against the stored previous passwords; with
	 * no history it only logs a warning and accepts. It never returns false: callers get true or
	 * an exception.
	 */
	public boolean validatePasswordReset(String username, String password) throws CASSecurityException {
		try {
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			ValidatorVO validatorVO = authDao.getAuthenticator(username);
			if (validatorVO.getPreviousPasswordList() != null && !validatorVO.getPreviousPasswordList().isEmpty()) {
				boolean result = validatorVO.getValidator().validate(password, validatorVO);
				if (!result) {
					// The configured history count is passed as the only message argument.
					throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.PASSWORD_MATCH_WITH_LAST_NPASSWORDS, new String[] {String.valueOf(validatorVO.getPasswordCount())}));
				}
			} else {
				logger.warn("No password history for user " + username);
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new CASSecurityException("Exception: " + e.getMessage());
		} catch (CASSecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CASSecurityException("Exception: " + e.getMessage());
		}
	}
	
	/**
	 * Runs the history check first, then enforces a minimum password age: if isMinimumAge rejects
	 * the date of the last password, the change is refused. A null history date skips the age
	 * check.
	 */
	public boolean validatePasswordChange(String username, String password)  throws CASSecurityException {
		
		try {
			boolean resetFlag = this.validatePasswordReset(username, password);
			if (!resetFlag) {
				return false;
			} else {
				ValidatorDAO authDao = new ValidatorDAO(this.conn);
				ValidatorVO validator = authDao.getAuthenticator(username);
				PasswordHistoryDAO historyDao = new PasswordHistoryDAO(this.conn);
				Date lastCreationDate = historyDao.getDate(username);
				if (lastCreationDate != null && !validator.isMinimumAge(lastCreationDate)) {
					// Chooses the message by minAge: for example, minAge 3 gives the N-days
					// message with argument "3", while 1 or less gives the every-day message with
					// no arguments.
					if (validator.getMinAge() > 1) {
						throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.PASSWORD_MATCH_WITH_LAST_NDAYS_PASSWORDS, new String[] {String.valueOf(validator.getMinAge())}));
					} else {
						throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.PASSWORD_CHANGE_EVERY_DAY, null));
					}
				}
			}
			return true;
		} catch (SQLException e) {
			e.printStackTrace();
			throw new CASSecurityException("Exception: " + e.getMessage());
		} catch (CASSecurityException e) {
			throw e;
		} catch (Exception e) {
			e.printStackTrace();
			throw new CASSecurityException("Exception: " + e.getMessage());
		}
	}
	/**
	 * Any failure is wrapped with the exception's toString in the message, without keeping it as
	 * the cause.
	 */
	public Validator getDefaultValidator() throws CASSecurityException {
		try {
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			return authDao.getDefaultAuthenticator().getValidator();
		} catch (SQLException sqlException) {
			throw new CASSecurityException("Exception:" + sqlException);
		} catch (Exception exception) {
			throw new CASSecurityException("Exception:" + exception);
		}

	}
	public Validator getValidator(String userName) throws CASSecurityException {
		try {
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			return authDao.getAuthenticator(userName).getValidator();
		} catch (SQLException sqlException) {
			throw new CASSecurityException("Exception:" + sqlException);
		} catch (Exception exception) {
			throw new CASSecurityException("Exception:" + exception);
		}

	}
	/**
	 * This method can be used to increase the unsuccessful login count of a user.
	 * When this count reaches the specified limit, user account will be locked.
	 * The failed attempt is recorded in the audit trail.
	 * @param user
	 * @throws Exception 
	 */
	public void logFailedLoginAttempt(String user) throws Exception {
		// The counter is increased before it is read back, so the count compared below already
		// includes this attempt.
		AccessDAO accessDAO = new AccessDAO(this.conn);
		accessDAO.logFailedLoginAttempt(user);
		ValidatorDAO authDao = new ValidatorDAO(this.conn);
		ValidatorVO validator = authDao.getAuthenticator(user);
		// For example, with a limit of 3 the third failure reads count 3 and locks the account (3
		// >= 3); a missing access record skips locking.
		AccessVO lastAccessVO = accessDAO.getLastAccessDetails(user);
		
		// If no of failed attempts reaches threshold then lock the user account.
		if(lastAccessVO!=null&&lastAccessVO.getLastUnsuccessfulLoginCount()>=validator.getMaxUnSuccessfulLoginAttempt()){
			UserSecurityDao userDao = new UserSecurityDao(this.conn);
			userDao.updateAccountLockedStatus(user, true, user);
		}
		AuditTrailDao auditDao = new AuditTrailDao(this.conn);
		// Audited whether or not the account was locked; exceptions from earlier steps propagate
		// unchanged, so a failure before this line leaves no audit entry.
		auditDao.insertAuditLog(AuditTrail.LOGIN_FAILED, user, new String[] {user,"Bad password"});
		
	}
	/**
	 * Throws if the last access date marks the account inactive; otherwise returns the validator's
	 * days until expiry, or -1 when there is no password history date. A user with no access
	 * record or a null last access date passes the inactivity check.
	 */
	public int validatePasswordAge(String username) throws CASSecurityException {

		try {
			AccessDAO accessDAO = new AccessDAO(this.conn);
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			ValidatorVO validatorVO = authDao.getAuthenticator(username);
			
			AccessVO lastAccesVO = accessDAO.getLastAccessDetails(username);
			if(lastAccesVO!=null && lastAccesVO.getLastAccessDate()!=null){
				if(validatorVO.isAccountInactive(lastAccesVO.getLastAccessDate())) {	
			  		throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.ACCOUNT_INACTIVE_DUE_TO_INACTIVITY, new String[] {username}));
				}
			}
			PasswordHistoryDAO historyDao = new PasswordHistoryDAO(this.conn);
			Date lastCreationDate =  historyDao.getDate(username);	
			return lastCreationDate == null?-1:validatorVO.daysTillPasswordExpire(lastCreationDate);
		} catch (CASSecurityException e) {
			throw e;
		}catch (RuntimeException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		}
	}
	/**
	 * Uses the same inactivity and expiry computation as validatePasswordAge, then records the
	 * successful login, which resets the failed count to 0, only if both checks pass.
	 */
	public boolean runAuthenticationProcessAfterPasswordMatches(String username) throws CASSecurityException {

		try {
			AccessDAO accessDAO = new AccessDAO(this.conn);
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			ValidatorVO validatorVO = authDao.getAuthenticator(username);
			
			AccessVO lastAccesVO = accessDAO.getLastAccessDetails(username);
			if(lastAccesVO!=null && lastAccesVO.getLastAccessDate()!=null){
				if(validatorVO.isAccountInactive(lastAccesVO.getLastAccessDate())) {	
			  		throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.ACCOUNT_INACTIVE_DUE_TO_INACTIVITY, new String[] {username}));
				}
			}
			PasswordHistoryDAO historyDao = new PasswordHistoryDAO(this.conn);
			Date lastCreationDate =  historyDao.getDate(username);	
			int age = lastCreationDate == null?-1:validatorVO.daysTillPasswordExpire(lastCreationDate);
			// Zero or less counts as expired, which includes the -1 returned for a user with no
			// password history date, so such a user is refused.
			if(age<=0){
				// The audit entry is written before the throw so that the refusal is recorded.
				AuditTrailDao auditDao = new AuditTrailDao(this.conn);
				auditDao.insertAuditLog(AuditTrail.LOGIN_FAILED, username, new String[] {username,"Password expired"});
				throw new CASSecurityException(messageUtil.getMessage(CasSecurityError.PASSWORD_EXPIRED, new String[] {username}));
			}		
			accessDAO.logSuccessfulLoginAttempt(username);
			return true;
		} catch (CASSecurityException e) {
			throw e;
		}catch (RuntimeException e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		} catch (Exception e) {
			logger.error("Exception", e);
			throw new CASSecurityException("Exception", e);
		}
	}
	
	/**
	 * Uses the same rule as the login path, so a missing history counts as expired; any exception
	 * also returns true.
	 */
	public boolean isPasswordExpired(String username){
		try {
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			ValidatorVO validator = authDao.getAuthenticator(username);
			PasswordHistoryDAO historyDao = new PasswordHistoryDAO(this.conn);
			Date lastCreationDate =  historyDao.getDate(username);	
			int age = lastCreationDate == null?-1:validator.daysTillPasswordExpire(lastCreationDate);
			return age <= 0;
		} catch (SQLException e) {
			logger.error("Exception", e);
			return true;
		} catch (Exception e) {
			logger.error("Exception", e);
			return true;
		}
	}
	
	/**
	 * Reports inactivity only: a missing access record or last access date gives false, and any
	 * exception gives true.
	 */
	public boolean isAccountExpired(String username){
		try {
			ValidatorDAO authDao = new ValidatorDAO(this.conn);
			ValidatorVO validator = authDao.getAuthenticator(username);
			AccessDAO accessDAO = new AccessDAO(this.conn);

			AccessVO lastAccesVO = accessDAO.getLastAccessDetails(username);
			if(lastAccesVO!=null && lastAccesVO.getLastAccessDate()!=null){
				return validator.isAccountInactive(lastAccesVO.getLastAccessDate());
			} else{
				return false;
			}
		} catch (SQLException e) {
			logger.error("Exception", e);
			return true;
		} catch (Exception e) {
			logger.error("Exception", e);
			return true;
		}
	}
	
	/**
	 * Any exception from the lookup or the read yields true, so the account reads as locked.
	 */
	public boolean isAccountLocked(String username){
		try {
			UserSecurityDao dao = new UserSecurityDao(this.conn);
			User user = dao.getUser(username);
			return user.isAccountLocked();
		} catch (SQLException e) {
			logger.error("Exception", e);
			return true;
		} catch (Exception e) {
			logger.error("Exception", e);
			return true;
		}
	}
	
	/**
	 * Here the failure fallback is false, so on errors the user reads as both locked and not
	 * enabled.
	 */
	public boolean isEnabled(String username){
		try {
			UserSecurityDao dao = new UserSecurityDao(this.conn);
			User user = dao.getUser(username);
			return user.isEnabled();
		} catch (SQLException e) {
			logger.error("Exception", e);
			return false;
		} catch (Exception e) {
			logger.error("Exception", e);
			return false;
		}
	}
	
	/**
	 * Failures are only logged, so the caller cannot tell whether the login was recorded.
	 */
	public void logSuccessfulLoginAttempt(String username){
		try{
			AccessDAO accessDAO = new AccessDAO(this.conn);
			accessDAO.logSuccessfulLoginAttempt(username);
		} catch (SQLException e) {
			logger.error("Exception", e);
		} catch (Exception e) {
			logger.error("Exception", e);
		}
	}
	
	/**
	 * Calls resetPasswordMaxAge, then refreshes last_access_date to the database time only when
	 * one already exists. The failed login count is left untouched, and SQL errors from the first
	 * two DAO calls propagate.
	 */
	public void resetUserPasswordPolicyAttributes(String user) throws SQLException {
		PasswordHistoryDAO historyDao = new PasswordHistoryDAO(this.conn);
		historyDao.resetPasswordMaxAge(user);
		AccessDAO accessDAO = new AccessDAO(this.conn);
		AccessVO lastAccessVO = accessDAO.getLastAccessDetails(user);
		if(lastAccessVO != null && lastAccessVO.getLastAccessDate()!=null){
			accessDAO.updateDate(user);
		}
	}
}
