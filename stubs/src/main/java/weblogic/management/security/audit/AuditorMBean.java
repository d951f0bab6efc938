// Stand-in for the application server's auditor config bean.
package weblogic.management.security.audit;

import weblogic.management.security.ProviderMBean;

public interface AuditorMBean extends ProviderMBean {
}
