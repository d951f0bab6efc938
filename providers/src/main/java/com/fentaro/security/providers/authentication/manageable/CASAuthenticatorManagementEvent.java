/*
 * Carries one management operation as an AuditEvent. Realm, provider, operation text and exception
 * are fixed at construction, and severity follows from whether an exception was given. The
 * optional log type, requester and parameters, set only by the seven-argument constructor, select
 * and fill an audit-trail entry.
 */
package com.fentaro.security.providers.authentication.manageable;

import weblogic.security.spi.AuditEvent;
import weblogic.security.spi.AuditSeverity;

/**
 * Audit event of an operation of the CAS authenticator MBean, a failure when it carries an
 * exception. When its log type is set the audit provider also writes it to the audit trail.
 */
public class CASAuthenticatorManagementEvent implements AuditEvent {
    private final String realm;
    private final String provider;
    private final String message;
    private final Exception exception;
    /**
     * Null unless the seven-argument constructor sets it.
     */
    private String logType;
    private String requestedBy;
    private String[] parameters;

    public CASAuthenticatorManagementEvent(String realm, String provider, String message, Exception exception) {
        this.realm = realm;
        this.provider = provider;
        this.message = message;
        this.exception = exception;
    }

    public CASAuthenticatorManagementEvent(String realm, String provider, String message, Exception exception,
            String logType, String requestedBy, String[] parameters) {
        this(realm, provider, message, exception);
        this.logType = logType;
        this.requestedBy = requestedBy;
        this.parameters = parameters;
    }

    public String getEventType() {
        return "Event Type = CAS Authenticator Management Event";
    }

    public AuditSeverity getSeverity() {
        // Success when no exception was given, failure otherwise.
        return exception == null ? AuditSeverity.SUCCESS : AuditSeverity.FAILURE;
    }

    /**
     * Always false for events made with the four-argument constructor.
     */
    public boolean isLogToDbseFlg() {
        return logType != null;
    }

    public String getLogType() {
        return logType;
    }

    public String getRequestedBy() {
        return requestedBy;
    }

    public String[] getParameters() {
        return parameters;
    }

    public String toString() {
        // Example: realm myrealm, provider p, message createUser and no exception give "Event Type
        // = CAS Authenticator Management Event, Realm = myrealm, Provider = p, Operation =
        // createUser".
        return getEventType() + ", Realm = " + realm + ", Provider = " + provider + ", Operation = " + message
            + (exception == null ? "" : ", Exception = " + exception);
    }
}
