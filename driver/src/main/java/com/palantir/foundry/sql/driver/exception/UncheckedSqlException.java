package com.palantir.foundry.sql.driver.exception;

import java.sql.SQLException;

/** Carries an SQL failure out of code that cannot throw checked exceptions, such as visitors. */
public final class UncheckedSqlException extends RuntimeException {
    public UncheckedSqlException(String message) {
        super(message);
    }

    public SQLException toSqlException() {
        return new SQLException(getMessage(), this);
    }
}
