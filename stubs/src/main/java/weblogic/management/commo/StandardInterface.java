// Stand-in for the application server's management API (not available here).
package weblogic.management.commo;

public interface StandardInterface {
    String wls_getDisplayName();

    String wls_getInterfaceClassName();
}
