// Stand-in for the logsafe library.
package com.palantir.logsafe;

/**
 * Unlike logsafe's UnsafeArg, this stub has no isSafeForLogging that returns false.
 */
public final class UnsafeArg<T> extends Arg<T> {
    private UnsafeArg(String name, T value) { super(name, value); }
    public static <T> UnsafeArg<T> of(String name, T value) { return new UnsafeArg<>(name, value); }
}
