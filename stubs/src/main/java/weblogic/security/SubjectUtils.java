// Stand-in for the application server's security API: the user name is the name of the subject's
// first user principal.
package weblogic.security;

import java.security.Principal;

import javax.security.auth.Subject;

import weblogic.security.spi.WLSUser;

public class SubjectUtils {
    public static String getUsername(Subject subject) {
        if (subject != null) {
            for (Principal principal : subject.getPrincipals()) {
                if (principal instanceof WLSUser) {
                    return principal.getName();
                }
            }
        }
        return null;
    }
}
