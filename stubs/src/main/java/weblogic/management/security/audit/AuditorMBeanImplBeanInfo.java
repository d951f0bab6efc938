// Stand-in for the application server's BeanInfo of the auditor config bean.
package weblogic.management.security.audit;

import java.beans.IntrospectionException;

import weblogic.management.security.ProviderMBeanImplBeanInfo;

public class AuditorMBeanImplBeanInfo extends ProviderMBeanImplBeanInfo {
    public AuditorMBeanImplBeanInfo(boolean readOnly, String targetVersion) throws IntrospectionException {
        super(readOnly, targetVersion);
    }

    public AuditorMBeanImplBeanInfo() throws IntrospectionException {
    }
}
