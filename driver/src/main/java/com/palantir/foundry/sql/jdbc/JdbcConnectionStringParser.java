/*
 * Parses a driver URL into a JdbcConnectionStringConfig by gathering settings from three sources
 * into one map: the URL's query string, then the caller's Properties, then an ini file named by
 * the iniFile setting. Each later source adds only keys not yet present. The merged map is then
 * turned into typed values, with defaults for dialect, protocol and fallback branches. Any parse
 * failure surfaces as an SQLException.
 */
package com.palantir.foundry.sql.jdbc;

import com.palantir.foundry.sql.driver.auth.AuthMethod;
import com.palantir.foundry.sql.jdbc.config.CommonConfig;
import com.palantir.foundry.sql.jdbc.config.JdbcIniFileReader;

import java.io.IOException;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.SQLException;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.function.Function;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SerializationProtocol;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlDialect;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.types.Branch;

/** Reads {@code jdbc:fsql://host:port?setting=value&...}; then the properties, then the {@code iniFile}. */
public final class JdbcConnectionStringParser {
    private static final String PREFIX = "jdbc:fsql://";

    private final JdbcIniFileReader iniFileReader;

    public JdbcConnectionStringParser(JdbcIniFileReader iniFileReader) {
        this.iniFileReader = iniFileReader;
    }

    public static boolean acceptsJdbcUri(String url) {
        // The prefix match is case-sensitive, and a null url throws here, which is why
        // tryParseJdbcUri tests for null first.
        return url.startsWith(PREFIX);
    }

    public Optional<JdbcConnectionStringConfig> tryParseJdbcUri(String url, Properties properties)
            throws SQLException {
        if (url == null || !acceptsJdbcUri(url)) {
            return Optional.empty();
        }
        String[] hostAndQuery = url.substring(PREFIX.length()).split("\\?", 2);
        // Removes one trailing slash, so "h:443/" becomes "h:443".
        String host = hostAndQuery[0].replaceAll("/$", "");
        Map<String, String> settings = new HashMap<>();
        if (hostAndQuery.length > 1) {
            for (String pair : hostAndQuery[1].split("&")) {
                // Only values are URL-decoded, not keys. A pair without "=" gets an empty value,
                // and a key repeated in the query keeps its last value.
                String[] keyValue = pair.split("=", 2);
                settings.put(keyValue[0], URLDecoder.decode(keyValue.length > 1 ? keyValue[1] : "", StandardCharsets.UTF_8));
            }
        }
        // Query settings win over properties, and both win over the ini file, because each later
        // source only fills keys still absent. The iniFile key itself may therefore come from the
        // properties.
        putIfAbsent(settings, properties);
        try {
            if (settings.containsKey("iniFile")) {
                putIfAbsent(settings, iniFileReader.read(Path.of(settings.get("iniFile"))));
            }
            // Unknown enum names for sqlDialect or serializationProtocol, and non-numeric timeouts
            // or sizes, throw runtime exceptions that the catch rewraps. fallbackBranchIds splits
            // on commas and drops blank entries, so an absent setting gives an empty list and
            // "a,,b" gives two branches.
            return Optional.of(new JdbcConnectionStringConfig(
                    optional(settings, "logDirectory", Path::of),
                    optional(settings, "nativeLibTempDirectory", Path::of),
                    new CommonConfig(
                            PREFIX + host,
                            URI.create("http://" + host),
                            authMethod(settings),
                            SqlDialect.valueOf(settings.getOrDefault("sqlDialect", "ANSI")),
                            Arrays.stream(settings.getOrDefault("fallbackBranchIds", "").split(","))
                                    .filter(branch -> !branch.isBlank()).map(Branch::of).toList(),
                            SerializationProtocol.valueOf(settings.getOrDefault("serializationProtocol", "STREAMING")),
                            optional(settings, "queryTimeoutMillis", Long::valueOf),
                            optional(settings, "failOnReadDelayMillis", millis -> Duration.ofMillis(Long.parseLong(millis))),
                            flag(settings, "reloadableStreams"), flag(settings, "useV2"), flag(settings, "arrowCompression"),
                            optional(settings, "ticketsToBuffer", Integer::valueOf),
                            optional(settings, "maxStreamSizeToBuffer", Integer::valueOf),
                            flag(settings, "retryStreamsOnError"), flag(settings, "traceSampling"))));
        } catch (IOException | RuntimeException e) {
            // Only IOException from the ini file and runtime parse errors arrive here. The
            // SQLException thrown by authMethod is neither, so it passes through unchanged.
            throw new SQLException("Invalid connection settings: " + e.getMessage(), e);
        }
    }

    /** The password is the token; without one, clientId and clientSecret are exchanged for one. */
    private static AuthMethod authMethod(Map<String, String> settings) throws SQLException {
        // A token set as the password is used even when clientId and clientSecret are also
        // present.
        String token = settings.get("password");
        String clientId = settings.get("clientId");
        String clientSecret = settings.get("clientSecret");
        if (token == null && (clientId == null || clientSecret == null)) {
            throw new SQLException("Set a token as the password, or clientId and clientSecret");
        }
        return new AuthMethod() {
            @Override
            public <T> T accept(Visitor<T> visitor) {
                return token != null ? visitor.visitToken(token) : visitor.visitClientCredentials(clientId, clientSecret);
            }
        };
    }

    private static void putIfAbsent(Map<String, String> settings, Properties properties) {
        if (properties != null) {
            // stringPropertyNames also lists keys inherited from default properties, and skips any
            // entry whose key or value is not a String.
            properties.stringPropertyNames().forEach(key -> settings.putIfAbsent(key, properties.getProperty(key)));
        }
    }

    private static <T> Optional<T> optional(Map<String, String> settings, String key, Function<String, T> parser) {
        return Optional.ofNullable(settings.get(key)).map(parser);
    }

    private static boolean flag(Map<String, String> settings, String key) {
        // Only "true", in any letter case, gives true. A missing key gives false.
        return Boolean.parseBoolean(settings.get(key));
    }
}
