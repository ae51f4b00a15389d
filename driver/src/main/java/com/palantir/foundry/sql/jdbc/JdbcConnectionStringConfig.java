/*
 * Holds the parsed connection settings: optional log and native-library directories beside the
 * shared settings.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.jdbc.config.CommonConfig;

import java.nio.file.Path;
import java.util.Optional;

public record JdbcConnectionStringConfig(
        Optional<Path> logDirectory, Optional<Path> nativeLibTempDirectory, CommonConfig common) {}
