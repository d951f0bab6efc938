// Stand-in for the application server's descriptor bean API (not available here).
package weblogic.descriptor;

public interface DescriptorBean {
}
