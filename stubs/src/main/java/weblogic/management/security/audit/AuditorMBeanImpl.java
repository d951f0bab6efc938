// Stand-in for the application server's auditor config bean.
package weblogic.management.security.audit;

import weblogic.descriptor.DescriptorBean;
import weblogic.descriptor.internal.AbstractDescriptorBeanHelper;
import weblogic.management.security.ProviderMBeanImpl;

public abstract class AuditorMBeanImpl extends ProviderMBeanImpl implements AuditorMBean {
    public AuditorMBeanImpl() {
    }

    public AuditorMBeanImpl(DescriptorBean parent, int index) {
        super(parent, index);
    }

    protected abstract static class Helper extends AbstractDescriptorBeanHelper {
        protected Helper(AuditorMBeanImpl bean) {
            super(bean);
        }
    }
}
