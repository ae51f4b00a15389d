// Stand-in for the tracing library.
package shadow.palantir.driver.com.palantir.tracing;

import java.util.function.Supplier;

public final class DeferredTracer {
    private final String traceId = Tracer.getTraceId();

    public DeferredTracer() {}

    /**
     * Ignored; the library names its span with it.
     */
    public DeferredTracer(String _operation) {}

    public <T> T withTrace(Supplier<T> work) {
        var previous = Tracer.getTraceId();
        Tracer.TRACE_ID.set(traceId);
        try {
            return work.get();
        } finally {
            Tracer.TRACE_ID.set(previous);
        }
    }
}
