// Stand-in for the tracing library.
package shadow.palantir.driver.com.palantir.tracing;

import shadow.palantir.driver.com.palantir.tracing.api.SpanType;

public final class Tracer {
    static final ThreadLocal<String> TRACE_ID = new ThreadLocal<>();

    private Tracer() {}

    public static boolean hasTraceId() { return TRACE_ID.get() != null; }
    public static String getTraceId() { return TRACE_ID.get(); }

    /**
     * Stores only the id; the library also opens a span.
     */
    public static void initTraceWithSpan(
            Observability _observability, String traceId, String _operation, SpanType _spanType) {
        TRACE_ID.set(traceId);
    }

    public static void fastCompleteSpan() { TRACE_ID.remove(); }
}
