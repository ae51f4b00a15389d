/*
 * Forwards each catalog, schema, table and column lookup to the metadata service. Each request is
 * signed with a header taken from the token supplier at call time, so the next lookup picks up a
 * supplier whose token has changed.
 */
package com.palantir.foundry.sql.driver.catalog;

import com.palantir.foundry.sql.driver.auth.TokenSupplier;

import java.util.Arrays;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking;
import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking.MetadataTable;

/** Asks the server for metadata in the columns {@link java.sql.DatabaseMetaData} defines; null matches all. */
public record CatalogManager(TokenSupplier tokenSupplier, SqlMetadataServiceBlocking metadataService) {
    public MetadataTable getCatalogs() {
        return metadataService.getCatalogs(tokenSupplier.get());
    }

    public MetadataTable getSchemas(String catalog, String schemaPattern) {
        return metadataService.getSchemas(tokenSupplier.get(), catalog, schemaPattern);
    }

    public MetadataTable getTables(String catalog, String schemaPattern, String tablePattern, String[] types) {
        // A null types array is passed on as null instead of a list, so it keeps its match-all
        // meaning, while an empty array becomes an empty list.
        return metadataService.getTables(
                tokenSupplier.get(), catalog, schemaPattern, tablePattern, types == null ? null : Arrays.asList(types));
    }

    public MetadataTable getColumns(String catalog, String schemaPattern, String tablePattern, String columnPattern) {
        return metadataService.getColumns(tokenSupplier.get(), catalog, schemaPattern, tablePattern, columnPattern);
    }
}
