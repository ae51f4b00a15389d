// Stand-in for the tracing library.
package shadow.palantir.driver.com.palantir.tracing;

import java.util.concurrent.ThreadLocalRandom;

public final class Tracers {
    private Tracers() {}

    public static String randomId() { return String.format("%016x", ThreadLocalRandom.current().nextLong()); }
}
