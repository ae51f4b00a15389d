package com.palantir.foundry.sql.jdbc.config;

import com.palantir.foundry.sql.driver.auth.AuthMethod;

import java.net.URI;
import java.time.Duration;
import java.util.List;
import java.util.Optional;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SerializationProtocol;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types.Branch;

/** {@code jdbcUrl} is the URL without settings; {@code networkClientConfig} the server's base URI. */
public record CommonConfig(
        String jdbcUrl,
        URI networkClientConfig,
        AuthMethod authMethod,
        SqlDialect sqlDialect,
        List<Branch> fallbackBranchIds,
        SerializationProtocol serializationProtocol,
        Optional<Long> queryTimeoutMillis,
        Optional<Duration> failOnReadDelay,
        boolean reloadableStreams,
        boolean useV2,
        boolean arrowCompression,
        Optional<Integer> ticketsToBuffer,
        Optional<Integer> maxStreamSizeToBuffer,
        boolean retryStreamsOnError,
        boolean traceSampling) {}
