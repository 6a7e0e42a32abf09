/*
 * Parses a bookings response into a list of BookingInfo objects. newResult supplies an empty
 * ArrayList, and the handler tree maps each self-closing booking element inside response/bookings
 * to BookingEntryHandler. That handler casts the shared result to the list type, fills a fresh
 * BookingInfo through BookingInfoHandler and appends it, so the list keeps document order.
 */
package app.booking2;

import java.util.ArrayList;
import java.util.List;

import app.xml.XmlParser;
import ua.com.telbevio.data.BookingInfo;

public class BookingListParser extends XmlParser {
    @Override
    public Object newResult() {
        return new ArrayList<>();
    }

    @Override
    public XmlParser.Handlers<List<BookingInfo>> createHandlers() {
        XmlParser.HandlersBuilder<List<BookingInfo>> builder = new XmlParser.HandlersBuilder<>();

        builder.tag("<response>");
            builder.tag("<bookings>");
                builder.tag("<booking />");
                builder.handler(new BookingEntryHandler());
            builder.tag("</bookings>");
        builder.tag("</response>");

        return builder.build();
    }

    /**
     * Adapts BookingInfoHandler to list output; one instance and its single BookingInfoHandler
     * serve every booking element of a parse.
     */
    private static class BookingEntryHandler implements XmlParser.TagHandler {
        public final BookingInfoHandler bookingHandler = new BookingInfoHandler();

        @Override
        public boolean handle(XmlParser.PullTag node, Object in) {
            // Unchecked cast; it holds only because newResult returns the ArrayList this handler
            // appends to.
            final List<BookingInfo> result = (List<BookingInfo>) in;
            final BookingInfo info = new BookingInfo();
            bookingHandler.parseBookingInfo(node, info);
            result.add(info);
            return true;
        }
    }
}
