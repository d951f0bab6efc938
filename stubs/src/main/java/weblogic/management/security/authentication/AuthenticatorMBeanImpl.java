// Stand-in for the application server's authenticator config bean.
package weblogic.management.security.authentication;

import weblogic.descriptor.DescriptorBean;
import weblogic.management.security.ProviderMBeanImpl;

public abstract class AuthenticatorMBeanImpl extends ProviderMBeanImpl implements AuthenticatorMBean {
    public AuthenticatorMBeanImpl() {
    }

    public AuthenticatorMBeanImpl(DescriptorBean parent, int index) {
        super(parent, index);
    }
}
