// Stand-in for the application server's security API: the current subject is the JAAS subject of
// the calling code (Subject.doAs).
package weblogic.security;

import java.security.AccessController;

import javax.security.auth.Subject;

public class Security {
    @SuppressWarnings("removal")
    public static Subject getCurrentSubject() {
        return Subject.getSubject(AccessController.getContext());
    }
}
