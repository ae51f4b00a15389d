// Stand-in for the logsafe library.
package com.palantir.logsafe.exceptions;

public final class SafeIllegalStateException extends IllegalStateException {
    public SafeIllegalStateException(String message) { super(message); }
}
