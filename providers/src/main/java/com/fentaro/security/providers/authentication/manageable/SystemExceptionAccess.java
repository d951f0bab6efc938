package com.fentaro.security.providers.authentication.manageable;

import java.util.Hashtable;

/**
 * This class exists to add Exceptions to system so they can be picked up again
 * if needed by threads in the same VM.
 */
public class SystemExceptionAccess {

    public static final String KEY = "SystemExceptionAccess";

    // Create the key in the System Properties if it does not exist
    static {
        if (((Hashtable)System.getProperties().get(KEY))==null) {
            Hashtable exceptionTable = new Hashtable();
            System.getProperties().put(KEY,exceptionTable);
        }
    }

    public static Exception getException(String realmName,String userName) {
        // Remove, not get: each stored exception is handed out at most once. Returns null if none
        // is stored. Keys join realm and user with a dot, so "a.b"+"c" and "a"+"b.c" share a key.
        return (Exception) ((Hashtable)System.getProperties().get(KEY)).remove(realmName+"."+userName);
    }

    public static void putException(String realmName,String userName, Exception e) {
        ((Hashtable)System.getProperties().get(KEY)).put(realmName+"."+userName,e);
    }
}
