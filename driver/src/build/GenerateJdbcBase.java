import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.Wrapper;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/**
 * Writes the jdbc.base interfaces under the given source root: each abstract java.sql method the driver does not
 * implement gets a one-line default that answers as a read-only driver does, reads a column by label through its
 * index, binds a parameter through setObject, or throws SQLFeatureNotSupportedException.
 */
public final class GenerateJdbcBase {
    /** Answers by method name or name(parameter types); a body in braces is taken as it is. */
    private static final Map<String, String> ANSWERS = Stream.of("""
            getUpdateCount -1|getWarnings null|clearWarnings |getFetchSize 0|setFetchSize |setEscapeProcessing \
            |getFetchDirection java.sql.ResultSet.FETCH_FORWARD|getType java.sql.ResultSet.TYPE_FORWARD_ONLY\
            |getResultSetType java.sql.ResultSet.TYPE_FORWARD_ONLY|getConcurrency java.sql.ResultSet.CONCUR_READ_ONLY\
            |getResultSetConcurrency java.sql.ResultSet.CONCUR_READ_ONLY\
            |getHoldability java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT\
            |getResultSetHoldability java.sql.ResultSet.CLOSE_CURSORS_AT_COMMIT|getQueryTimeout 0|getMaxFieldSize 0\
            |setPoolable |getAutoCommit true|setAutoCommit { if (!p0) { throw unsupported(); } }|isReadOnly true\
            |setReadOnly |getTransactionIsolation java.sql.Connection.TRANSACTION_NONE|getCatalog null|setCatalog \
            |getDefaultTransactionIsolation java.sql.Connection.TRANSACTION_NONE|getSchema null|setSchema \
            |nativeSQL p0|getNetworkTimeout 0|getClientInfo() new java.util.Properties()|getClientInfo(String) null\
            |isCaseSensitive true|isSearchable true|nullPlusNonNullIsNull true|getColumnDisplaySize 0|getPrecision 0\
            |getScale 0|getSchemaName ""|getTableName ""|getCatalogName ""|getJDBCMajorVersion 4|getJDBCMinorVersion 2\
            |getSQLStateType java.sql.DatabaseMetaData.sqlStateSQL|getDatabaseProductVersion { return getDriverVersion(); }\
            |getIdentifierQuoteString "\\""|getCatalogSeparator "."|getCatalogTerm "catalog"|getSchemaTerm "schema"\
            |getProcedureTerm "procedure"|getSearchStringEscape "\\\\"|getUserName null|getDatabaseProductName "Foundry SQL"\
            """.split("\\|")).collect(Collectors.toMap(entry -> entry.split(" ")[0], entry -> entry.split(" ", 2)[1]));

    private GenerateJdbcBase() {}

    public static void main(String[] args) throws Exception {
        Path directory = Files.createDirectories(Path.of(args[0], "com/palantir/foundry/sql/jdbc/base"));
        String statement = "getResultSet() getMoreResults() getMoreResults(int) getMaxRows() setMaxRows(int) "
                + "getConnection() cancel() close() isClosed() ";
        write(directory, java.sql.Statement.class, "Wrapper", statement + "executeQuery(String) execute(String)");
        write(directory, java.sql.PreparedStatement.class, "Statement", statement
                + "executeQuery() execute() getMetaData() clearParameters() setNull(int,int) setObject(int,Object)");
        write(directory, java.sql.Connection.class, "Wrapper",
                "createStatement() prepareStatement(String) close() isClosed() isValid(int) getMetaData()");
        write(directory, ResultSet.class, "Wrapper", "getString(int) getInt(int) getLong(int) "
                + "getDouble(int) getBigDecimal(int) getBoolean(int) getDate(int) getTimestamp(int) getObject(int) "
                + "next() close() isClosed() wasNull() findColumn(String) getMetaData() getStatement()");
        write(directory, java.sql.ResultSetMetaData.class, "Wrapper", "getColumnCount() getColumnName(int) "
                + "getColumnLabel(int) getColumnType(int) getColumnTypeName(int) isNullable(int)");
        write(directory, DatabaseMetaData.class, "Wrapper", "getConnection() getURL() getDriverName() "
                + "getDriverVersion() getDriverMajorVersion() getDriverMinorVersion() getCatalogs() getSchemas() "
                + "getSchemas(String,String) "
                + "getTables(String,String,String,String[]) getColumns(String,String,String,String)");
    }

    /** Statement's methods are written again for PreparedStatement, which runs its own SQL alone. */
    private static void write(Path directory, Class<?> type, String parent, String implemented) throws Exception {
        List<String> implementedKeys = List.of(implemented.split(" "));
        String name = "AbstractFoundryJdbc" + type.getSimpleName();
        Files.writeString(directory.resolve(name + ".java"), "package com.palantir.foundry.sql.jdbc.base;\n\n"
                + "import static com.palantir.foundry.sql.jdbc.base.AbstractFoundryJdbcWrapper.unsupported;\n\n"
                + "/** Generated by GenerateJdbcBase. */\npublic interface " + name + " extends " + type.getName()
                + ", AbstractFoundryJdbc" + parent + " {\n"
                + Stream.of(type.getMethods())
                        .filter(method -> Modifier.isAbstract(method.getModifiers()) && method.getDeclaringClass() != Wrapper.class)
                        .filter(method -> !implementedKeys.contains(key(method)))
                        .sorted(Comparator.comparing(GenerateJdbcBase::key))
                        .map(method -> "    default " + signature(method) + body(type, method, implementedKeys) + "\n")
                        .collect(Collectors.joining())
                + "}\n");
    }

    private static String key(Method method) {
        return method.getName() + Arrays.stream(method.getParameterTypes())
                .map(Class::getSimpleName)
                .collect(Collectors.joining(",", "(", ")"));
    }

    private static String signature(Method method) {
        var parameters = method.getGenericParameterTypes();
        return (method.getTypeParameters().length > 0 ? "<T> " : "") + method.getGenericReturnType().getTypeName()
                + " " + method.getName() + IntStream.range(0, parameters.length)
                        .mapToObj(i -> parameters[i].getTypeName() + " p" + i)
                        .collect(Collectors.joining(", ", "(", ")"));
    }

    private static String body(Class<?> type, Method method, List<String> implementedKeys) {
        String answer = ANSWERS.getOrDefault(key(method), ANSWERS.get(method.getName()));
        boolean metadata = type == DatabaseMetaData.class;
        if (answer == null && (method.getName().startsWith("is") && type != ResultSet.class
                || metadata && method.getReturnType() == boolean.class)) {
            answer = "false";
        } else if (answer == null && metadata && method.getReturnType() == int.class) {
            answer = "0";
        } else if (answer == null && metadata && method.getReturnType() == String.class) {
            answer = "\"\"";
        }
        if (answer != null) {
            return answer.startsWith("{") ? " throws java.sql.SQLException " + answer
                    : answer.isEmpty() ? " {}" : " { return " + answer + "; }";
        } else if (type == ResultSet.class && implementedKeys.contains(key(method).replace("(String)", "(int)"))) {
            return " throws java.sql.SQLException { return " + method.getName() + "(findColumn(p0)); }";
        } else if (key(method).matches("set(String|Int|Long|Double|BigDecimal|Boolean|Date|Timestamp)\\(int,\\w+\\)")) {
            return " throws java.sql.SQLException { setObject(p0, p1); }";
        } else if (method.getName().equals("setClientInfo")) {
            return " throws java.sql.SQLClientInfoException { throw new java.sql.SQLClientInfoException(); }";
        }
        return " { throw unsupported(); }";
    }
}
