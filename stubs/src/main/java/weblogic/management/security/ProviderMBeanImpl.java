// Stand-in for the application server's base of provider config beans: the realm is the parent
// bean and the display name is the bean's name.
package weblogic.management.security;

import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBean;

public abstract class ProviderMBeanImpl extends AbstractDescriptorBean implements ProviderMBean {
    public ProviderMBeanImpl() {
    }

    public ProviderMBeanImpl(DescriptorBean parent, int index) {
        super(parent, index);
    }

    public RealmMBean getRealm() {
        return (RealmMBean) getParentBean();
    }

    public String wls_getDisplayName() {
        return getName();
    }
}
