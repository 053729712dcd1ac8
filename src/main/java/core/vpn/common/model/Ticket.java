package core.vpn.common.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Ticket answers: the ticket list, or one ticket's messages in order.
 */
public class Ticket {
    private List<TicketItem> tickets;

    public List<TicketItem> getTickets() {
        return tickets == null ? new ArrayList<TicketItem>() : tickets;
    }
}
