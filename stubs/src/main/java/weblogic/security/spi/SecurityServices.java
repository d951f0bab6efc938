// Stand-in for the application server's security SPI.
package weblogic.security.spi;

public interface SecurityServices {
    AuditorService getAuditorService();
}
