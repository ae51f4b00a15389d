/*
 * Decodes one ticket's Arrow IPC stream. decode opens a reader whose first message gives the
 * schema, and the inner Rows iterator walks the rows of each record batch, loading the next batch
 * when one is used up. Each cell is converted by DriverRow.toJdbcValue, using the column's JDBC
 * type and the decoder's zone converter.
 */
package com.palantir.foundry.sql.query;

import com.palantir.foundry.sql.driver.results.DriverRow;
import com.palantir.foundry.sql.driver.schema.TimezoneConverter;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.sql.JDBCType;
import java.time.ZoneId;
import java.util.Iterator;
import java.util.List;

import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;
import shadow.palantir.driver.org.apache.arrow.compression.CommonsCompressionFactory;
import shadow.palantir.driver.org.apache.arrow.memory.BufferAllocator;
import shadow.palantir.driver.org.apache.arrow.vector.VectorSchemaRoot;
import shadow.palantir.driver.org.apache.arrow.vector.ipc.ArrowStreamReader;
import shadow.palantir.driver.org.apache.arrow.vector.types.Types;
import shadow.palantir.driver.org.apache.arrow.vector.types.pojo.Field;

/** Reads a ticket's Arrow stream, compressed or not, into rows of JDBC values, in the decoder's zone. */
final class TicketDecoder {
    private final BufferAllocator allocator;
    private final TimezoneConverter timezoneConverter;

    TicketDecoder(BufferAllocator allocator, ZoneId zoneId) {
        this.allocator = allocator;
        this.timezoneConverter = new TimezoneConverter(zoneId);
    }

    Rows decode(InputStream stream) {
        // The compression factory lets the reader expand batches whose buffers were compressed.
        ArrowStreamReader reader = new ArrowStreamReader(stream, allocator, CommonsCompressionFactory.INSTANCE);
        try {
            // getVectorSchemaRoot reads the schema from the stream, which is the step that can
            // fail here with IOException.
            return new Rows(reader, reader.getVectorSchemaRoot());
        } catch (IOException e) {
            // The reader is closed before rethrowing, with any close failure attached to the
            // original error.
            Closeables.closeSuppressed(e, reader);
            throw new UncheckedIOException(e);
        }
    }

    private static JDBCType type(Field field) {
        // Arrow minor types without a case here, such as FLOAT4, other timestamp units or
        // timestamps without a zone, are reported as VARCHAR.
        return switch (Types.getMinorTypeForArrowType(field.getType())) {
            case INT -> JDBCType.INTEGER;
            case BIGINT -> JDBCType.BIGINT;
            case FLOAT8 -> JDBCType.DOUBLE;
            case DECIMAL -> JDBCType.DECIMAL;
            case BIT -> JDBCType.BOOLEAN;
            case DATEDAY -> JDBCType.DATE;
            case TIMESTAMPMICROTZ -> JDBCType.TIMESTAMP;
            default -> JDBCType.VARCHAR;
        };
    }

    final class Rows implements Iterator<List<Object>>, AutoCloseable {
        private final ArrowStreamReader reader;
        private final VectorSchemaRoot root;
        /**
         * Position within the batch currently loaded into root.
         */
        private int row = 0;

        private Rows(ArrowStreamReader reader, VectorSchemaRoot root) {
            this.reader = reader;
            this.root = root;
        }

        List<FoundryFieldSchema> schema() {
            return root.getSchema().getFields().stream()
                    .map(field -> FoundryFieldSchema.builder()
                            .type(type(field)).name(field.getName()).nullable(field.isNullable()).build())
                    .toList();
        }

        @Override
        public boolean hasNext() {
            try {
                // Loops so that empty batches are skipped. loadNextBatch refills root in place,
                // which is why row goes back to 0.
                while (row >= root.getRowCount()) {
                    if (!reader.loadNextBatch()) {
                        return false;
                    }
                    row = 0;
                }
                return true;
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        @Override
        public List<Object> next() {
            // Does not check hasNext itself, so callers must have called it to make sure a batch
            // holding this row is loaded.
            int index = row++;
            // Each vector's JDBC type is worked out again for every cell.
            return root.getFieldVectors().stream()
                    .map(vector -> DriverRow.toJdbcValue(type(vector.getField()), vector.getObject(index), timezoneConverter))
                    .toList();
        }

        @Override
        public void close() {
            try {
                reader.close();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
