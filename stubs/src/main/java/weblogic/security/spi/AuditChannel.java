// Stand-in for the application server's audit SPI.
package weblogic.security.spi;

public interface AuditChannel {
    void writeEvent(AuditEvent event);
}
