// Stand-in for the application server's management API (not available here).
package weblogic.management.utils;

public class NotFoundException extends Exception {
    public NotFoundException(String message) {
        super(message);
    }
}
