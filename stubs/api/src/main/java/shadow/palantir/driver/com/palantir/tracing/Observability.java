// Stand-in for the tracing library.
package shadow.palantir.driver.com.palantir.tracing;

public enum Observability { SAMPLE, UNDECIDED }
