/*
 * Collects the per-connection values that query code reads from the config, plus a fresh id.
 */
package com.palantir.foundry.sql.driver.connection;

import com.palantir.foundry.sql.jdbc.config.CommonConfig;

import java.time.Duration;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SerializationProtocol;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types.Branch;

/** A random id for a connection's log lines, and the settings its queries send. */
public record ConnectionDetails(
        String id,
        String url,
        List<Branch> fallbackBranchIds,
        SerializationProtocol serializationProtocol,
        Optional<Long> queryTimeoutMillis,
        Optional<Duration> failOnReadDelay,
        boolean reloadableStreams) {
    /**
     * Each call draws a new random UUID, so two connections opened with identical settings still
     * log under different ids; every other field is copied as the config returns it.
     */
    public static ConnectionDetails create(CommonConfig common) {
        return new ConnectionDetails(UUID.randomUUID().toString(), common.jdbcUrl(), common.fallbackBranchIds(),
                common.serializationProtocol(), common.queryTimeoutMillis(), common.failOnReadDelay(),
                common.reloadableStreams());
    }
}
