// Stand-in for the application server's authenticator config bean.
package weblogic.management.security.authentication;

public interface AuthenticatorMBean extends AuthenticationProviderMBean {
}
