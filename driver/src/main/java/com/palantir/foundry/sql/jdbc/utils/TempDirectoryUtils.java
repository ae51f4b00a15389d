package com.palantir.foundry.sql.jdbc.utils;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

/** JNA and zstd-jni extract their native libraries on every load and leave them there. */
public final class TempDirectoryUtils {
    private TempDirectoryUtils() {}

    public static void cleanupTempLibFiles(Path directory) {
        try (Stream<Path> files = Files.list(directory)) {
            files.filter(file -> file.getFileName().toString().matches("(jna|libzstd-jni).*"))
                    .forEach(file -> file.toFile().delete());
        } catch (IOException | RuntimeException _e) {
            // An unreadable directory holds nothing of ours.
        }
    }
}
