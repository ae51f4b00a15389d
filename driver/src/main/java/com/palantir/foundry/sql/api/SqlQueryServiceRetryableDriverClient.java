package com.palantir.foundry.sql.api;

import java.util.Optional;

import shadow.palantir.driver.com.palantir.dialogue.Response;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.QueryId;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

/** Opens a V1 result stream or, given a stream token, reopens it where an earlier stream broke. */
public interface SqlQueryServiceRetryableDriverClient {
    Response getResults(AuthHeader authHeader, QueryId queryId, Optional<String> streamToken);
}
