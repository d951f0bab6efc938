package com.fentaro.security.providers.authentication;

import com.fentaro.security.providers.authentication.dao.AccessDAO;
import com.fentaro.security.providers.authentication.dao.PasswordHistoryDAO;
import com.fentaro.security.providers.authentication.dao.ValidatorDAO;
import com.fentaro.security.providers.authentication.validator.Validator;
import com.fentaro.security.providers.authentication.vo.ValidatorVO;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Date;
import java.util.List;

import javax.naming.InitialContext;
import javax.naming.NamingException;

import org.apache.log4j.Logger;

import weblogic.management.MBeanHome;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.management.security.authentication.UserPasswordEditorMBean;
import weblogic.management.utils.InvalidParameterException;

/**
 * Applies the password rules held in the validator tables on a caller-supplied connection; only
 * the change and reset paths commit it.
 */
public class PasswordValidator
{
	private Connection conn;
	private static Logger logger = Logger.getLogger(PasswordValidator.class);
	/**
	 * Generic message shown to the user in place of runtime failure details.
	 */
	private static String technical_error = "Error accessing your account, please try again later.";
	
	public PasswordValidator(Connection conn)
	{
		this.conn = conn;
	}
	
	/**
	 * This will validate the password of the user.  It will throw an authentication exception if the login should
	 * not be allowed.  If it can be logged in an int, that represents the number of days until the password expires.
	 *
	 * @param userName - the user who will log in
	 * @param currentPassword - the password that they try to log in with
	 * @return the number of days until the password will expire.  -1 when there is no password history
	 * @throws NamingException
	 * @throws SQLException
	 * @throws AuthenticationException if the user can not log in
	 * @throws Exception
	 */
	public int validatePassword(String userName, String currentPassword) throws NamingException, SQLException, AuthenticationException, Exception
	{	
		// A null password is rejected before any database access.
		if(currentPassword == null)
		{
			throw new AuthenticationException("Invalid current password.");
		}
		
		ValidatorVO vo = null;
		
		try
		{				
			// The validator row is looked up by user name; an unknown user gets no validator and
			// is refused.
			vo = new ValidatorDAO(conn).getAuthenticator(userName);
			
			if(vo == null)
			{
				throw new AuthenticationException("No validator found for user");
			}
			
			AccessDAO access_dao = new AccessDAO(conn);
			
			Date last_access = access_dao.getDate(userName);
				
			// First login with no access row creates one instead of failing, so the inactivity
			// check starts from the next login.
			if(last_access == null)
			{				
				logger.warn("No date for user " + userName);
				access_dao.setDate(userName);
			}
			else
			{
				// Inactivity is judged on the previous access date, before it is refreshed,
				// otherwise every account would look recently used.
				if(vo.isAccountInactive(last_access))
				{
					throw new AuthenticationException("Account has been deactivated for inactivity.");
				}
					
				access_dao.updateDate(userName);
			}
						
			PasswordHistoryDAO dao = new PasswordHistoryDAO(conn);
			
			Date last_set = dao.getDate(userName);
			
			if(last_set == null)
			{	
				logger.warn("No password info for user " + userName + ".");
				
				// no password history to compute the expiry from
					
				return -1;	
			}
							
			// Only RuntimeException is wrapped below; SQLException and NamingException propagate
			// to the caller unchanged.
			return vo.daysTillPasswordExpire(last_set);		
		}
		catch(RuntimeException e)
		{
			logger.error("Error in validating password", e);
			throw new AuthenticationException(technical_error);
		}
	}	
	
	/**
	 * 
	 * @param next_password
	 * @return true is the next_password is allowed
	 * @throws AuthenticationException
	 */
	public boolean validatePasswordChange(String user_name, String next_password) throws AuthenticationException
	{	
		// The default validator's strength rules run first; a weak password returns false rather
		// than throwing.
		if (!validatePassword(next_password))
		{
			return false;
		}
		
		try
		{				
			ValidatorVO vo = new ValidatorDAO(conn).getAuthenticator(user_name);
			
			if(vo == null)
			{
				throw new SQLException("No validator found in validatorDAO");
			}
			
			Validator validator = vo.getValidator();		
			
			PasswordHistoryDAO dao = new PasswordHistoryDAO(conn);
			
			// Returns at least getPasswordCount() entries, more when more were set within
			// getMinOldPasswordAge() days.
			List old_passwords = dao.getPasswordList(user_name, vo.getPasswordCount(), vo.getMinOldPasswordAge());
			
			if(old_passwords == null || old_passwords.size() == 0)
			{
				logger.warn("No password history for user " + user_name);
							
			}
			else
			{
				if(!validator.validate(next_password, old_passwords))
				{
					throw new AuthenticationException("Password can not match the last "
											  + vo.getPasswordCount() + " password");
				}
			}
			
			Date last_set = dao.getDate(user_name);
		
			// With no active history the change is always allowed; otherwise the minimum age must
			// have passed.
			if(last_set == null || vo.isMinimumAge(last_set))
			{	
				
				dao.insertPassword(user_name, validator.encrypt(next_password));				
				// Commit happens only after the history insert; on a thrown rule the insert never
				// runs.
				conn.commit();
				return true;
			}
			else
			{
				// The system only records date, if the new password is being change more than once a day
				// then it is very difficult to calculate minimum age than just report that it has been changed today
				if(vo.getMinAge() >= 1)
				{
					throw new AuthenticationException("Password can only be changed every " + vo.getMinAge() + " days");	
				}
				else
				{	
					throw new AuthenticationException("Password can only be changed once every day");
				}
			}
		}
		catch (SQLException e)
		{
			throw new AuthenticationException("Authentication Exception: database error " + e.getMessage());
		} 
		catch (Exception e)
		{
			// Any AuthenticationException raised above is also caught here and rewrapped with the
			// "unexpected error" prefix.
			throw new AuthenticationException("Authentication Exception: unexpected error " + e.getMessage());
		}

	}
	
	/**
	 * 
	 * @param next_password
	 * @return true is the next_password is allowed
	 * @throws AuthenticationException
	 */
	public boolean validatePasswordReset(String user_name, String next_password, boolean force_change) throws AuthenticationException
	{
		// Same history check as a change, but no minimum age applies to a reset.
		if (!validatePassword(next_password))
		{
			return false;
		}
		
		try
		{				
			ValidatorVO vo = new ValidatorDAO(conn).getAuthenticator(user_name);
			
			if(vo == null)
			{
				throw new SQLException("No validator found in validatorDAO");
			}
			
			Validator validator = vo.getValidator();		
			
			PasswordHistoryDAO dao = new PasswordHistoryDAO(conn);
			
			List old_passwords = dao.getPasswordList(user_name, vo.getPasswordCount(), vo.getMinOldPasswordAge());
			
			if(old_passwords == null || old_passwords.size() == 0)
			{
				logger.warn("No password history for user " + user_name);
							
			}
			else
			{
				if(!validator.validate(next_password, old_passwords))
				{
					throw new AuthenticationException("Password can not match the last "
											  + vo.getPasswordCount() + " password");
				}
			}
		
			// Forced change inserts the row and then marks all of the user's history inactive, so
			// getDate finds no active date and validatePassword returns -1.
			if (force_change)
			{
				dao.insertExpiredPassword(user_name, validator.encrypt(next_password));
			}
			else
			{
				dao.insertPassword(user_name, validator.encrypt(next_password));
			}
			conn.commit();
			return true;
		}
		catch (SQLException e)
		{
			e.printStackTrace();
			throw new AuthenticationException("Authentication Exception: database error " + e.getMessage());
		} 
		catch (Exception e)
		{
			e.printStackTrace();
			throw new AuthenticationException("Authentication Exception: unexpected error " + e.getMessage());
		}
	}		
	
	/**
	 * 
	 * @param next_password
	 * @return true is the next_password is allowed
	 * @throws AuthenticationException
	 */
	public boolean validatePassword(String next_password) throws AuthenticationException
	{
		if(next_password == null)
		{
			throw new AuthenticationException("Invalid new password.");
		}
		
		try
		{				
			ValidatorVO vo = new ValidatorDAO(conn).getDefaultAuthenticator();
			
			if(vo == null)
			{
				throw new AuthenticationException("No validator found in validatorDAO");
			}
			
			Validator validator = vo.getValidator();
		
			// A null history list asks the validator for strength rules only.
			return validator.validate(next_password, (List) null);
		}
		catch (SQLException e)
		{
			throw new AuthenticationException("Authentication Exception: unexpected error " + e.getMessage());
		} 
		catch (Exception e)
		{
			throw new AuthenticationException("Authentication Exception: unexpected error " + e.getMessage());
		}
	}
	
	/**
	 * @param user_name the user whose password is changed
	 * @param next_password the new password
	 * @param current_password the current password
	 * @return if it was able to successfully set the password
	 * @throws Exception If the password fails to validate
	 * @throws Exception saving the password in the history
	 */
	private boolean setPassword(String user_name, String next_password, String current_password)
						throws NamingException, InvalidParameterException, Exception
	{
		if(user_name == null)
		{
			throw new AuthenticationException("Invalid user name.");
		}
		
		if(next_password == null)
		{
			throw new AuthenticationException("Invalid new password.");
		}
		
		if(current_password == null)
		{
			throw new AuthenticationException("Invalid current password.");
		}
		
		boolean set_password = false;
		
		ValidatorVO vo = new ValidatorDAO(conn).getAuthenticator(user_name);
					
		if(vo == null)
		{
			throw new SQLException("No validator found in validatorDAO");
		}
			
		Validator validator = vo.getValidator();		
			
		PasswordHistoryDAO dao = new PasswordHistoryDAO(conn);
			
		// History is fetched for the user whose password is being set.
		List old_passwords = dao.getPasswordList(user_name, vo.getPasswordCount(), vo.getMinOldPasswordAge());
			
		if(old_passwords == null || old_passwords.size() == 0)
		{
			logger.warn("No password history for user " + user_name);
						
		}
		else
		{
			// The history check here runs on current_password, not next_password.
			if(!validator.validate(current_password, old_passwords))
			{
				throw new AuthenticationException("Password can not match the last "
										  + vo.getPasswordCount() + " password");
			}
		}
			
		Date last_set = dao.getDate(user_name);
			
		if(last_set == null || vo.isMinimumAge(last_set))
		{	
			InitialContext ctx =  new InitialContext();
			   
			MBeanHome home = (MBeanHome) ctx.lookup("weblogic.management.home.localhome");
			    
			AuthenticationProviderMBean provider[] = home.getActiveDomain().getSecurityConfiguration()
			                                              .findDefaultRealm().getAuthenticationProviders();
			    
			// Every provider that can edit passwords is tried; success on any one makes the result
			// true, and failures are only logged.
			for(int i = 0; i < provider.length; i++)
			{
			    if(provider[i] instanceof UserPasswordEditorMBean)
			    {
			    	UserPasswordEditorMBean password_editor = (UserPasswordEditorMBean)provider[i];
			    		
			    	try
			    	{
			    		password_editor.changeUserPassword(user_name , next_password, current_password);
			    		set_password = true;
			    	}
			    	catch(Throwable e)
			    	{
			    		logger.warn("Could not set password for " + provider[i], e);
			    		logger.warn("Cause", e.getCause());
			    	}
			    }
			}
			    
			// History is written even when no provider accepted the change.
			dao.insertPassword(user_name, validator.encrypt(current_password));
			return set_password;
		}
		else
		{
			// The system only records date, if the new password is being change more than once a day
			// then it is very difficult to calculate minimum age than just report that it has been changed today
			if(vo.getMinAge() >= 1)
			{
				throw new AuthenticationException("Password can only be changed every " + vo.getMinAge() + " days");	
			}
			else
			{	
				throw new AuthenticationException("Password can only be changed once every day");
			}
		}
	}

	/**
	 * @param userName
	 * @param newPassword
	 * @return
	 * @throws Exception
	 * @throws NamingException
	 * @throws InvalidParameterException
	 * @throws Exception
	 */
	private boolean resetPassword(String userName, String newPassword)
					throws NamingException, InvalidParameterException, Exception
	{
		if(userName == null)
		{
			throw new AuthenticationException("Invalid user name.");
		}

		if(newPassword == null)
		{
			throw new AuthenticationException("Invalid current password.");
		}

		boolean result = false;

		ValidatorVO vo = new ValidatorDAO(conn).getAuthenticator(userName);

		if(vo == null)
		{
			throw new SQLException("No validator found in validatorDAO");
		}

		Validator validator = vo.getValidator();

		PasswordHistoryDAO dao = new PasswordHistoryDAO(conn);

		List old_passwords = dao.getPasswordList(userName, vo.getPasswordCount(), vo.getMinOldPasswordAge());

		if(old_passwords == null || old_passwords.size() == 0)
		{
			logger.warn("No password history for user " + userName);
		}
		else if("weblogic".equals(userName))
		{
			// the weblogic user is exempt from the password history check
		}
		else
		{
			if(!validator.validate(newPassword, old_passwords))
			{
				throw new AuthenticationException("Password can not match the last "
						+ vo.getPasswordCount() + " password");
			}
		}

		InitialContext ctx =  new InitialContext();

		MBeanHome home = (MBeanHome) ctx.lookup("weblogic.management.home.localhome");

		AuthenticationProviderMBean provider[] = home.getActiveDomain().getSecurityConfiguration()
		.findDefaultRealm().getAuthenticationProviders();
		
		for(int i = 0; i < provider.length; i++)
		{
			if(provider[i] instanceof UserPasswordEditorMBean)
			{
				UserPasswordEditorMBean password_editor = (UserPasswordEditorMBean)provider[i];

				try
				{
					password_editor.resetUserPassword(userName, newPassword);

					result = true;
				}
				catch(Throwable e)
				{
					logger.warn("Could not reset password for " + provider[i] + " message=" + e.getMessage());
					logger.warn("Cause", e.getCause());
				}
			}
		}

		// The history row is inserted whether or not any provider reset succeeded, and nothing is
		// committed here.
		dao.insertPassword(userName, validator.encrypt(newPassword));

		return result;
	}
	
	/**
	 * Validator used for password strength rules that apply to every user.
	 */
	public Validator getValidator() throws AuthenticationException
	{
		ValidatorVO vo;
		
		try
		{			
			vo = new ValidatorDAO(conn).getDefaultAuthenticator();
			
			if(vo == null)
			{
				throw new AuthenticationException("No validator found for user");
			}			
			
			return vo.getValidator();
		}
		catch (SQLException e)
		{
			throw new AuthenticationException("Authentication Exception: database error " + e);
		} 
		catch (Exception e)
		{
			throw new AuthenticationException("Authentication Exception: unexpected error " + e);
		}
	}
	
	public Validator getValidator(String user_name) throws AuthenticationException
	{
		ValidatorVO vo;
		
		try
		{			
			vo = new ValidatorDAO(conn).getAuthenticator(user_name);
			
			if(vo == null)
			{
				throw new AuthenticationException("No validator found for user");
			}			
			
			return vo.getValidator();
		}
		catch (SQLException e)
		{
			throw new AuthenticationException("Authentication Exception: database error " + e);
		} 
		catch (Exception e)
		{
			throw new AuthenticationException("Authentication Exception: unexpected error " + e);
		}
	}
	
	/**
	 * Encrypts with the user's own validator before storing; no commit is done here.
	 */
	public void addPasswordToHistory(String user_name, String new_password)
												throws SQLException, Exception
	{
		try
		{
			PasswordHistoryDAO dao = new PasswordHistoryDAO(conn);
			Validator validator = getValidator(user_name);
			dao.insertPassword(user_name, validator.encrypt(new_password));
		}
		catch(SQLException e)
		{
			logger.error("Exception", e);
			throw e;
		}
		catch(Exception e)
		{
			logger.error("Exception", e);
			throw e;
		}
	}
}
