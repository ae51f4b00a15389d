package com.palantir.foundry.sql.query;

import java.io.InputStream;

import shadow.palantir.driver.com.palantir.foundrysqlserver.com.palantir.foundry.sql.api.Ticket;

/** Written by hand: the annotation processor does not see the relocated annotation. */
record ImmutableStream(Ticket ticket, InputStream stream) implements TicketDownloader.Stream {
    static ImmutableStream of(Ticket ticket, InputStream stream) {
        return new ImmutableStream(ticket, stream);
    }
}
