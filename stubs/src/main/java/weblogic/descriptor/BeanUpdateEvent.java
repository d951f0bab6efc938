// Stand-in for the application server's descriptor API: an update of a source bean to the values
// of a proposed bean.
package weblogic.descriptor;

public class BeanUpdateEvent {
    private final DescriptorBean sourceBean;
    private final DescriptorBean proposedBean;

    public BeanUpdateEvent(DescriptorBean sourceBean, DescriptorBean proposedBean) {
        this.sourceBean = sourceBean;
        this.proposedBean = proposedBean;
    }

    public DescriptorBean getSourceBean() {
        return sourceBean;
    }

    public DescriptorBean getProposedBean() {
        return proposedBean;
    }

    public static class PropertyUpdate {
        private final String propertyName;
        private final boolean unset;
        private final boolean derived;

        public PropertyUpdate(String propertyName, boolean unset, boolean derived) {
            this.propertyName = propertyName;
            this.unset = unset;
            this.derived = derived;
        }

        public String getPropertyName() {
            return propertyName;
        }

        public int getUpdateType() {
            return unset ? 3 : 1;
        }

        public boolean isDerivedUpdate() {
            return derived;
        }

        public boolean isUnsetUpdate() {
            return unset;
        }
    }
}
