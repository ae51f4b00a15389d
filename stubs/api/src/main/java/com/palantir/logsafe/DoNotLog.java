// Stand-in for the logsafe library.
package com.palantir.logsafe;

public @interface DoNotLog {}
