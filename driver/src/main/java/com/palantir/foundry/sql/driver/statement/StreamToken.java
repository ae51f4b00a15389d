package com.palantir.foundry.sql.driver.statement;

/** Where a reopened result stream starts: the count of bytes already read. */
record StreamToken(long position) {
    static StreamToken of(long position) {
        return new StreamToken(position);
    }

    String serialize() {
        return Long.toString(position);
    }
}
