// Stand-in for the application server's authentication provider SPI: the server logs in through
// the JAAS login module configuration that the provider hands it.
package weblogic.security.spi;

import javax.security.auth.login.AppConfigurationEntry;

public interface AuthenticationProvider extends SecurityProvider {
    AppConfigurationEntry getLoginModuleConfiguration();

    AppConfigurationEntry getAssertionModuleConfiguration();
}
