// Stand-in for the application server's security provider config bean.
package weblogic.management.security;

public interface ProviderMBean {
    RealmMBean getRealm();

    String getName();

    String getProviderClassName();
}
