// Stand-in for the application server's management API (not available here).
package weblogic.management.configuration;

public interface DomainMBean {
    SecurityConfigurationMBean getSecurityConfiguration();
}
