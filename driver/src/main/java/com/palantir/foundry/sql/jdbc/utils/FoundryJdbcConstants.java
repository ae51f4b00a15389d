/*
 * Holds the driver's fixed name and its version numbers, 1 and 0, which the metadata joins into
 * "1.0".
 */
package com.palantir.foundry.sql.jdbc.utils;

public final class FoundryJdbcConstants {
    public static final String DRIVER_NAME = "Foundry JDBC Driver";

    private FoundryJdbcConstants() {}

    public static int majorVersion() {
        return 1;
    }

    public static int minorVersion() {
        return 0;
    }
}
