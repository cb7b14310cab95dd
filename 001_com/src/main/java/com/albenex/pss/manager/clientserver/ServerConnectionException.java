/*
 * Carries a ConErr code saying why a connection or login attempt failed, with an optional message
 * and cause. The constructor logs the original cause with its stack, then keeps only a
 * java.lang.Error copy of it. That copy holds the cause's class name and message as text, so a
 * serialised exception carries only a class that every JVM has. getBestDescription then picks the
 * most specific text held: cause, message, or code name.
 */
package com.albenex.pss.manager.clientserver;

import com.albenex.pss.util.Log;

import java.util.Objects;

public class ServerConnectionException extends Exception {
    private static final long serialVersionUID = -401311970519045815L;
    private static final Log LOG = Log.makeLog();

    public enum ConErr {
        ERROR_CONNECTING, CONNECTION_LOST, CONNECTION_TIMEOUT, MULTIPLE_CONNECTIONS, INCOMPATIBLE_CONNECTION,
        SERVER_INITIALISING, SERVER_INIT_FAILED, PGDATA_UPGRADE_REQUIRED, VERSION_UPGRADE, AUTH_FAILED, ACCOUNT_SUSPENDED,
        LOGIN_ERROR, ACCOUNT_NO_PERMISSIONS, ACCOUNT_LOCKED, RESTART_REQUIRED, FIRST_TIME_AUTH_FAIL,
        SCHEMA_UPGRADE_FAIL, SCHEMA_CREATE_FAIL, INFRASTRUCTURE_DIR_ERROR, FILE_SPACE_DIR_ERROR, PERMISSION_ERROR,
        CLIENT_DISCONNECTED, CONFIG_DIR_UPDATED, DIR_PERMISSION_ERROR, PASSWORD_CHANGE_REQUIRED,
        TEMPORARY_PASSWORD_EXPIRED, CANNOT_CHANGE_PREDEFINED_PASSWORD, GRID_WORKER_ERROR, ACCOUNT_NOT_ACCEPTED_AGREEMENT,
        TWO_FACTOR_AUTHENTICATION_REQUIRED, TWO_FACTOR_AUTHENTICATION_FAILED, INITIAL_SETUP_REQUIRED, OAUTH2_SERVER_ERROR,
        AUTH_REALM_FAILED, LOGIN_BY_EMAIL, NO_LOGIN_EMAIL, INVALID_REALM, LOGIN_INVALID_ADDRESS, INVALID_CLIENT_CERT,
        INVALID_USER_ACCOUNT, INVALID_TENANT, INVALID_ACCESS_CODE
    };
    private ConErr connectionError;

    public ServerConnectionException(ConErr conErr) {
        this(conErr, null, null);
    }

    public ServerConnectionException(ConErr conErr, String message) {
        this(conErr, message, null);
    }

    /**
     * FIRST_TIME_AUTH_FAIL is always logged, without a stack trace. Other codes are logged only
     * when a cause is given, and then the original cause's stack trace is logged before
     * makeTransportSafeError drops it.
     */
    public ServerConnectionException(ConErr conErr, String message, Throwable cause) {
        super(message, makeTransportSafeError(cause));
        connectionError = conErr;
        if (connectionError == ConErr.FIRST_TIME_AUTH_FAIL) {
            LOG.error("ServerConnectionError[%s]", conErr);
        } else if (cause != null) {
            LOG.error(cause, "ServerConnectionError[%s] raised for internal error.", conErr);
        }
    }

    private static Throwable makeTransportSafeError(Throwable cause) {
        // Drops the stack trace and any nested causes. For example, an IOException with message
        // "refused" becomes an Error with message "java.io.IOException: refused".
        return cause == null ? null : new Error(cause.getClass().getName() + ": " + cause.getMessage());
    }

    public ConErr getConnectionError() {
        return connectionError;
    }

    /**
     * Error.toString prefixes its own class, so the example above gives "java.lang.Error:
     * java.io.IOException: refused". Without a cause, the message is returned, or the enum name
     * when the message is null.
     */
    public String getBestDescription() {
        Throwable cause = getCause();
        if (cause != null) {
            return cause.toString();
        }
        String message = getMessage();
        return Objects.requireNonNullElseGet(message, () -> connectionError.name());
    }

    @Override
    public String toString() {
        return String.format("ServerConnectionError[%s/%s, cause=%s]", connectionError, getMessage(), getCause());
    }
}
