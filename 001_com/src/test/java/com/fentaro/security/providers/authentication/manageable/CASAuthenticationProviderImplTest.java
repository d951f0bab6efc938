package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import java.sql.Connection;

import org.junit.jupiter.api.Test;

class CASAuthenticationProviderImplTest {
    @Test
    void startSetsUpThePoolTheServicesAndTheLoginModule() throws Exception {
        try (Connection connection = DBConnection.getPooledConnection()) {
            assertNotNull(connection);
        }
        assertSame(Server.SERVICES, SecurityServiceCache.getService(Server.BEAN));
        assertEquals(CASLoginModuleImpl.class.getName(), Server.PROVIDER.getLoginModuleConfiguration().getLoginModuleName());
        assertEquals("true", Server.PROVIDER.getAssertionModuleConfiguration().getOptions().get("IdentityAssertion"));
    }
}
