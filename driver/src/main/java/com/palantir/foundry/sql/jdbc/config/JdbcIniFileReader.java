package com.palantir.foundry.sql.jdbc.config;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

/** Reads {@code key=value} lines; lines starting with {@code #} or {@code !} are comments. */
public enum JdbcIniFileReader {
    INSTANCE;

    public Properties read(Path file) throws IOException {
        Properties settings = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            settings.load(reader);
        }
        return settings;
    }
}
