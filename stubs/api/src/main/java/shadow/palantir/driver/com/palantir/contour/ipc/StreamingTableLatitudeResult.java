// Stand-in for the contour IPC library.
package shadow.palantir.driver.com.palantir.contour.ipc;

import java.util.Iterator;
import java.util.List;
import shadow.palantir.driver.com.palantir.foundry.schemas.api.types.FoundryFieldSchema;

public record StreamingTableLatitudeResult(long getRowCount, List<String> getColumns,
        List<FoundryFieldSchema> getColumnTypes, Iterator<List<Object>> rowIterator) {}
