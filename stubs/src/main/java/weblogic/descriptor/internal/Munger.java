// Stand-in for the application server's descriptor API (not available here).
package weblogic.descriptor.internal;

public class Munger {
    public interface SchemaHelper {
    }
}
