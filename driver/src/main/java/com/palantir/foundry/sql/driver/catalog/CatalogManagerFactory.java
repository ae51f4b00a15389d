/*
 * Builds a catalog manager from a token supplier and a metadata client; the config argument is
 * accepted but not read, so it does not change the result.
 */
package com.palantir.foundry.sql.driver.catalog;

import com.palantir.foundry.sql.driver.auth.TokenSupplier;
import com.palantir.foundry.sql.jdbc.config.CommonConfig;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.SqlMetadataServiceBlocking;

public final class CatalogManagerFactory {
    private CatalogManagerFactory() {}

    public static CatalogManager get(
            CommonConfig _common, TokenSupplier tokenSupplier, SqlMetadataServiceBlocking metadataService) {
        return new CatalogManager(tokenSupplier, metadataService);
    }
}
