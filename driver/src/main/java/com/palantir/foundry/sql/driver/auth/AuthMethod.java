package com.palantir.foundry.sql.driver.auth;

/** How a connection signs in: with a token, or with OAuth client credentials. */
public interface AuthMethod {
    <T> T accept(Visitor<T> visitor);

    interface Visitor<T> {
        T visitToken(String token);

        T visitClientCredentials(String clientId, String clientSecret);
    }
}
