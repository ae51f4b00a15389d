// Stand-in for the logsafe library.
package com.palantir.logsafe.exceptions;

/**
 * Unlike logsafe's version, this stub takes no Arg values to add to the message.
 */
public final class SafeRuntimeException extends RuntimeException {
    public SafeRuntimeException(String message) { super(message); }
    public SafeRuntimeException(String message, Throwable cause) { super(message, cause); }
}
