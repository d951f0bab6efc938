package com.fentaro.security.providers.authentication.manageable;

import java.util.HashMap;
import java.util.Map;

import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.AppConfigurationEntry.LoginModuleControlFlag;

import weblogic.management.security.ProviderMBean;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.SecurityServices;

/**
 * The implementation of the CAS Authentication Provider. The server starts it by the class name
 * its CASAuthenticatorMBean gives and logs users in through CASLoginModuleImpl.
 */
public class CASAuthenticationProviderImpl implements AuthenticationProvider {
	/**
	 * Connections the pool keeps idle.
	 */
	private static final int POOL_SIZE = 5;

	private String description;

	/**
	 * Caches the security services for the bean's realm, so the MBean's customizer finds the
	 * auditor, and sets up the connection pool from security.properties.
	 */
	public void initialize(ProviderMBean mbean, SecurityServices securityServices) {
		// The server must hand in a CASAuthenticatorMBean; any other bean type fails this cast
		// with a ClassCastException.
		CASAuthenticatorMBean myMBean = (CASAuthenticatorMBean)mbean;
		// getDescription() returns this text: the bean's description and version on two lines.
		description = myMBean.getDescription() + "\n" + myMBean.getVersion();
		SecurityServiceCache.putService(myMBean, securityServices);
		try {
			DBConnection.setupDriver(DBConnection.getProperty("DBUrl"), DBConnection.getProperty("User"),
				DBConnection.getProperty("Password"), POOL_SIZE);
		} catch (Exception e) {
			// If the pool cannot be set up, initialization stops instead of leaving a provider
			// without database access.
			throw new IllegalStateException("Could not set up the connection pool", e);
		}
	}

	public String getDescription() {
		return description;
	}

	public void shutdown() {
	}

	public AppConfigurationEntry getLoginModuleConfiguration() {
		return getConfiguration(new HashMap<String, String>());
	}

	/**
	 * The same login module, which then asks for the user name only.
	 */
	public AppConfigurationEntry getAssertionModuleConfiguration() {
		Map<String, String> options = new HashMap<String, String>();
		// Passed to CASLoginModuleImpl as a login option; both configurations otherwise share the
		// REQUIRED control flag.
		options.put("IdentityAssertion", "true");
		return getConfiguration(options);
	}

	private AppConfigurationEntry getConfiguration(Map<String, String> options) {
		return new AppConfigurationEntry(CASLoginModuleImpl.class.getName(),
			LoginModuleControlFlag.REQUIRED, options);
	}
}
