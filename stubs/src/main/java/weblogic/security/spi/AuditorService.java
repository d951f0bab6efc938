// Stand-in for the application server's security SPI: the server hands each event to the audit
// providers.
package weblogic.security.spi;

public interface AuditorService {
    void providerAuditWriteEvent(AuditEvent event);
}
