// Stand-in for the logsafe library.
package com.palantir.logsafe;

import com.palantir.logsafe.exceptions.SafeIllegalStateException;

public final class Preconditions {
    private Preconditions() {}

    public static void checkState(boolean expression, String message) {
        if (!expression) {
            throw new SafeIllegalStateException(message);
        }
    }
}
