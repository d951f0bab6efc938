// Stand-in for the application server's descriptor API (not available here).
package weblogic.descriptor;

public class BeanAlreadyExistsException extends RuntimeException {
    public BeanAlreadyExistsException(String message) {
        super(message);
    }
}
