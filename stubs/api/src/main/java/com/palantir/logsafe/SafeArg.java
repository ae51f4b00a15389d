// Stand-in for the logsafe library.
package com.palantir.logsafe;

/**
 * Unlike logsafe's SafeArg, this stub has no isSafeForLogging that returns true.
 */
public final class SafeArg<T> extends Arg<T> {
    private SafeArg(String name, T value) { super(name, value); }
    public static <T> SafeArg<T> of(String name, T value) { return new SafeArg<>(name, value); }
}
