// Stand-in for the application server's authentication provider config bean.
package weblogic.management.security.authentication;

import weblogic.management.security.ProviderMBean;

public interface AuthenticationProviderMBean extends ProviderMBean {
}
