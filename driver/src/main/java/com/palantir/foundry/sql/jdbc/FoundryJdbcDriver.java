/*
 * Implements the JDBC Driver entry point: the class registers an instance with DriverManager when
 * it is loaded, and connect turns a JDBC URL plus default properties into a FoundryJdbcConnection.
 * connect parses the URL, configures file logging, prepares a directory for native library
 * extraction, then builds service clients, a token supplier, connection details, a query manager
 * and a catalog manager, in that order because the later pieces are built from the earlier ones. A
 * URL that cannot be parsed yields null instead of an exception.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.auth.TokenSupplier;
import com.palantir.foundry.sql.driver.auth.TokenSupplierVisitor;
import com.palantir.foundry.sql.driver.catalog.CatalogManager;
import com.palantir.foundry.sql.driver.catalog.CatalogManagerFactory;
import com.palantir.foundry.sql.driver.clients.ServiceClients;
import com.palantir.foundry.sql.driver.clients.ServiceClientsFactory;
import com.palantir.foundry.sql.driver.clients.ServiceClientsLoader;
import com.palantir.foundry.sql.driver.connection.ConnectionDetails;
import com.palantir.foundry.sql.driver.logging.Args;
import com.palantir.foundry.sql.driver.logging.DriverLoggerFactory;
import com.palantir.foundry.sql.driver.schema.TimezoneConverter;
import com.palantir.foundry.sql.driver.statement.QueryManager;
import com.palantir.foundry.sql.driver.statement.QueryManagerFactory;
import com.palantir.foundry.sql.jdbc.config.JdbcIniFileReader;
import com.palantir.foundry.sql.jdbc.utils.FoundryJdbcConstants;
import com.palantir.foundry.sql.jdbc.utils.TempDirectoryUtils;
import com.palantir.logsafe.SafeArg;
import com.palantir.logsafe.UnsafeArg;
import com.palantir.logsafe.exceptions.SafeRuntimeException;

import java.lang.management.ManagementFactory;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.time.ZoneOffset;
import java.util.Optional;
import java.util.Properties;
import java.util.UUID;

import org.slf4j.Logger;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking;

/**
 * Foundry's JDBC driver implementation.
 *
 * @see JdbcConnectionStringConfig
 * @see JdbcConnectionStringParser
 */
public final class FoundryJdbcDriver implements Driver {
    private static final Logger log = DriverLoggerFactory.getLogger(FoundryJdbcDriver.class);

    private static final String JAVA_TEMP_DIRECTORY_PROPERTY = "java.io.tmpdir";
    private static final String DEFAULT_TEMP_SUB_DIRECTORY = "foundry-jdbc";

    /**
     * Each driver instance has its own parser, which reads ini configuration through the shared
     * JdbcIniFileReader instance.
     */
    private final JdbcConnectionStringParser jdbcConnectionStringParser =
            new JdbcConnectionStringParser(JdbcIniFileReader.INSTANCE);
    /**
     * Random per instance so log lines can tell apart several driver instances in one JVM, such as
     * ones loaded by different class loaders.
     */
    private final UUID driverId = UUID.randomUUID();

    static {
        try {
            // Runs once when the class is initialised; a registration failure is rethrown
            // unchecked, so class initialisation fails.
            DriverManager.registerDriver(new FoundryJdbcDriver());
        } catch (SQLException e) {
            throw new SafeRuntimeException("Failed to register Foundry driver");
        }
    }

    public FoundryJdbcDriver() {
        // Class loader and JVM name identify which loader and process created this instance; they
        // are logged as unsafe args.
        log.info(
                "Creating new driver instance {}. Classloader: {} JVM: {}",
                SafeArg.of("driverId", driverId),
                UnsafeArg.of("classLoader", FoundryJdbcDriver.class.getClassLoader()),
                UnsafeArg.of("jvm", ManagementFactory.getRuntimeMXBean().getName()));
    }

    @Override
    public Connection connect(String jdbcUrl, Properties defaults) throws SQLException {
        log.info("Creating new connection for driver: {}", SafeArg.of("driverId", driverId));
        Optional<JdbcConnectionStringConfig> maybeConnectionProperties =
                jdbcConnectionStringParser.tryParseJdbcUri(jdbcUrl, defaults);

        if (!maybeConnectionProperties.isPresent()) {
            log.warn("Couldn't parse JDBC URI");
            // null means not accepted, or not valid, return null for maximal compatibility
            // with other implementations of java.sql.Driver::connect
            return null;
        }
        JdbcConnectionStringConfig properties = maybeConnectionProperties.get();

        // File logging is set on each connect before the connection is built; with no log
        // directory configured, file logging is switched off.
        if (properties.logDirectory().isPresent()) {
            DriverLoggerFactory.initFileLogging(properties.logDirectory().get());
        } else {
            DriverLoggerFactory.disableFileLogging();
        }

        Optional<Path> maybeTempDirectory = getTemporaryDirectory(properties.nativeLibTempDirectory());

        if (maybeTempDirectory.isPresent()) {
            Path tempDirectory = maybeTempDirectory.get();
            // Old extracted library files are removed before the directory is reused for new
            // extraction.
            TempDirectoryUtils.cleanupTempLibFiles(tempDirectory);
            log.info("Native lib temp directory: {}", UnsafeArg.of("tempDirectory", tempDirectory));

            // Extract JNA and Zstd native libraries into the chosen temp directory
            System.setProperty("jna.tmpdir", tempDirectory.toString());
            System.setProperty("ZstdTempFolder", tempDirectory.toString());
        }

        // The loader is a singleton; clients come from it using the network client settings and
        // the shared factory.
        ServiceClients serviceClients = ServiceClientsLoader.getInstance()
                .get(properties.common().networkClientConfig(), ServiceClientsFactory.INSTANCE);

        // The configured auth method is visited to choose a token supplier; the string is passed
        // to the visitor along with the service clients.
        TokenSupplier tokenSupplier = properties
                .common()
                .authMethod()
                .accept(new TokenSupplierVisitor(serviceClients, "Foundry_JDBC_Driver_OAuth"));

        ConnectionDetails connection = ConnectionDetails.create(properties.common());
        log.info("Created connection: {}", Args.connectionId(connection.id()));
        // Both the timezone converter and the zone offset are UTC, so the query manager interprets
        // time values in UTC.
        QueryManager queryManager = QueryManagerFactory.get(
                tokenSupplier, serviceClients, connection, properties.common(), TimezoneConverter.utc(), ZoneOffset.UTC);

        SqlMetadataServiceBlocking sqlMetadataService = serviceClients.sqlMetadataServiceBlocking();
        CatalogManager catalogManager =
                CatalogManagerFactory.get(properties.common(), tokenSupplier, sqlMetadataService);

        // The SQL dialect comes from the parsed common config and is handed to the connection
        // along with the managers built above.
        return new FoundryJdbcConnection(
                tokenSupplier, connection, queryManager, catalogManager, properties.common().sqlDialect());
    }

    @Override
    public boolean acceptsURL(String url) throws SQLException {
        log.info("Checking URL");
        // Null is rejected with an exception rather than returning false.
        if (url == null) {
            throw new SQLException("Url is null");
        }
        // JDBC does not require that this method parses the whole URI, just that it identifies the driver
        return JdbcConnectionStringParser.acceptsJdbcUri(url);
    }

    @Override
    public DriverPropertyInfo[] getPropertyInfo(String _url, Properties _info) {
        log.warn("Calling getPropertyInfo");
        // No connection properties are advertised; an empty array is returned whatever URL or
        // properties are passed.
        return new DriverPropertyInfo[0];
    }

    @Override
    public int getMajorVersion() {
        return FoundryJdbcConstants.majorVersion();
    }

    @Override
    public int getMinorVersion() {
        return FoundryJdbcConstants.minorVersion();
    }

    @Override
    public boolean jdbcCompliant() {
        return true;
    }

    @Override
    public java.util.logging.Logger getParentLogger() throws SQLFeatureNotSupportedException {
        throw new SQLFeatureNotSupportedException("Currently not supported in Foundry JDBC driver");
    }

    /**
     * An explicitly configured directory is returned unchanged and is not created here. Otherwise
     * the default is the java.io.tmpdir directory plus foundry-jdbc, for example /tmp becomes
     * /tmp/foundry-jdbc, created if missing.
     */
    private static Optional<Path> getTemporaryDirectory(Optional<Path> nativeLibTempDirectory) {
        if (nativeLibTempDirectory.isPresent()) {
            return nativeLibTempDirectory;
        }

        Path javaTempDir = Paths.get(System.getProperty(JAVA_TEMP_DIRECTORY_PROPERTY));
        Path tempDir = javaTempDir.resolve(DEFAULT_TEMP_SUB_DIRECTORY);
        try {
            Files.createDirectories(tempDir);
            return Optional.of(tempDir);
        } catch (Exception e) {
            // Failing to create the default directory is not fatal: empty is returned and connect
            // then leaves the JNA and Zstd properties unset.
            log.debug("Failed creating temp dir", e);
            return Optional.empty();
        }
    }
}
