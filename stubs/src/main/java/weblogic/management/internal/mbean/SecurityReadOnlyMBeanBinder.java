// Stand-in for the application server's management API (not available here).
package weblogic.management.internal.mbean;

public class SecurityReadOnlyMBeanBinder {
}
