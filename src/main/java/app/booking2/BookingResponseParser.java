/*
 * Parses the response to a reservation request into one BookingInfo. The handler tree sends the
 * session element to SessionHandler and the reservation element to ReservationHandler, both
 * working on the object from newResult. ReservationHandler reads a smaller attribute set than
 * BookingInfoHandler. Its dates use full date-time attributes, and its seat list is split by hand.
 */
package app.booking2;

import java.util.ArrayList;

import org.xmlpull.v1.XmlPullParser;

import app.time.DateUtils;
import app.ui.text.date.ParcelableDate;
import app.xml.XmlParser;
import ua.com.telbevio.data.BookingInfo;

public class BookingResponseParser extends XmlParser {
    @Override
    public Object newResult() {
        return new BookingInfo();
    }

    @Override
    public XmlParser.Handlers<BookingInfo> createHandlers() {
        XmlParser.HandlersBuilder<BookingInfo> builder = new XmlParser.HandlersBuilder<>();

        builder.tag("<response>");
            builder.tag("<session />");
            builder.handler(new SessionHandler());
            builder.tag("<reservation />");
            builder.handler(new ReservationHandler());
        builder.tag("</response>");

        return builder.build();
    }

    /**
     * Fills reservation id, price, train, coach, times, seats and ticket operation from
     * reservation attributes. Unlike BookingInfoHandler, it leaves stations, status and creation
     * and purchase dates untouched.
     */
    static class ReservationHandler implements XmlParser.TagHandler {
        public ReservationHandler() {}

        @Override
        public boolean handle(XmlParser.PullTag node, Object in) {
            final BookingInfo info = (BookingInfo) in;
            final XmlPullParser parser = ((XmlParser.ParserTag) node).parser;
            info.reservationId = parser.getAttributeValue(null, "id");
            info.price = parser.getAttributeValue(null, "cost");
            info.currency = parser.getAttributeValue(null, "currency");
            info.expirationDate = parseDate(parser.getAttributeValue(null, "expiration_time"));
            info.trainNumber = parser.getAttributeValue(null, "train_number");
            info.coachClass = CoachClass.fromCode(parser.getAttributeValue(null, "car_type"));
            info.coachNumber = parser.getAttributeValue(null, "car_number");
            // Departure and arrival arrive as single date-time attributes, not split into date and
            // time.
            info.departureDate = parseDate(parser.getAttributeValue(null, "departure"));
            info.arrivalDate = parseDate(parser.getAttributeValue(null, "arrival"));
            // The seats attribute must be present: the loop below calls indexOf on it and throws
            // NullPointerException for null.
            final String seats = parser.getAttributeValue(null, "seats");
            final com.google.common.base.Function<Object, String> converter = com.google.common.base.Functions.toStringFunction();
            final ArrayList seatList = new ArrayList<>();
            // split the comma separated seat list
            int start = 0;
            // Trace of "5,6": comma 1 gives "5" and start 2; then indexOf returns -1, so "6" is
            // taken to the end and start becomes 0, ending the loop. A trailing comma in "5," adds
            // an empty last entry, and "" yields one empty entry.
            do {
                final int comma = seats.indexOf(',', start);
                seatList.add(converter.apply(comma >= start ? seats.substring(start, comma) : seats.substring(start)));
                start = comma + 1;
            } while (start > 0);
            info.seats = seatList;
            info.ticketOperation = TicketType.fromCode(parser.getAttributeValue(null, "operation_type"));
            return true;
        }

        /**
         * No empty check or catch here, so any exception from DateUtils.parse reaches the caller,
         * unlike BookingInfoHandler.parseDate.
         */
        public final ParcelableDate parseDate(String dateString) {
            return DateUtils.parse(dateString, "dd.MM.yyyy HH:mm:ss");
        }
    }
}
