// Stand-in for the application server's descriptor schema API (not available here).
package weblogic.descriptor.internal;

public interface SchemaHelper {
    String getElementName(int index);
}
