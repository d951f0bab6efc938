// Stand-in for the application server's BeanInfo of the authenticator config bean.
package weblogic.management.security.authentication;

import java.beans.IntrospectionException;

import weblogic.management.security.ProviderMBeanImplBeanInfo;

public class AuthenticatorMBeanImplBeanInfo extends ProviderMBeanImplBeanInfo {
    public AuthenticatorMBeanImplBeanInfo(boolean readOnly, String targetVersion) throws IntrospectionException {
        super(readOnly, targetVersion);
    }

    public AuthenticatorMBeanImplBeanInfo() throws IntrospectionException {
    }
}
