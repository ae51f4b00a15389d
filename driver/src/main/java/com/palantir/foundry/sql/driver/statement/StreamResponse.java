package com.palantir.foundry.sql.driver.statement;

import java.io.InputStream;
import java.util.function.Function;

import shadow.palantir.driver.com.palantir.dialogue.Response;

/**
 * Holds a response's body as returned by the given wrapper, so each opened stream gets the same
 * wrapping.
 */
record StreamResponse(InputStream stream) {
    static StreamResponse of(Response response, Function<InputStream, InputStream> streamWrapper) {
        return new StreamResponse(streamWrapper.apply(response.body()));
    }
}
