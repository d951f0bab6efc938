// Stand-in for the application server's base of config-bean BeanInfos: it builds the descriptors
// through the build* methods that the subclasses override.
package weblogic.management.security;

import java.beans.BeanDescriptor;
import java.beans.IntrospectionException;
import java.beans.PropertyDescriptor;
import java.beans.SimpleBeanInfo;
import java.util.Map;
import java.util.TreeMap;

public class ProviderMBeanImplBeanInfo extends SimpleBeanInfo {
    protected boolean readOnly;

    public ProviderMBeanImplBeanInfo(boolean readOnly, String targetVersion) throws IntrospectionException {
        this.readOnly = readOnly;
    }

    public ProviderMBeanImplBeanInfo() throws IntrospectionException {
        this(false, null);
    }

    protected static void setPropertyDescriptorDefault(PropertyDescriptor descriptor, Object value) {
        descriptor.setValue("default", value);
    }

    protected BeanDescriptor buildBeanDescriptor() {
        return null;
    }

    protected void buildPropertyDescriptors(Map descriptors) throws IntrospectionException {
    }

    protected void buildMethodDescriptors(Map descriptors) throws IntrospectionException, NoSuchMethodException {
    }

    protected void buildEventSetDescriptors(Map descriptors) throws IntrospectionException {
    }

    public BeanDescriptor getBeanDescriptor() {
        return buildBeanDescriptor();
    }

    /**
     * Only property descriptors are built here; buildMethodDescriptors and
     * buildEventSetDescriptors are never called, so SimpleBeanInfo's null comes back for those.
     */
    public PropertyDescriptor[] getPropertyDescriptors() {
        Map descriptors = new TreeMap();
        try {
            buildPropertyDescriptors(descriptors);
        } catch (IntrospectionException e) {
            throw new IllegalStateException(e);
        }
        return (PropertyDescriptor[]) descriptors.values().toArray(new PropertyDescriptor[0]);
    }

}
