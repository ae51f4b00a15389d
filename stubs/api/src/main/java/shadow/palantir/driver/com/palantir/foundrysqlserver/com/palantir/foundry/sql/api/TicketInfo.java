// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.Optional;
import shadow.palantir.driver.com.palantir.conjure.java.lib.SafeLong;

public record TicketInfo(Ticket ticket, Optional<SafeLong> estimatedSize) {
    public Ticket getTicket() { return ticket; }
    public Optional<SafeLong> getEstimatedSize() { return estimatedSize; }
}
