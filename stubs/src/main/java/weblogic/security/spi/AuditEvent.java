// Stand-in for the application server's audit SPI.
package weblogic.security.spi;

public interface AuditEvent {
    String getEventType();

    AuditSeverity getSeverity();
}
