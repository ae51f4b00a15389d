// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.Optional;

public record QueryStatusV2(String type, Optional<RunningQueryStatusV2> running, Optional<ReadyQueryStatusV2> ready,
        Optional<FailedQueryStatus> failed) {
    public <T> T accept(Visitor<T> visitor) {
        return switch (type) {
            case "running" -> visitor.visitRunning(running.orElseThrow());
            case "ready" -> visitor.visitReady(ready.orElseThrow());
            case "canceled" -> visitor.visitCanceled(new CanceledQueryStatus());
            case "failed" -> visitor.visitFailed(failed.orElseThrow());
            default -> visitor.visitUnknown(type);
        };
    }

    public interface Visitor<T> {
        T visitRunning(RunningQueryStatusV2 value);
        T visitReady(ReadyQueryStatusV2 value);
        T visitCanceled(CanceledQueryStatus value);
        T visitFailed(FailedQueryStatus value);
        T visitUnknown(String unknownType);
    }
}
