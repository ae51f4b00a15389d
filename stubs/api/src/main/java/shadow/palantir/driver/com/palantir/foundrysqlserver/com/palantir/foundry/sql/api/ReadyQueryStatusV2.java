// Stand-in for the SQL server API.
package shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api;

import java.util.List;

public record ReadyQueryStatusV2(List<TicketInfo> tickets, boolean deterministic) {
    public List<TicketInfo> getTickets() { return tickets; }
    public boolean getDeterministic() { return deterministic; }
}
