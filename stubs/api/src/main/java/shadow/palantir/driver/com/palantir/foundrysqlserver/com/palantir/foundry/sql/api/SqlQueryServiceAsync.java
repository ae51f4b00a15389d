// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.concurrent.CompletableFuture;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public interface SqlQueryServiceAsync {
    CompletableFuture<Void> cancel(AuthHeader authHeader, QueryId queryId);
}
