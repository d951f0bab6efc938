// Stand-in for the application server's security realm config bean.
package weblogic.management.security;

import weblogic.management.commo.StandardInterface;
import weblogic.management.security.authentication.AuthenticationProviderMBean;

public interface RealmMBean extends StandardInterface {
    AuthenticationProviderMBean[] getAuthenticationProviders();
}
