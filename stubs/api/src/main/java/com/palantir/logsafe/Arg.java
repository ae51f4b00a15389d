// Stand-in for the logsafe library.
package com.palantir.logsafe;

/**
 * Unlike logsafe's Arg, this stub declares no isSafeForLogging.
 */
public abstract class Arg<T> {
    private final String name;
    private final T value;

    protected Arg(String name, T value) {
        this.name = name;
        this.value = value;
    }

    public final String getName() { return name; }
    public final T getValue() { return value; }

    @Override
    public final String toString() { return String.valueOf(value); }
}
