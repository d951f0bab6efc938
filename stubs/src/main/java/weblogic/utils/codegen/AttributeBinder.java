// Stand-in for the application server's code-generation API (not available here).
package weblogic.utils.codegen;

public interface AttributeBinder {
    AttributeBinder bindAttribute(String name, Object value) throws IllegalArgumentException;
}
