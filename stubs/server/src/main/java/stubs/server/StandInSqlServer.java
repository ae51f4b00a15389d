// Stand-in for the SQL server: H2 runs the queries of the stubs/api services.
package stubs.server;

import static java.nio.charset.StandardCharsets.UTF_8;
import static shadow.palantir.driver.com.palantir.dialogue.HttpServiceClients.MAPPER;

import com.sun.net.httpserver.*;
import java.io.*;
import java.lang.reflect.InvocationTargetException;
import java.math.*;
import java.net.*;
import java.nio.channels.*;
import java.nio.file.*;
import java.sql.*;
import java.time.*;
import java.util.*;
import java.util.concurrent.*;
import org.h2.jdbcx.*;
import org.h2.tools.*;
import shadow.palantir.driver.com.palantir.conjure.java.lib.*;
import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.*;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.*;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking.MetadataTable;
import shadow.palantir.driver.com.palantir.tokens.auth.*;
import shadow.palantir.driver.org.apache.arrow.compression.*;
import shadow.palantir.driver.org.apache.arrow.memory.*;
import shadow.palantir.driver.org.apache.arrow.vector.*;
import shadow.palantir.driver.org.apache.arrow.vector.compression.CompressionUtil.CodecType;
import shadow.palantir.driver.org.apache.arrow.vector.ipc.*;
import shadow.palantir.driver.org.apache.arrow.vector.ipc.message.*;
import shadow.palantir.driver.org.apache.arrow.vector.types.*;
import shadow.palantir.driver.org.apache.arrow.vector.types.TimeUnit;
import shadow.palantir.driver.org.apache.arrow.vector.types.pojo.*;

public final class StandInSqlServer {
    private static final int ROWS_PER_TICKET = 1000, ROWS_PER_BATCH = 250;
    private static final RootAllocator ALLOCATOR = new RootAllocator();
    private final ExecutorService executor = Executors.newCachedThreadPool(runnable -> {
        var thread = new Thread(runnable);
        thread.setDaemon(true);
        return thread;
    });
    private final JdbcDataSource database = new JdbcDataSource();
    private final Map<String, Query> queries = new ConcurrentHashMap<>();
    private final String token, clientId, clientSecret;
    private final DatabaseMetaData metadata;
    private final Map<String, Object> services;
    private final HttpServer http;

    private static final class Query {
        final String id = UUID.randomUUID().toString();
        final CountDownLatch done = new CountDownLatch(1);
        final List<FoundryFieldSchema> schema = new ArrayList<>();
        final List<Field> arrowFields = new ArrayList<>();
        final List<List<Object>> rows = new ArrayList<>();
        volatile boolean canceled;
        volatile PreparedStatement statement;
        volatile Exception error;
        volatile byte[] latitudeStream;

        Query await() throws InterruptedException {
            done.await(500, java.util.concurrent.TimeUnit.MILLISECONDS);
            return this;
        }
    }

    public StandInSqlServer(int port, String token, String clientId, String clientSecret, Path initSql) throws Exception {
        this.token = token;
        this.clientId = clientId;
        this.clientSecret = clientSecret;
        database.setURL("jdbc:h2:mem:" + UUID.randomUUID() + ";DB_CLOSE_DELAY=-1");
        metadata = database.getConnection().getMetaData();
        RunScript.execute(metadata.getConnection(), Files.newBufferedReader(initSql));
        // Metadata calls go to H2's own DatabaseMetaData: same names, results in the columns JDBC defines.
        Object v1 = new QueryServiceV1();
        services = Map.of("SqlQueryService", v1, "SqlQueryServiceRetryableDriverClient", v1, "SqlQueryServiceV2",
                new QueryServiceV2(), "SqlMetadataService", metadata, "OAuth2Service", new OAuth2Service());
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.setExecutor(executor);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() { return http.getAddress().getPort(); }

    public void close() {
        http.stop(0);
        executor.shutdownNow();
    }

    /** Takes the port, the token, the OAuth client id and secret, and the init SQL script. */
    public static void main(String[] args) throws Exception {
        var server = new StandInSqlServer(Integer.parseInt(args[0]), args[1], args[2], args[3], Path.of(args[4]));
        System.out.println("Listening on http://127.0.0.1:" + server.port());
    }

    private void handle(HttpExchange exchange) throws IOException {
        Object result;
        int status = 200;
        try {
            result = call(exchange);
        } catch (Exception e) {
            var error = e instanceof InvocationTargetException invocation ? invocation.getCause() : e;
            status = error instanceof SecurityException ? 401 : error instanceof NoSuchElementException ? 404 : 500;
            result = String.valueOf(error.getMessage()).getBytes(UTF_8);
        }
        if (result instanceof InputStream stream) {
            exchange.sendResponseHeaders(200, 0);
            stream.transferTo(exchange.getResponseBody());
        } else {
            var body = status == 200 ? MAPPER.writeValueAsBytes(result) : (byte[]) result;
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
        }
        exchange.close();
    }

    private Object call(HttpExchange exchange) throws Exception {
        var path = exchange.getRequestURI().getPath().split("/");
        var service = Optional.ofNullable(services.get(path[1])).orElseThrow();
        List<Object> arguments = MAPPER.readValue(exchange.getRequestBody(), List.class);
        for (var method : service.getClass().getMethods()) {
            var types = method.getGenericParameterTypes();
            int first = types.length > 0 && types[0] == AuthHeader.class ? 1 : 0;
            if (method.getName().equals(path[2]) && types.length - first == arguments.size()
                    && (service != metadata || method.getReturnType() == ResultSet.class)) {
                if (!path[1].equals("OAuth2Service")
                        && !("Bearer " + token).equals(exchange.getRequestHeaders().getFirst("Authorization"))) {
                    throw new SecurityException("Wrong or missing token");
                }
                var values = new Object[types.length];
                for (int i = first; i < types.length; i++) {
                    values[i] = MAPPER.convertValue(arguments.get(i - first), MAPPER.constructType(types[i]));
                }
                var result = method.invoke(service, values);
                if (result instanceof ResultSet table) {
                    var query = read(table, new Query());
                    return new MetadataTable(query.schema, query.rows);
                }
                return result;
            }
        }
        throw new NoSuchElementException("No endpoint " + exchange.getRequestURI());
    }

    private Query query(String id) {
        return Optional.ofNullable(queries.get(id)).orElseThrow(() -> new NoSuchElementException("No query " + id));
    }

    private Query run(SqlQuery sql, Optional<Parameters> parameters, long timeoutMillis, String latitudeType) {
        var query = new Query();
        queries.put(query.id, query);
        executor.execute(() -> {
            try (var connection = database.getConnection(); var statement = connection.prepareStatement(sql.value())) {
                query.statement = statement;
                var values = parameters.map(Parameters::values).orElse(List.of());
                for (int i = 0; i < values.size(); i++) {
                    // H2 converts the text to the parameter's type.
                    statement.setObject(i + 1, values.get(i).value().orElse(null), values.get(i).type().getVendorTypeNumber());
                }
                statement.setQueryTimeout((int) ((timeoutMillis + 999) / 1000));
                read(statement.executeQuery(), query);
                if (latitudeType != null) {
                    query.latitudeStream = latitudeStream(query, latitudeType);
                }
            } catch (Exception e) {
                query.error = e;
            }
            query.done.countDown();
        });
        return query;
    }

    // Dates become epoch days and timestamps UTC epoch micros.
    private static Query read(ResultSet results, Query query) throws SQLException {
        try (results) {
            addColumns(results.getMetaData(), query);
            while (results.next()) {
                var row = new ArrayList<>();
                for (int i = 1; i <= query.schema.size(); i++) {
                    var value = results.getObject(i);
                    var instant = value instanceof Timestamp time ? time.toLocalDateTime().toInstant(ZoneOffset.UTC)
                            : value instanceof OffsetDateTime time ? time.toInstant() : null;
                    row.add(instant != null ? instant.getEpochSecond() * 1_000_000 + instant.getNano() / 1000
                            : value instanceof java.sql.Date date ? date.toLocalDate().toEpochDay()
                            : value == null || value instanceof Number || value instanceof Boolean ? value
                            : value.toString());
                }
                query.rows.add(row);
            }
        }
        return query;
    }

    private static Query addColumns(ResultSetMetaData metadata, Query query) throws SQLException {
        for (int i = 1; i <= metadata.getColumnCount(); i++) {
            var field = FoundryFieldSchema.builder().type(JDBCType.valueOf(metadata.getColumnType(i)))
                    .name(metadata.getColumnLabel(i)).nullable(metadata.isNullable(i) != ResultSetMetaData.columnNoNulls)
                    .build();
            query.schema.add(field);
            ArrowType type = switch (field.type()) {
                case TINYINT, SMALLINT, INTEGER -> new ArrowType.Int(32, true);
                case BIGINT -> new ArrowType.Int(64, true);
                case REAL, FLOAT, DOUBLE -> new ArrowType.FloatingPoint(FloatingPointPrecision.DOUBLE);
                case DECIMAL, NUMERIC -> new ArrowType.Decimal(38, metadata.getScale(i), 128);
                case BOOLEAN, BIT -> ArrowType.Bool.INSTANCE;
                case DATE -> new ArrowType.Date(DateUnit.DAY);
                case TIMESTAMP, TIMESTAMP_WITH_TIMEZONE -> new ArrowType.Timestamp(TimeUnit.MICROSECOND, "UTC");
                default -> ArrowType.Utf8.INSTANCE;
            };
            query.arrowFields.add(new Field(field.name().orElseThrow(), new FieldType(field.nullable(), type, null), null));
        }
        return query;
    }

    private static byte[] latitudeStream(Query query, String type) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var generator = MAPPER.createGenerator(out)) {
            generator.writeObject(Map.of("type", type, "rowCount", query.rows.size(), "columnTypes", query.schema,
                    "columns", query.schema.stream().map(field -> field.name().orElseThrow()).toList()));
            for (var row : query.rows) {
                generator.writeObject(row);
            }
        }
        return out.toByteArray();
    }

    private static InputStream arrowStream(Query query, List<List<Object>> rows, boolean compress) throws IOException {
        var out = new ByteArrayOutputStream();
        try (var root = VectorSchemaRoot.create(new Schema(query.arrowFields), ALLOCATOR);
                var writer = compress ? new ArrowStreamWriter(root, null, Channels.newChannel(out), IpcOption.DEFAULT,
                        CommonsCompressionFactory.INSTANCE, CodecType.ZSTD) : new ArrowStreamWriter(root, null, out)) {
            writer.start();
            for (int start = 0; start < rows.size(); start += ROWS_PER_BATCH) {
                int count = Math.min(ROWS_PER_BATCH, rows.size() - start);
                root.allocateNew();
                for (int row = 0; row < count; row++) {
                    for (int column = 0; column < query.arrowFields.size(); column++) {
                        setValue(root.getVector(column), row, rows.get(start + row).get(column));
                    }
                }
                root.setRowCount(count);
                writer.writeBatch();
            }
            writer.end();
        }
        return new ByteArrayInputStream(out.toByteArray());
    }

    private static void setValue(FieldVector vector, int row, Object value) {
        if (value == null) {
            return;
        }
        switch (vector.getMinorType()) {
            case INT -> ((IntVector) vector).setSafe(row, ((Number) value).intValue());
            case BIGINT -> ((BigIntVector) vector).setSafe(row, ((Number) value).longValue());
            case FLOAT8 -> ((Float8Vector) vector).setSafe(row, ((Number) value).doubleValue());
            case DECIMAL -> ((DecimalVector) vector).setSafe(row,
                    ((BigDecimal) value).setScale(((DecimalVector) vector).getScale()));
            case BIT -> ((BitVector) vector).setSafe(row, (Boolean) value ? 1 : 0);
            case DATEDAY -> ((DateDayVector) vector).setSafe(row, ((Number) value).intValue());
            case TIMESTAMPMICROTZ -> ((TimeStampVector) vector).setSafe(row, (Long) value);
            default -> ((VarCharVector) vector).setSafe(row, value.toString().getBytes(UTF_8));
        }
    }

    private static QueryStatusV2 status(Query query) {
        var type = query.canceled ? "canceled"
                : query.done.getCount() > 0 ? "running" : query.error != null ? "failed" : "ready";
        var tickets = new ArrayList<TicketInfo>();
        // Only a finished query's rows are read: the worker may still be adding them.
        for (int start = 0; type.equals("ready") && (start == 0 || start < query.rows.size()); start += ROWS_PER_TICKET) {
            long rows = Math.min(ROWS_PER_TICKET, query.rows.size() - start);
            tickets.add(new TicketInfo(new Ticket(query.id + ":" + start / ROWS_PER_TICKET),
                    Optional.of(SafeLong.of(rows * query.arrowFields.size() * 16 + 512))));
        }
        return new QueryStatusV2(type,
                Optional.ofNullable(type.equals("running") ? new RunningQueryStatusV2(new QueryIdV2(query.id)) : null),
                Optional.ofNullable(type.equals("ready") ? new ReadyQueryStatusV2(tickets, true) : null),
                Optional.ofNullable(type.equals("failed") ? new FailedQueryStatus(query.error instanceof SQLException e
                        && e.getErrorCode() == 57014 ? "TIMED_OUT" : "EXECUTION_FAILED",
                        Optional.ofNullable(query.error.getMessage())) : null));
    }

    private final class QueryServiceV1 {
        public SqlExecuteResponse execute(AuthHeader auth, SqlExecuteRequest request) {
            var type = request.serializationProtocol().name().toLowerCase(Locale.ROOT);
            var timeoutMillis = request.timeout().map(TimeoutInMillis::value).orElse(0L);
            return response(run(request.query(), request.parameters(), timeoutMillis, type));
        }

        public SqlExecuteResponse getStatus(AuthHeader auth, QueryId queryId) throws InterruptedException {
            return response(query(queryId.value()).await());
        }

        public InputStream getResults(AuthHeader auth, QueryId queryId) {
            return getResults(auth, queryId, Optional.empty());
        }

        public InputStream getResults(AuthHeader auth, QueryId queryId, Optional<String> streamToken) {
            var query = query(queryId.value());
            var stream = new ByteArrayInputStream(query.latitudeStream);
            stream.skip(Long.parseLong(streamToken.orElse("0")));
            return new FilterInputStream(stream) {
                @Override
                public int read(byte[] buffer, int offset, int length) throws IOException {
                    if (query.canceled) {
                        throw new IOException("Query canceled");
                    }
                    return super.read(buffer, offset, Math.min(length, 8192));
                }
            };
        }

        public SqlDescribeResponse describe(AuthHeader auth, SqlDescribeRequest request) throws SQLException {
            try (var statement = metadata.getConnection().prepareStatement(request.query().value())) {
                return new SqlDescribeResponse(addColumns(statement.getMetaData(), new Query()).schema);
            }
        }

        public void cancel(AuthHeader auth, QueryId queryId) throws SQLException {
            var query = query(queryId.value());
            query.canceled = true;
            if (query.statement != null && !query.statement.isClosed()) {
                query.statement.cancel();
            }
        }

        private SqlExecuteResponse response(Query query) {
            var status = status(query);
            return new SqlExecuteResponse(QueryId.of(query.id), new QueryStatus(status.type(), status.failed()));
        }
    }

    private final class QueryServiceV2 {
        public SqlExecuteResponseV2 execute(AuthHeader auth, SqlExecuteRequestV2 request) {
            return new SqlExecuteResponseV2(status(run(request.query(), request.parameters(), 0, null)));
        }

        public SqlExecuteResponseV2 getStatus(AuthHeader auth, QueryIdV2 queryId) throws InterruptedException {
            return new SqlExecuteResponseV2(status(query(queryId.value()).await()));
        }

        public InputStream getStream(AuthHeader auth, Optional<Boolean> compress, Optional<SafeLong> rowsToSkip,
                Optional<SafeLong> limit, Ticket ticket) throws IOException {
            var parts = ticket.value().split(":");
            var query = query(parts[0]);
            int start = Integer.parseInt(parts[1]) * ROWS_PER_TICKET;
            int end = Math.min(query.rows.size(), start + ROWS_PER_TICKET);
            if (start > 0 && start >= end) {
                throw new NoSuchElementException("No ticket " + ticket.value());
            }
            int from = (int) Math.min(end, start + rowsToSkip.map(SafeLong::longValue).orElse(0L));
            int to = (int) Math.min(end, from + limit.map(SafeLong::longValue).orElse((long) ROWS_PER_TICKET));
            return arrowStream(query, query.rows.subList(from, to), compress.orElse(false));
        }
    }

    private final class OAuth2Service {
        public AuthHeader createToken(String id, String secret) {
            if (!clientId.equals(id) || !clientSecret.equals(secret)) {
                throw new SecurityException("Wrong client credentials");
            }
            return AuthHeader.of(token);
        }
    }
}
