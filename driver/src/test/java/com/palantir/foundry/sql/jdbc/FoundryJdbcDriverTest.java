package com.palantir.foundry.sql.jdbc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.palantir.foundry.sql.driver.clients.ServiceClients;
import com.palantir.foundry.sql.driver.clients.ServiceClientsFactory;
import com.palantir.foundry.sql.driver.clients.ServiceClientsLoader;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.stream.IntStream;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import shadow.palantir.driver.com.palantir.conjure.java.lib.SafeLong;
import shadow.palantir.driver.com.palantir.dialogue.Response;
import stubs.server.StandInSqlServer;

class FoundryJdbcDriverTest {
    /**
     * The LEFT JOIN keeps a customer with no orders as one row of nulls, and ordering by both ids
     * fixes the row order the expected list depends on.
     */
    private static final String JOIN = "SELECT name, city, joined, vip, o.id, amount, weight, quantity, ordered_at "
            + "FROM customers c LEFT JOIN orders o ON customer_id = c.id ORDER BY c.id, o.id";
    /**
     * A SQL null shows as "null" because getString returns null and String.join writes null as
     * that text.
     */
    private static final List<String> JOIN_ROWS = List.of(
            "Ada|London|2021-03-04|true|100|19.99|1.5|2|2023-05-06 07:08:09.0",
            "Ada|London|2021-03-04|true|101|250.00|12.25|1|2023-06-01 12:00:00.0",
            "Brian|null|2022-11-30|false|null|null|null|null|null",
            "Chen|Taipei|2020-01-15|true|102|5.50|0.2|10|2024-02-29 23:59:59.0");
    /**
     * The tail that breakAfter3000Bytes appends throws once the buffered bytes run out, so every
     * row arrives over "localhost" only if the driver recovers from the break.
     */
    private static final String RANGE = "SELECT X FROM SYSTEM_RANGE(1, 2500)";
    private static final List<String> RANGE_ROWS = IntStream.rangeClosed(1, 2500).mapToObj(Integer::toString).toList();

    /**
     * Starts with no permits and gains one for each close of a broken tail, so a test drains it
     * before the step it checks.
     */
    private static final Semaphore CLOSED = new Semaphore(0);
    private static StandInSqlServer server;

    @TempDir
    private Path temp;

    @BeforeAll
    static void beforeAll() throws Exception {
        // The tests below connect with password=token, or with clientId=client and
        // clientSecret=secret, and every URL takes its port from server.port().
        server = new StandInSqlServer(0, "token", "client", "secret", Path.of("../stubs/server/sample.sql"));
        // The clients of "localhost" break result streams, as breakingStreams says.
        ServiceClients clients = ServiceClientsFactory.INSTANCE.apply(URI.create("http://127.0.0.1:" + server.port()));
        ServiceClientsLoader.getInstance().get(URI.create("http://localhost:" + server.port()), _uri -> new ServiceClients(
                clients.sqlQueryServiceBlocking(), clients.sqlQueryServiceAsync(),
                breakingStreams(clients.sqlQueryServiceV2Blocking()), clients.sqlMetadataServiceBlocking(),
                breakingStreams(clients.sqlQueryServiceRetryableDriverClient()), clients.oauth2Service()));
    }

    @Test
    void connects() throws Exception {
        // An empty file named like the zstd native library, placed in nativeLibTempDirectory,
        // which the test later expects the driver to have deleted.
        Files.writeString(temp.resolve("libzstd-jni-1.5.so"), "");
        Files.writeString(temp.resolve("driver.ini"), "password=token");
        assertEquals(List.of("1"), query("password=token&logDirectory=" + temp + "&nativeLibTempDirectory=" + temp, "SELECT 1"));
        assertTrue(Files.readString(temp.resolve("foundry-jdbc.log")).contains("Executing query"));
        assertFalse(Files.exists(temp.resolve("libzstd-jni-1.5.so")));
        assertEquals(List.of("1"), query("iniFile=" + temp.resolve("driver.ini"), "SELECT 1"));
        assertEquals(List.of("1"), query("clientId=client&clientSecret=secret", "SELECT 1"));
        assertThrows(SQLException.class, () -> query("password=wrong", "SELECT 1"));
        assertThrows(SQLException.class, () -> query("clientId=client&clientSecret=wrong", "SELECT 1"));
        // No registered driver accepts another URL scheme, so DriverManager throws SQLException.
        assertThrows(SQLException.class, () -> DriverManager.getConnection("jdbc:other://127.0.0.1:1"));
    }

    @Test
    void queriesOverV1() throws Exception {
        try (Connection connection = DriverManager.getConnection(url("127.0.0.1", ""), "user", "token")) {
            ResultSet results = connection.createStatement().executeQuery(JOIN);
            assertTrue(results.next());
            // BigDecimal.equals also compares scale, so the amount must come back with exactly two
            // decimals.
            assertEquals(new BigDecimal("19.99"), results.getObject(6));
            assertEquals(2, results.getInt("quantity"));
            assertEquals("2023-05-06T07:08:09", results.getTimestamp("ordered_at").toLocalDateTime().toString());
            assertThrows(SQLException.class, () -> results.getString("missing"));
            // The first next() already consumed row 0, so only rows 1 to 3 of JOIN_ROWS remain.
            assertEquals(JOIN_ROWS.subList(1, 4), rows(results));
        }
        SQLException failed = assertThrows(SQLException.class, () -> query("password=token", "SELECT * FROM missing"));
        // (?s) lets .* cross line breaks; the message must carry the failure reason, the error
        // text and a trace id.
        assertTrue(failed.getMessage().matches("(?s).*EXECUTION_FAILED - Table \"MISSING\" not found.*traceId: \\w+.*"));
        assertThrows(SQLException.class, () -> query("password=token&serializationProtocol=PLAIN", "SELECT 1"));
        assertThrows(SQLException.class, () -> query("password=token&failOnReadDelayMillis=0", "SELECT 1"));
        try (Connection connection = DriverManager.getConnection(url("localhost", "password=token&reloadableStreams=true"))) {
            assertEquals(RANGE_ROWS, rows(connection.createStatement().executeQuery(RANGE)));
            // Drops permits left by earlier broken streams, so that only a close caused by the
            // next line satisfies tryAcquire.
            CLOSED.drainPermits();
            // Closing the unread result set must reach the breaking tail; the 5-second wait allows
            // that close to happen later or on another thread.
            connection.createStatement().executeQuery(RANGE).close();
            assertTrue(CLOSED.tryAcquire(5, TimeUnit.SECONDS));
        }
    }

    @Test
    void queriesOverV2() throws Exception {
        String v2 = "password=token&useV2=true";
        assertEquals(JOIN_ROWS, query(v2 + "&arrowCompression=true&ticketsToBuffer=2", JOIN));
        assertEquals(RANGE_ROWS, query(v2 + "&arrowCompression=true&ticketsToBuffer=2", RANGE));
        // Over "localhost" the V2 stream breaks: with retryStreamsOnError the query must still
        // return all 2500 rows, and without it the break must surface as SQLException.
        assertEquals(RANGE_ROWS, query("localhost", v2 + "&retryStreamsOnError=true", RANGE));
        assertThrows(SQLException.class, () -> query("localhost", v2, RANGE));
    }

    @Test
    void preparesCapsAndCancels() throws Exception {
        try (Connection connection = DriverManager.getConnection(url("127.0.0.1", "password=token"))) {
            var prepared = connection.prepareStatement("SELECT id, amount FROM orders WHERE customer_id = ? AND amount > ?");
            prepared.setInt(1, 1);
            prepared.setBigDecimal(2, new BigDecimal("20"));
            assertEquals("AMOUNT", prepared.getMetaData().getColumnLabel(2));
            assertEquals(List.of("101|250.00"), rows(prepared.executeQuery()));
            Statement statement = connection.createStatement();
            assertThrows(SQLException.class, () -> statement.setMaxRows(-1));
            statement.setMaxRows(2);
            assertEquals(List.of("100", "101"), rows(statement.executeQuery("SELECT id FROM orders ORDER BY id")));
            statement.setMaxRows(0);
            // Three million rows leave rows still unread when cancel runs after the first one, so
            // reading further must fail.
            ResultSet results = statement.executeQuery("SELECT X FROM SYSTEM_RANGE(1, 3000000)");
            assertTrue(results.next());
            statement.cancel();
            assertThrows(SQLException.class, () -> rows(results));
        }
    }

    @Test
    void listsTablesAndColumns() throws Exception {
        try (Connection connection = DriverManager.getConnection(url("127.0.0.1", "password=token"))) {
            assertEquals(List.of("CUSTOMERS", "ORDERS"), rows(connection.getMetaData().getTables(null, "PUBLIC", "%", null), 3));
            // Columns 4 and 5 of getColumns are COLUMN_NAME and DATA_TYPE, given as java.sql.Types
            // codes: -5 BIGINT, 4 INTEGER, 3 DECIMAL, 8 DOUBLE, 5 SMALLINT, 93 TIMESTAMP.
            assertEquals(List.of("ID|-5", "CUSTOMER_ID|4", "AMOUNT|3", "WEIGHT|8", "QUANTITY|5", "ORDERED_AT|93"),
                    rows(connection.getMetaData().getColumns(null, "PUBLIC", "ORDERS", "%"), 4, 5));
        }
    }

    private static String url(String host, String settings) {
        return "jdbc:fsql://" + host + ":" + server.port() + "?" + settings;
    }

    private static List<String> query(String settings, String sql) throws SQLException {
        return query("127.0.0.1", settings, sql);
    }

    private static List<String> query(String host, String settings, String sql) throws SQLException {
        try (Connection connection = DriverManager.getConnection(url(host, settings))) {
            return rows(connection.createStatement().executeQuery(sql));
        }
    }

    /** The remaining rows, each the values of the given columns, or of all, as text joined by '|'. */
    private static List<String> rows(ResultSet results, int... columns) throws SQLException {
        // With no columns given, every column from 1 to the metadata count is read; for example,
        // rows(results, 4, 5) yields "ID|-5".
        int[] read = columns.length > 0 ? columns : IntStream.rangeClosed(1, results.getMetaData().getColumnCount()).toArray();
        List<String> rows = new ArrayList<>();
        while (results.next()) {
            List<String> values = new ArrayList<>();
            for (int column : read) {
                values.add(results.getString(column));
            }
            rows.add(String.join("|", values));
        }
        return rows;
    }

    /** Breaks streams opened from their start (argument 2: no stream token, or no rows to skip) after 3000 bytes, counting closes in CLOSED. */
    @SuppressWarnings("unchecked")
    private static <T> T breakingStreams(T client) {
        return (T) Proxy.newProxyInstance(client.getClass().getClassLoader(), client.getClass().getInterfaces(),
                (_proxy, method, args) -> {
                    Object result = method.invoke(client, args);
                    // A Response is wrapped only when the third argument is Optional.empty(), and
                    // its status code is kept.
                    if (result instanceof Response response && args[2].equals(Optional.empty())) {
                        return new Response(breakAfter3000Bytes(response.body()), response.code());
                    }
                    // An InputStream is wrapped only when the third argument is SafeLong 0, and
                    // any other result passes through unchanged.
                    return result instanceof InputStream stream && args[2].equals(Optional.of(SafeLong.of(0)))
                            ? breakAfter3000Bytes(stream) : result;
                });
    }

    private static InputStream breakAfter3000Bytes(InputStream stream) throws IOException {
        // readNBytes takes up to 3000 bytes at once, so a shorter stream still ends in the
        // exception instead of a normal end.
        return new SequenceInputStream(new ByteArrayInputStream(stream.readNBytes(3000)), new InputStream() {
            @Override
            public int read() throws IOException {
                throw new IOException("Stream broken for the test");
            }

            @Override
            public void close() {
                // SequenceInputStream.close closes this tail even when it was never read, which is
                // what lets queriesOverV1 count closes.
                CLOSED.release();
            }
        });
    }
}
