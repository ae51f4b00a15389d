// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.io.InputStream;
import java.util.Optional;
import shadow.palantir.driver.com.palantir.conjure.java.lib.SafeLong;
import shadow.palantir.driver.com.palantir.tokens.auth.AuthHeader;

public interface SqlQueryServiceV2Blocking {
    SqlExecuteResponseV2 execute(AuthHeader authHeader, SqlExecuteRequestV2 request);
    SqlExecuteResponseV2 getStatus(AuthHeader authHeader, QueryIdV2 queryId);

    InputStream getStream(AuthHeader authHeader, Optional<Boolean> compress, Optional<SafeLong> rowsToSkip,
            Optional<SafeLong> limit, Ticket ticket);
}
