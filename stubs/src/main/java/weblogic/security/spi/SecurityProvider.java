// Stand-in for the application server's security provider SPI: the server starts a provider by
// the class name of its config bean and initializes it.
package weblogic.security.spi;

import weblogic.management.security.ProviderMBean;

public interface SecurityProvider {
    void initialize(ProviderMBean mbean, SecurityServices services);

    String getDescription();

    void shutdown();
}
