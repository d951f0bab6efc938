/*
 * Tests the audit provider that Server starts: its description and the channel it hands out.
 * Events go through writeEvent, the assertions read Server.AUDITED as level plus event text, and
 * management events that carry a log type also land in CAS_SEC_AUDIT_LOG_MT.
 */
package com.fentaro.security.providers.authentication.manageable;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import weblogic.security.spi.AuditChannel;
import weblogic.security.spi.AuditEvent;
import weblogic.security.spi.AuditSeverity;

/**
 * The audit provider as the server starts it and hands it events.
 */
class AuditProviderTest {
    private static final AuditChannel CHANNEL = Server.AUDITOR.getAuditChannel();

    /**
     * A minimal event: its type and severity steer the provider, and toString supplies the logged
     * text.
     */
    private static AuditEvent event(String type, AuditSeverity severity, String text) {
        return new AuditEvent() {
            public String getEventType() {
                return type;
            }

            public AuditSeverity getSeverity() {
                return severity;
            }

            public String toString() {
                return text;
            }
        };
    }

    @Test
    void theStartedProviderDescribesItsBean() {
        // The bean's description and version, joined by a newline.
        assertEquals("Weblogic CAS Audit Provider\n1.0", Server.AUDITOR.getDescription());
    }

    @Test
    void eventsAreLoggedAtTheLevelOfTheirSeverityButRoleManagerEvents() {
        // Severity maps to a log level: WARNING to WARN, ERROR and FAILURE to ERROR, SUCCESS to
        // INFO. The role manager type is recognised despite the extra spaces and the case, and
        // such an event is not logged.
        CHANNEL.writeEvent(event("Other", AuditSeverity.WARNING, "level warning"));
        CHANNEL.writeEvent(event("Other", AuditSeverity.ERROR, "level error"));
        CHANNEL.writeEvent(event("Other", AuditSeverity.FAILURE, "level failure"));
        CHANNEL.writeEvent(event("Other", AuditSeverity.SUCCESS, "level success"));
        CHANNEL.writeEvent(event(" event type = rolemanager audit event ", AuditSeverity.ERROR, "level role"));

        assertTrue(Server.AUDITED.containsAll(List.of("WARN level warning", "ERROR level error",
            "ERROR level failure", "INFO level success")), Server.AUDITED.toString());
        assertFalse(Server.AUDITED.contains("ERROR level role"));
    }

    @Test
    void aManagementEventWithALogTypeIsAlsoWrittenToTheAuditTrail() throws Exception {
        // The last three arguments fill the GROUP_UPDATED template in order. The event is also
        // logged at INFO under its own text.
        CHANNEL.writeEvent(new CASAuthenticatorManagementEvent("testrealm", "CAS", "trail(...)", null,
            AuditTrail.GROUP_UPDATED, "ev-admin", new String[] { "ev-group", "old", "new" }));

        assertEquals(List.of("Group ev-group: description changed from old to new"), Server.query(
            "select log_details from CAS_SEC_AUDIT_LOG_MT where user_name = 'ev-admin' and log_type = 'GROUP_UPDATED'"));
        assertTrue(Server.AUDITED.contains("INFO Event Type = CAS Authenticator Management Event,"
            + " Realm = testrealm, Provider = CAS, Operation = trail(...)"));
    }
}
