/*
 * Hands out loggers that all share one static, optional log file. initFileLogging opens or
 * replaces that file, and disableFileLogging closes it. Until a file is open, every level reports
 * disabled and logging calls write nothing.
 */
package com.palantir.foundry.sql.driver.logging;

import java.io.IOException;
import java.io.PrintWriter;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.Marker;
import org.slf4j.event.Level;
import org.slf4j.helpers.LegacyAbstractLogger;
import org.slf4j.helpers.MessageFormatter;

/** The driver's loggers write to {@value #LOG_FILE} in the directory a connection names, or nowhere. */
public final class DriverLoggerFactory {
    private static final String LOG_FILE = "foundry-jdbc.log";

    /**
     * Volatile so the enabled checks see a newly opened or closed file without taking the lock;
     * writes still lock the class.
     */
    private static volatile Optional<PrintWriter> logFile = Optional.empty();

    private DriverLoggerFactory() {}

    public static Logger getLogger(Class<?> type) {
        return new DriverLogger(type.getName());
    }

    public static synchronized void initFileLogging(Path directory) {
        // Closes any file already open first, so switching directories never leaves two writers
        // open. If opening then fails, logging stays off and the reason goes to standard error.
        disableFileLogging();
        try {
            Files.createDirectories(directory);
            // APPEND keeps lines written by earlier sessions instead of truncating the file.
            logFile = Optional.of(new PrintWriter(Files.newBufferedWriter(
                    directory.resolve(LOG_FILE), StandardOpenOption.CREATE, StandardOpenOption.APPEND)));
        } catch (IOException e) {
            System.err.println("Cannot log to " + directory + ": " + e);
        }
    }

    public static synchronized void disableFileLogging() {
        logFile.ifPresent(PrintWriter::close);
        logFile = Optional.empty();
    }

    private static final class DriverLogger extends LegacyAbstractLogger {
        DriverLogger(String name) {
            this.name = name;
        }

        @Override
        public boolean isTraceEnabled() {
            return false;
        }

        @Override
        public boolean isDebugEnabled() {
            return logFile.isPresent();
        }

        @Override
        public boolean isInfoEnabled() {
            return logFile.isPresent();
        }

        @Override
        public boolean isWarnEnabled() {
            return logFile.isPresent();
        }

        @Override
        public boolean isErrorEnabled() {
            return logFile.isPresent();
        }

        @Override
        protected String getFullyQualifiedCallerName() {
            return null;
        }

        @Override
        protected void handleNormalizedLoggingCall(
                Level level, Marker _marker, String message, Object[] args, Throwable error) {
            // Locks the same class monitor as the static synchronized init and disable methods. As
            // a result, no line is written while the file is being swapped or closed, and lines
            // from different threads do not interleave.
            synchronized (DriverLoggerFactory.class) {
                logFile.ifPresent(out -> {
                    // Each line holds the instant, the level and the logger name, then the message
                    // with its {} placeholders filled from args in order.
                    out.println(Instant.now() + " " + level + " " + name + " - "
                            + MessageFormatter.basicArrayFormat(message, args));
                    if (error != null) {
                        error.printStackTrace(out);
                    }
                    out.flush();
                });
            }
        }
    }
}
