// Stand-in for the SQL server API: null patterns match all.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.List;
import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public interface SqlMetadataServiceBlocking {
    MetadataTable getCatalogs(AuthHeader authHeader);

    MetadataTable getSchemas(AuthHeader authHeader, String catalog, String schemaPattern);

    MetadataTable getTables(
            AuthHeader authHeader, String catalog, String schemaPattern, String tablePattern, List<String> types);

    MetadataTable getColumns(
            AuthHeader authHeader, String catalog, String schemaPattern, String tablePattern, String columnPattern);

    record MetadataTable(List<FoundryFieldSchema> schema, List<List<Object>> rows) {}
}
