// Stand-in for the application server's descriptor schema API: no element is known here.
package weblogic.descriptor.internal;

public class AbstractSchemaHelper2 implements SchemaHelper {
    public int getPropertyIndex(String elementName) {
        return -1;
    }

    public SchemaHelper getSchemaHelper(int index) {
        return null;
    }

    public String getElementName(int index) {
        return null;
    }

    public boolean isBean(int index) {
        return false;
    }

    public String getRootElementName() {
        return null;
    }
}
