// Stand-in for the contour IPC library: a JSON header (type, rowCount, columns, columnTypes), then an array a row.
package shadow.palantir.driver.com.palantir.contour.ipc;

import static shadow.palantir.driver.com.palantir.dialogue.HttpServiceClients.MAPPER;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.Map;
import latitude.api.results.LatitudeResult;

public enum LatitudeResultDeserializer {
    INSTANCE;

    public LatitudeResultWrapper deserialize(InputStream stream) throws IOException {
        var parser = MAPPER.createParser(stream);
        Map<?, ?> header = MAPPER.readValue(parser, Map.class);
        var result = new StreamingTableLatitudeResult(((Number) header.get("rowCount")).longValue(),
                MAPPER.convertValue(header.get("columns"), new TypeReference<>() {}),
                MAPPER.convertValue(header.get("columnTypes"), new TypeReference<>() {}),
                MAPPER.readerFor(List.class).with(DeserializationFeature.USE_BIG_DECIMAL_FOR_FLOATS).readValues(parser));
        boolean streaming = header.get("type").equals("streaming");
        return new LatitudeResultWrapper() {
            @Override
            public <T> T accept(Visitor<T> visitor) {
                return streaming ? visitor.visitStreamingTableLatitudeResult(result)
                        : visitor.visitLatitudeResult(new LatitudeResult() {});
            }
        };
    }
}
