// Stand-in for the conjure library.
package shadow.palantir.driver.com.palantir.conjure.java.lib;

public record SafeLong(long longValue) {
    public static SafeLong of(long value) { return new SafeLong(value); }
}
