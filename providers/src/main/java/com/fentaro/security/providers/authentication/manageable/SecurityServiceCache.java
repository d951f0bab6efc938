package com.fentaro.security.providers.authentication.manageable;

import java.util.HashMap;

import weblogic.security.spi.SecurityServices;

/**
 * Get and put security providers from the cache
 */
public class SecurityServiceCache {
    /**
     * Keyed by realm display name. Reads and writes are synchronized.
     */
    private static HashMap services = new HashMap();


    static synchronized SecurityServices getService(CASAuthenticatorMBean mbean) {
        // Returns null when no service has been put for this realm yet.
        String realmName = mbean.getRealm().wls_getDisplayName();
        return (SecurityServices) services.get(realmName);
    }

    static synchronized void putService(CASAuthenticatorMBean mbean,SecurityServices s) {
        String realmName = mbean.getRealm().wls_getDisplayName();
        services.put(realmName,s);
    }

}
