// Stand-in for the application server's binder of auditor config-bean attributes; the attributes of
// the parent bean type are not bound here.
package weblogic.management.security.audit;

import weblogic.descriptor.DescriptorBean;
import weblogic.utils.codegen.AttributeBinder;

public class AuditorMBeanBinder implements AttributeBinder {
    private final DescriptorBean bean;

    protected AuditorMBeanBinder(DescriptorBean bean) {
        this.bean = bean;
    }

    public DescriptorBean getBean() {
        return bean;
    }

    public AttributeBinder bindAttribute(String name, Object value) throws IllegalArgumentException {
        return this;
    }
}
