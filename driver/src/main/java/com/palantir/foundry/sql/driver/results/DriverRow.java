package com.palantir.foundry.sql.driver.results;

/**
 * One row, its values in the JDBC types of the friendly schema; null for SQL NULL.
 */
public interface DriverRow {
    Object getObject(int index);
}
