// Stand-in for the application server's management API (not available here).
package weblogic.management.configuration;

import weblogic.management.security.RealmMBean;

public interface SecurityConfigurationMBean {
    RealmMBean findDefaultRealm();
}
