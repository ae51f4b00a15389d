// Stand-in for the auth-tokens library.
package shadow.palantir.driver.com.palantir.tokens.auth;

public record AuthHeader(String bearerToken) {
    public static AuthHeader of(String bearerToken) { return new AuthHeader(bearerToken); }

    @Override
    public String toString() { return "AuthHeader{redacted}"; }
}
