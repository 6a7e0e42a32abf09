/*
 * Ticket types, each with a numeric code. A static block fills byCode with the decimal string of
 * each code, and parseSet turns a comma-separated code list into a set.
 */
package app.booking2;

import java.util.EnumSet;
import java.util.Map;

public enum TicketType {
    RESERVE(1), BUY(2), ETICKET(3);
    public static final com.google.common.base.Splitter SEPARATOR = com.google.common.base.Splitter.on(',');
    public static final Map<String, TicketType> byCode = com.google.common.collect.Maps.newHashMap();
    public final int code;

    static {
        for (TicketType ticketType : TicketType.values()) {
            byCode.put(String.valueOf(ticketType.code), ticketType);
        }
    }

    private TicketType(int code) {
        this.code = code;
    }

    public static EnumSet<TicketType> parseSet(String str) {
        final EnumSet<TicketType> result = EnumSet.noneOf(TicketType.class);
        // The pieces are not trimmed, so " 2" matches nothing; unknown or empty pieces are
        // skipped. For example, "1,3,9" gives RESERVE and ETICKET.
        for (String code : SEPARATOR.split(str)) {
            final TicketType ticketType = TicketType.fromCode(code);
            if (ticketType != null) {
                result.add(ticketType);
            }
        }
        return result;
    }

    public static TicketType fromCode(String code) {
        // Returns null for an unknown code.
        return byCode.get(code);
    }

}
