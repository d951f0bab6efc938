// Stand-in for the application server's config-bean helper: property names, hashes, diffs and
// copies of a bean. The differences found by computeDiff are kept in getDiffs().
package weblogic.descriptor.internal;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.zip.CRC32;

import weblogic.descriptor.BeanUpdateEvent;

public abstract class AbstractDescriptorBeanHelper {
    private final List diffs = new ArrayList();

    public AbstractDescriptorBeanHelper(AbstractDescriptorBean bean) {
    }

    public String getPropertyName(int index) {
        return null;
    }

    public int getPropertyIndex(String name) {
        return -1;
    }

    public abstract Iterator getChildren();

    protected long computeHashValue(CRC32 crc) {
        return 0L;
    }

    protected void computeDiff(AbstractDescriptorBean other) {
        diffs.clear();
    }

    protected final void computeDiff(String property, Object value, Object otherValue, boolean derived) {
        if (!Objects.equals(value, otherValue)) {
            diffs.add(property);
        }
    }

    public List getDiffs() {
        return diffs;
    }

    protected void applyPropertyUpdate(BeanUpdateEvent event, BeanUpdateEvent.PropertyUpdate update) {
    }

    protected AbstractDescriptorBean finishCopy(AbstractDescriptorBean copy, boolean deepCopy, List excludes) {
        return copy;
    }

    protected void inferSubTree(Class beanClass, Object annotation) {
    }
}
