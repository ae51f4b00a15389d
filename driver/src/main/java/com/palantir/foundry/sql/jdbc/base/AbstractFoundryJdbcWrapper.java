package com.palantir.foundry.sql.jdbc.base;

import com.palantir.foundry.sql.driver.exception.ExceptionUtils;

import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.sql.Wrapper;

/** Root of the driver's JDBC interfaces; GenerateJdbcBase writes the others at build time. */
public interface AbstractFoundryJdbcWrapper extends Wrapper {
    /** Throws SQLFeatureNotSupportedException, which the one-line defaults then need not declare. */
    static RuntimeException unsupported() {
        return ExceptionUtils.throwUnchecked(new SQLFeatureNotSupportedException("Not supported by the Foundry JDBC driver"));
    }

    @Override
    default <T> T unwrap(Class<T> type) throws SQLException {
        if (!type.isInstance(this)) {
            throw new SQLException("Not a wrapper for " + type);
        }
        return type.cast(this);
    }

    @Override
    default boolean isWrapperFor(Class<?> type) {
        return type.isInstance(this);
    }
}
