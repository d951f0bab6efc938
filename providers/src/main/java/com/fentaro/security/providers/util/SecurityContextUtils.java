package com.fentaro.security.providers.util;

import javax.security.auth.Subject;

/**
 * The user logged on to the server, found through the server's security classes in the given class
 * loader; "Unknown" when there is none.
 */
public final class SecurityContextUtils {
    private SecurityContextUtils() {
    }

    public static String getUserName(ClassLoader cl) {
        try {
            // The server classes are found by name through cl, so no compile-time link is needed;
            // any reflective failure, including one thrown inside either call, gives "Unknown".
            Object subject = cl.loadClass("weblogic.security.Security").getMethod("getCurrentSubject").invoke(null);
            Object name = cl.loadClass("weblogic.security.SubjectUtils").getMethod("getUsername", Subject.class)
                .invoke(null, subject);
            return name == null ? "Unknown" : (String) name;
        } catch (ReflectiveOperationException e) {
            return "Unknown";
        }
    }
}
