// Stand-in for the application server's code-generation API (not available here).
package weblogic.utils.codegen;

public interface RoleInfoImplementationFactory extends ImplementationFactory {
    String[] getInterfacesWithRoleInfo();

    String getRoleInfoImplementationFactoryTimestamp();
}
