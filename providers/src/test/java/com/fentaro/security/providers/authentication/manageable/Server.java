/*
 * Builds, once, the audit provider and the authenticator that every test class shares, in the
 * order the static initializer needs. The auditor starts first, because the services handed to the
 * authenticator forward to its channel, and the appender is attached before any event is audited.
 * Tests then use MBEAN for operations, login for JAAS logins, walk for cursors and query to read
 * or change the database. A failure during building makes the class unusable for every test.
 */
package com.fentaro.security.providers.authentication.manageable;

import com.fentaro.security.providers.auditor.CasAuditorImpl;
import com.fentaro.security.providers.auditor.CasAuditorMBeanImpl;
import com.fentaro.security.providers.authentication.validator.DefaultValidator;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.security.auth.Subject;
import javax.security.auth.callback.Callback;
import javax.security.auth.callback.CallbackHandler;
import javax.security.auth.callback.NameCallback;
import javax.security.auth.callback.PasswordCallback;
import javax.security.auth.login.AppConfigurationEntry;
import javax.security.auth.login.Configuration;
import javax.security.auth.login.LoginContext;
import javax.security.auth.login.LoginException;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.security.ProviderMBean;
import weblogic.management.security.RealmMBean;
import weblogic.management.security.authentication.AuthenticationProviderMBean;
import weblogic.security.spi.AuditProvider;
import weblogic.security.spi.AuthenticationProvider;
import weblogic.security.spi.SecurityProvider;
import weblogic.security.spi.SecurityServices;

/**
 * The server's part in the tests, as the example plays it: the config beans under a realm, each
 * provider started by the class name its bean gives, audit events handed to the audit provider,
 * and JAAS logins through the provider's login module configuration. AUDITED gets each line the
 * audit provider writes to its log, as "LEVEL message".
 */
final class Server {
    static final CASAuthenticatorMBeanImpl BEAN;
    static final CASAuthenticatorImpl MBEAN;
    static final AuthenticationProvider PROVIDER;
    static final AuditProvider AUDITOR;
    static final SecurityServices SERVICES;
    /**
     * A synchronized list, so the logger's appends and the tests' reads need no locking of their
     * own.
     */
    static final List<String> AUDITED = Collections.synchronizedList(new ArrayList<String>());

    static {
        try {
            Realm realm = new Realm();
            // Started with null services; it must be running before SERVICES is built, because
            // SERVICES calls into it.
            AuditProvider auditor = (AuditProvider) start(new CasAuditorMBeanImpl(realm, 0), null);
            AUDITOR = auditor;
            // Attached to the logger the audit provider writes with. No layout is needed because
            // only the rendered message is used.
            Logger.getLogger(CasAuditorImpl.class).addAppender(new AppenderSkeleton() {
                protected void append(LoggingEvent event) {
                    AUDITED.add(event.getLevel() + " " + event.getRenderedMessage());
                }

                public void close() {
                }

                public boolean requiresLayout() {
                    return false;
                }
            });
            // Two nested lambdas, one for each single-method interface. Each audit event the
            // authenticator writes goes straight to the auditor's channel.
            SERVICES = () -> event -> auditor.getAuditChannel().writeEvent(event);
            BEAN = new CASAuthenticatorMBeanImpl(realm, 1);
            PROVIDER = (AuthenticationProvider) start(BEAN, SERVICES);
            MBEAN = BEAN.getCustomizer();
        } catch (Exception e) {
            // After this error, any later use of Server in the same JVM fails with
            // NoClassDefFoundError.
            throw new ExceptionInInitializerError(e);
        }
    }

    private Server() {
    }

    /**
     * Instantiates the class the bean names through its no-argument constructor, then initializes
     * it with the bean and the services.
     */
    private static SecurityProvider start(ProviderMBean bean, SecurityServices services) throws Exception {
        SecurityProvider provider = (SecurityProvider) Class.forName(bean.getProviderClassName())
            .getDeclaredConstructor().newInstance();
        provider.initialize(bean, services);
        return provider;
    }

    static Subject login(String name, String password) throws LoginException {
        return login(PROVIDER.getLoginModuleConfiguration(), name, password);
    }

    /**
     * The configuration gives this one entry for any application name, so "CAS" only names the
     * context. login throws on refusal, and on success the subject holds what the module added.
     */
    static Subject login(AppConfigurationEntry entry, String name, String password) throws LoginException {
        Configuration configuration = new Configuration() {
            public AppConfigurationEntry[] getAppConfigurationEntry(String application) {
                return new AppConfigurationEntry[] { entry };
            }
        };
        LoginContext context = new LoginContext("CAS", new Subject(), handler(name, password), configuration);
        context.login();
        return context.getSubject();
    }

    /**
     * Sets the name on a NameCallback and treats every other callback as a PasswordCallback. A
     * null password throws when it is converted.
     */
    static CallbackHandler handler(String name, String password) {
        return (Callback[] callbacks) -> {
            for (Callback callback : callbacks) {
                if (callback instanceof NameCallback) {
                    ((NameCallback) callback).setName(name);
                } else {
                    ((PasswordCallback) callback).setPassword(password.toCharArray());
                }
            }
        };
    }

    /** The first column of each row the query gives. */
    static List<String> query(String sql, Object... parameters) throws Exception {
        // Binds parameters from index 1 in the order given. An update or insert has no result set
        // and gives an empty list, so tests use this one method for both.
        try (Connection connection = DBConnection.getPooledConnection();
                PreparedStatement statement = connection.prepareStatement(sql)) {
            for (int i = 0; i < parameters.length; i++) {
                statement.setObject(i + 1, parameters[i]);
            }
            List<String> values = new ArrayList<String>();
            if (statement.execute()) {
                ResultSet rs = statement.getResultSet();
                while (rs.next()) {
                    values.add(rs.getString(1));
                }
            }
            return values;
        }
    }

    /** Walks the MBean's cursor to its end and closes it. */
    static List<String> walk(String cursor) throws Exception {
        List<String> names = new ArrayList<String>();
        // Reads the current name before each advance, so the first entry is included, and closes
        // the cursor afterwards.
        for (; MBEAN.haveCurrent(cursor); MBEAN.advance(cursor)) {
            names.add(MBEAN.getCurrentName(cursor));
        }
        MBEAN.close(cursor);
        return names;
    }

    /** Adds a validator row like the default one, with this minimum age, priority and minimum length. */
    static void addValidator(int id, String name, int minAge, int priority, int minLength) throws Exception {
        // Values are inserted by column position, so they must follow the table's column order.
        // For example, addValidator(50, "MIN-AGE-1", 1, 50, 6) gives minimum age 1, priority 50
        // and minimum length 6.
        query("insert into CAS_VALIDATOR_MZ values (?, ?, 90, ?, 90, 3, 0, ?, 3, ?, ?, 20, null)",
            id, name, minAge, DefaultValidator.class.getName(), priority, minLength);
    }

    /**
     * Its display name, testrealm, appears in each audit event, and it lists no authentication
     * providers.
     */
    private static final class Realm implements RealmMBean, DescriptorBean {
        public String wls_getDisplayName() {
            return "testrealm";
        }

        public String wls_getInterfaceClassName() {
            return RealmMBean.class.getName();
        }

        public AuthenticationProviderMBean[] getAuthenticationProviders() {
            return new AuthenticationProviderMBean[0];
        }
    }
}
