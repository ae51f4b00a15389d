// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.Optional;

public record QueryStatus(String type, Optional<FailedQueryStatus> failed) {
    public <T> T accept(Visitor<T> visitor) {
        return switch (type) {
            case "running" -> visitor.visitRunning(new RunningQueryStatus());
            case "ready" -> visitor.visitReady(new ReadyQueryStatus());
            case "canceled" -> visitor.visitCanceled(new CanceledQueryStatus());
            case "failed" -> visitor.visitFailed(failed.orElseThrow());
            default -> visitor.visitUnknown(type);
        };
    }

    public interface Visitor<T> {
        T visitRunning(RunningQueryStatus value);
        T visitReady(ReadyQueryStatus value);
        T visitCanceled(CanceledQueryStatus value);
        T visitFailed(FailedQueryStatus value);
        T visitUnknown(String unknownType);
    }
}
