// Stand-in for the application server's security API: a principal that names a user.
package weblogic.security.spi;

import java.security.Principal;

public interface WLSUser extends Principal {
}
