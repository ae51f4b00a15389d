/*
 * Turns a connection's sign-in method into a token supplier. A fixed token becomes a supplier of
 * one prebuilt header, and client credentials become a supplier that asks the OAuth service for a
 * token.
 */
package com.palantir.foundry.sql.driver.auth;

import com.palantir.foundry.sql.driver.clients.ServiceClients;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.logsafe.SafeArg;

import org.slf4j.Logger;

import shadow.palantir.driver.com.google.common.base.Suppliers;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

/** A client-credentials token is fetched from the server on first use, then reused. */
public record TokenSupplierVisitor(ServiceClients serviceClients, String clientName)
        implements AuthMethod.Visitor<TokenSupplier> {
    private static final Logger log = DriverLoggerFactory.getLogger(TokenSupplierVisitor.class);

    @Override
    public TokenSupplier visitToken(String token) {
        AuthHeader authHeader = AuthHeader.of(token);
        return () -> authHeader;
    }

    @Override
    public TokenSupplier visitClientCredentials(String clientId, String clientSecret) {
        // Memoizing means the first get makes the call and logs, and later gets return the same
        // header without refreshing it. A fetch that throws is not cached, so the next get tries
        // again.
        return Suppliers.memoize(() -> {
            log.info("Fetching OAuth token for {}", SafeArg.of("clientName", clientName));
            return serviceClients.oauth2Service().createToken(clientId, clientSecret);
        })::get;
    }
}
