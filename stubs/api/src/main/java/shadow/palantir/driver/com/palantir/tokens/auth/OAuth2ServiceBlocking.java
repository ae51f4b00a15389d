// Stand-in for the sign-in service's client.
package shadow.palantir.driver.com.palantir.tokens.auth;

public interface OAuth2ServiceBlocking {
    AuthHeader createToken(String clientId, String clientSecret);
}
