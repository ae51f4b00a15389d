// Stand-in for the tracing library.
package shadow.palantir.driver.com.palantir.tracing.api;

public enum SpanType { LOCAL }
