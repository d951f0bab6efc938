// Stand-in for the application server's base of config beans: it keeps the parent bean given to
// the (parent, index) constructor and which properties are set.
package weblogic.descriptor.internal;

import java.util.BitSet;

import weblogic.descriptor.DescriptorBean;

public abstract class AbstractDescriptorBean implements DescriptorBean {
    private final DescriptorBean parent;
    private final BitSet setFlags = new BitSet();

    public AbstractDescriptorBean() {
        this(null, -1);
    }

    public AbstractDescriptorBean(DescriptorBean parent, int index) {
        this.parent = parent;
    }

    public DescriptorBean getParentBean() {
        return parent;
    }

    /**
     * Returns the bean itself in this stub, whereas the server's beans return the descriptor that
     * holds the bean tree.
     */
    public Object getDescriptor() {
        return this;
    }

    protected void _initializeRootBean(Object descriptor) {
    }

    protected boolean _isSet(int index) {
        return setFlags.get(index);
    }

    protected void _markSet(int index, boolean set) {
        setFlags.set(index, set);
    }

    protected void _postSet(int index, Object oldValue, Object newValue) {
        _markSet(index, true);
    }

    protected void _unSet(int index) {
        _markSet(index, false);
    }

    protected void _conditionalUnset(boolean unset, int index) {
        if (unset) {
            _unSet(index);
        }
    }

    public boolean _isAnythingSet() {
        return !setFlags.isEmpty();
    }

    public Object _getKey() {
        return null;
    }

    public void _validate() throws IllegalArgumentException {
    }

    protected AbstractDescriptorBeanHelper _createHelper() {
        return null;
    }

    public Munger.SchemaHelper _getSchemaHelper() {
        return null;
    }

    public String _getElementName(int index) {
        return null;
    }

    protected String getTargetNamespace() {
        return null;
    }

    public SchemaHelper _getSchemaHelper2() {
        return null;
    }
}
