/*
 * Checks the shared test server's setup and that the connection class still loads when its
 * properties file is missing. The first test reads state that Server and DBConnection leave
 * behind: a pooled connection, the dbcp PoolingDriver with its pool named poolingDriver, the
 * service cache entry, and both login module configurations. The second test loads a separate copy
 * of DBConnection in its own class loader and hides security.properties from it. It then expects
 * that copy to return null for a property.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.DriverManager;

import org.apache.commons.dbcp.PoolingDriver;
import org.apache.commons.pool.impl.GenericObjectPool;
import org.junit.jupiter.api.Test;

class CASAuthenticationProviderImplTest {
    @Test
    void startSetsUpThePoolTheServicesAndTheLoginModule() throws Exception {
        // Try-with-resources closes the connection at once, so the test does not keep one checked
        // out of the pool.
        try (Connection connection = DBConnection.getPooledConnection()) {
            assertNotNull(connection);
        }
        // DriverManager picks the driver by URL prefix, so this cast holds only if setup
        // registered the dbcp PoolingDriver.
        PoolingDriver driver = (PoolingDriver) DriverManager.getDriver("jdbc:apache:commons:dbcp:");
        assertEquals(5, ((GenericObjectPool) driver.getConnectionPool("poolingDriver")).getMaxActive());
        // assertSame requires the very instance Server built, not an equal copy.
        assertSame(Server.SERVICES, SecurityServiceCache.getService(Server.BEAN));
        assertEquals(CASLoginModuleImpl.class.getName(), Server.PROVIDER.getLoginModuleConfiguration().getLoginModuleName());
        // The assertion configuration must carry IdentityAssertion as the string true, not a
        // Boolean.
        assertEquals("true", Server.PROVIDER.getAssertionModuleConfiguration().getOptions().get("IdentityAssertion"));
    }

    @Test
    void withoutSecurityPropertiesTheConnectionClassStillLoads() throws Exception {
        // The folder or jar holding the compiled DBConnection is the only URL this child loader
        // searches itself.
        URL classes = DBConnection.class.getProtectionDomain().getCodeSource().getLocation();
        ClassLoader loader = new URLClassLoader(new URL[] { classes }, getClass().getClassLoader()) {
            // Only DBConnection is loaded child-first; every other name goes to the parent, so the
            // copy shares all other classes with the test.
            protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
                if (!name.equals(DBConnection.class.getName())) {
                    return super.loadClass(name, resolve);
                }
                // The class loading lock and the findLoadedClass check stop the class from being
                // defined twice, which defineClass would reject with a LinkageError.
                synchronized (getClassLoadingLock(name)) {
                    Class<?> loaded = findLoadedClass(name);
                    return loaded != null ? loaded : findClass(name);
                }
            }

            // Only security.properties is hidden; every other resource still resolves through the
            // parent.
            public URL getResource(String name) {
                return "security.properties".equals(name) ? null : super.getResource(name);
            }
        };
        // Passing true runs the static initializer now, so a failure while reading properties
        // would show up here as an ExceptionInInitializerError.
        Class<?> isolated = Class.forName(DBConnection.class.getName(), true, loader);
        // The call goes through reflection because the isolated Class differs from the
        // DBConnection the test compiles against. A null target works because getProperty is
        // static.
        assertNull(isolated.getMethod("getProperty", String.class).invoke(null, "DBUrl"));
    }
}
