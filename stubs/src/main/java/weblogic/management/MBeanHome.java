// Stand-in for the application server's management API (not available here).
package weblogic.management;

import weblogic.management.configuration.DomainMBean;

public interface MBeanHome {
    DomainMBean getActiveDomain();
}
