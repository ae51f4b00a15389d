/*
 * Rewrites each column of a schema to one of eight types, keeping every other field of the column
 * as it was.
 */
package com.palantir.foundry.sql.driver.schema;

import java.sql.JDBCType;
import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

/** Narrows the server's column types to those the driver's rows hold; others are read as text. */
public enum SchemaConverter {
    INSTANCE;

    public List<FoundryFieldSchema> toFriendlySchema(List<FoundryFieldSchema> schema) {
        return schema.stream()
                .map(field -> FoundryFieldSchema.builder()
                        .from(field)
                        .type(toFriendlyType(field.type()))
                        .build())
                .toList();
    }

    private static JDBCType toFriendlyType(JDBCType type) {
        // For example, TINYINT and SMALLINT widen to INTEGER and FLOAT becomes DOUBLE.
        // TIMESTAMP_WITH_TIMEZONE is mapped to plain TIMESTAMP. ARRAY or BLOB fall to VARCHAR,
        // which rows later read with toString.
        return switch (type) {
            case TINYINT, SMALLINT, INTEGER -> JDBCType.INTEGER;
            case BIGINT -> JDBCType.BIGINT;
            case REAL, FLOAT, DOUBLE -> JDBCType.DOUBLE;
            case NUMERIC, DECIMAL -> JDBCType.DECIMAL;
            case BIT, BOOLEAN -> JDBCType.BOOLEAN;
            case DATE -> JDBCType.DATE;
            case TIMESTAMP, TIMESTAMP_WITH_TIMEZONE -> JDBCType.TIMESTAMP;
            default -> JDBCType.VARCHAR;
        };
    }
}
