/*
 * Authenticates a user name and, unless identity assertion is on, a password against user and
 * group records read over a pooled database connection. initialize stores the subject, the handler
 * and the IdentityAssertion option. login asks the handler for callbacks, loads the user and
 * groups, checks the password, and gathers a user principal, one group principal per parent group
 * and the fixed "_cas" group in principalsForSubject. commit copies that set into the subject only
 * if login succeeded, and abort removes it again only if commit had added it. Failures in the user
 * lookup and password checks are reported as FailedLoginExceptions that are also handed to
 * SystemExceptionAccess.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.authentication.AuthenticationException;
import com.fentaro.security.providers.authentication.PasswordValidator;
import com.fentaro.security.providers.authentication.dao.AuditTrailDao;
import com.fentaro.security.providers.authentication.dao.GroupSecurityDao;
import com.fentaro.security.providers.authentication.dao.UserSecurityDao;
import com.fentaro.security.providers.authentication.wls.WLSUserPrincipalImpl;

import java.io.IOException;
import java.security.Principal;
import java.sql.Connection;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.callback.UnsupportedCallbackException;
import javax.security.auth.login.FailedLoginException;
import javax.security.auth.login.LoginException;
import javax.security.auth.spi.LoginModule;

import weblogic.security.principal.WLSGroupImpl;

public final class CASLoginModuleImpl implements LoginModule
{
    private Subject subject;

    private CallbackHandler callbackHandler;

    /**
     * True when the IdentityAssertion option equals "true" in any case; then only a name callback
     * is requested and the password check is skipped.
     */
    private boolean isIdentityAssertion;

    /**
     * Set only after the user lookup and checks pass; commit relies on it to decide whether to
     * touch the subject.
     */
    private boolean loginSucceeded;

    /**
     * Records that commit added principalsForSubject to the subject, so abort removes them only in
     * that case.
     */
    private boolean principalsInSubject;

    /**
     * Filled by login and read by commit and abort; nothing in this class clears it, so a second
     * login on the same instance appends to the existing entries.
     */
    private Vector<Principal> principalsForSubject = new Vector<Principal>();

    public CASLoginModuleImpl()
    {
    }

    @SuppressWarnings(
            { "rawtypes", "unchecked" })
    public void initialize(Subject subject, CallbackHandler callbackHandler,
            Map sharedState, Map options)
    {
        this.subject = subject;
        this.callbackHandler = callbackHandler;
        // pull out the IdentityAssertion flag
        isIdentityAssertion = "true".equalsIgnoreCase((String) options
                .get("IdentityAssertion"));
        // set a weblogic property to include the cause on causal login
        // exceptions
        System.setProperty("wlp.propogate.login.exception.cause", "true");
    }

    @SuppressWarnings("deprecation")
	public boolean login() throws LoginException
    {
        // tell the container we need the callbacks and assert the
        // correct types
        // were provided
        Callback[] callbacks = getCallbacks();
        // A null user name ends here with a plain LoginException rather than the recorded
        // FailedLoginException.
        String userName = getUserName(callbacks);
        System.out.println("CASLoginModuleImpl.login " + userName);
        // do the login
        if (userName.length() > 0)
        {
            Connection c = null;
            User u = null;
            try {

                // Any exception while fetching the connection, the user or the groups is reported
                // as the user not existing.
                try
                {
                    c = DBConnection.getPooledConnection();
                    UserSecurityDao userDao = new UserSecurityDao(c);
                    GroupSecurityDao groupDao = new GroupSecurityDao(c);
                    u = userDao.getUser(userName);
                    if (u != null)
                    {
                        // Groups are attached only when the user row was found.
                        u.setGroups(groupDao.getGroups(userName, true));
                    }
                }
                catch (Exception exc)
                {
                    exc.printStackTrace();
                    // propogate the exceptions
                    throwFailedLoginException("Authentication Failed: User "
                        + userName + " doesn't exist.", userName);
                }
                // A disabled user gets the same message as a missing one.
                if (!(u != null && u.isEnabled()))
                {
                    // propogate the exceptions
                    throwFailedLoginException("Authentication Failed: User "
                        + userName + " doesn't exist.", userName);
                }
                // The validator works on the same connection c, which stays open until the finally
                // block below.
                PasswordValidator passwordValidator = new PasswordValidator(c);
                try
                {
                    // identity assertion skips the password check
                    if (!isIdentityAssertion)
                    {
                        String userPWD = u.getPasswordCrypt();
                        // Reached only without identity assertion, which is exactly when
                        // getCallbacks put a PasswordCallback at index 1.
                        String userLoginPWD = getPasswordHave(userName, callbacks);
                        // The typed password is encrypted with this user's validator and compared
                        // as a string with the stored crypt; a null stored value always fails.
                        String encryptPWD = passwordValidator.getValidator(userName).encrypt(
                                userLoginPWD);
                        if ((userPWD == null) || !userPWD.equals(encryptPWD))
                        {
                            // The audit row is committed before throwing because the exception
                            // skips any later step and the finally block only closes the
                            // connection.
                            new AuditTrailDao(c).insertAuditLog(
                            AuditTrail.LOGIN_FAILED, userName, new String[]
                            {
                                userName, "Bad password"
                            });
                            c.commit();
                            System.out.println("Login Failed, Bad password "
                                + userName);
                            throwFailedLoginException(
                                "Authentication Failed: User " + userName
                                    + " password incorrect.", userName);
                        }
                        // Runs only after the password matched; a result of zero or less counts as
                        // an expired password and is turned into a FailedLoginException by the
                        // catch below.
                        if (passwordValidator.validatePassword(userName, userLoginPWD) <= 0)
                        {
                            new AuditTrailDao(c).insertAuditLog(
                                AuditTrail.LOGIN_FAILED, userName, new String[]
                                {
                                    userName, "Password expired"
                                });
                            c.commit();
                            System.out.println("Login Failed, account expired "
                                + userName);
                            throw new AuthenticationException("User " + userName
                                + " has an expired password.");
                        }
                    }
                }
                catch (AuthenticationException se)
                {
                    System.out.println("Login Failed, auth failed for "
                        + userName + " " + se.getMessage());
                    se.printStackTrace();
                    // propogate the exceptions
                    throwFailedLoginException("Authentication Failed: "
                        + se.getMessage(), userName);
                }
                catch (FailedLoginException fle)
                {
                    // Rethrown unchanged so the generic Exception handler below does not rewrap
                    // and re-record an already recorded failure as an unexpected error.
                    throw fle;
                }
                catch (Exception exc)
                {
                    System.out.println("Login Failed, auth failed "
                        + exc.getMessage());
                    exc.printStackTrace();
                    throwFailedLoginException(
                        "Authentication Failed: Unexpected error "
                            + exc.getMessage(), userName);
                }
            } finally {
                // Runs on every path, including failures; closeConnection ignores a null
                // connection.
                DBConnection.closeConnection(c);
            }
            // Reached only when nothing left the try block, since every failure branch above
            // throws.
            loginSucceeded = true;
            // add the users name
            principalsForSubject
                .add(new WLSUserPrincipalImpl(userName));
            // add the users assigned groups
            Iterator groups = u.getAllParentGroups();
            // Each parent group of the user becomes a WLSGroupImpl with the group's name; the
            // elements are cast to Group.
            while (groups.hasNext())
            {
                String theNextGroup = ((Group) groups.next()).getName();
                principalsForSubject
                    .add(new WLSGroupImpl(theNextGroup));
            }
            // assign the default group
            principalsForSubject.add(new WLSGroupImpl("_cas"));
        }
        else
        {
            throwFailedLoginException(
                "Authentication Failed: Username not supplied.", userName);
        }
        // Always true here, since every failing path has already thrown.
        return loginSucceeded;
    }

    public boolean commit() throws LoginException
    {
        if (loginSucceeded)
        {
            // Adds the collected principals to the shared subject; when login failed it returns
            // false and leaves the subject unchanged.
            subject.getPrincipals().addAll(principalsForSubject);
            principalsInSubject = true;
            return true;
        }
        return false;

    }

    public boolean abort() throws LoginException
    {
        if (principalsInSubject)
        {
            // Drops the principals commit added; abort returns true whether or not there was
            // anything to undo.
            subject.getPrincipals().removeAll(principalsForSubject);
            principalsInSubject = false;
        }
        return true;
    }

    public boolean logout() throws LoginException
    {
        // Returns true without removing the principals that commit added.
        return true;
    }

    private void throwLoginException(String message) throws LoginException

    {
        throw new LoginException(message);
    }

    private void throwFailedLoginException(String message, String userName) throws FailedLoginException
    {
        // Every FailedLoginException built here is registered with SystemExceptionAccess under
        // "login" and the user name before it is thrown.
        FailedLoginException fle = new FailedLoginException(message);
        SystemExceptionAccess.putException("login", userName, fle);
        throw fle;
    }

    private Callback[] getCallbacks() throws LoginException
    {
        if (callbackHandler == null)
        {
            throwLoginException("No CallbackHandler Specified");
        }
        Callback[] callbacks = null;
        // Identity assertion asks only for the name; otherwise index 1 holds the password callback
        // that getPasswordHave reads.
        if (isIdentityAssertion)
        {
            callbacks = new Callback[1];
        }
        else
        {
            callbacks = new Callback[2];
            callbacks[1] = new PasswordCallback("password: ", false);
        }
        callbacks[0] = new NameCallback("username: ");
        try
        {
            callbackHandler.handle(callbacks);
        }
        catch (IOException ioe)
        {
            // I/O failures from the handler become a LoginException carrying the cause's text.
            throw new LoginException(ioe.toString());
        }
        catch (UnsupportedCallbackException uce)
        {
            // The message names the callback the handler could not serve.
            throwLoginException(uce.toString() + " "
                + uce.getCallback().toString());
        }
        return callbacks;
    }

    private String getUserName(Callback[] callbacks) throws LoginException
    {
        // Index 0 is always the NameCallback set up by getCallbacks.
        NameCallback nc = (NameCallback) callbacks[0];
        String userName = nc.getName();
        if (userName == null)
        {
            throwLoginException("Username not supplied.");
        }
        return userName;
    }

    private String getPasswordHave(String userName, Callback[] callbacks) throws LoginException
    {
        PasswordCallback pc = (PasswordCallback) callbacks[1];
        char[] tempPassword = pc.getPassword();
        // getPassword returns a copy, so clearing the callback's stored password leaves
        // tempPassword intact.
        pc.clearPassword();
        // Null or zero-length passwords are refused before any encryption takes place.
        if (tempPassword == null || tempPassword.length < 1)
        {
            throwLoginException("Authentication Failed: User " + userName
                + ".  Password not supplied");
        }
        return new String(tempPassword);
    }

}
