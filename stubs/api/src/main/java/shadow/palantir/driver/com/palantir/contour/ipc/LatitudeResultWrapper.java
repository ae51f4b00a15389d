// Stand-in for the contour IPC library.
package shadow.palantir.driver.com.palantir.contour.ipc;

import latitude.api.results.LatitudeResult;

public interface LatitudeResultWrapper {
    <T> T accept(Visitor<T> visitor);

    interface Visitor<T> {
        T visitLatitudeResult(LatitudeResult latitudeResult);
        T visitStreamingTableLatitudeResult(StreamingTableLatitudeResult streamingTableLatitudeResult);
    }
}
