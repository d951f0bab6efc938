// Stand-in for the application server's audit provider SPI.
package weblogic.security.spi;

public interface AuditProvider extends SecurityProvider {
    AuditChannel getAuditChannel();
}
