/*
 * Copies the attributes of one booking XML element into a caller-supplied BookingInfo. handle is
 * the entry point used as a tag handler, while parseBookingInfo is also called directly by list
 * parsers that create their own BookingInfo per element. All attributes are read first and fields
 * are assigned afterwards, so a numeric attribute that fails to parse throws before the target
 * object is changed. Timestamps with a fixed pattern go through parseDate, which turns empty or
 * unparsable values into BookingInfo.NO_DATE instead of throwing.
 */
package app.booking2;

import java.util.Collections;

import org.xmlpull.v1.XmlPullParser;

import app.time.DateUtils;
import app.ui.text.StringUtils;
import app.ui.text.date.ParcelableDate;
import app.xml.XmlParser;
import ua.com.telbevio.data.BookingInfo;

public class BookingInfoHandler implements XmlParser.TagHandler {
    /**
     * Guava splitter on bare commas, kept per handler and reused for every seat list; it keeps
     * empty pieces, so "12,,14" splits into "12", "" and "14".
     */
    public final com.google.common.base.Splitter commaSplitter = com.google.common.base.Splitter.on(',');

    @Override
    public boolean handle(final XmlParser.PullTag bookingTag, final Object result) {
        parseBookingInfo(bookingTag, (BookingInfo) result);
        return true;
    }

    public boolean parseBookingInfo(final XmlParser.PullTag bookingTag, final BookingInfo bookingInfo) {
        final XmlPullParser parser = ((XmlParser.ParserTag) bookingTag).parser;
        final String reservationId = parser.getAttributeValue(null, "reservation_id");
        final String bookingId = parser.getAttributeValue(null, "booking_id");
        // Integer.parseInt throws NumberFormatException for a missing or non-numeric code; this
        // happens before any bookingInfo field is written.
        final int depStationCode = Integer.parseInt(parser.getAttributeValue(null, "passenger_departure_code"));
        final int arrStationCode = Integer.parseInt(parser.getAttributeValue(null, "passenger_arrival_code"));
        final String depStationName = parser.getAttributeValue(null, "passenger_departure_name");
        final String arrStationName = parser.getAttributeValue(null, "passenger_arrival_name");
        final String depDate = parser.getAttributeValue(null, "departure_date");
        final String depTime = parser.getAttributeValue(null, "departure_time");
        final String arrDate = parser.getAttributeValue(null, "arrival_date");
        final String arrTime = parser.getAttributeValue(null, "arrival_time");
        final String expirationDate = parser.getAttributeValue(null, "expiration_time");
        final String currency = parser.getAttributeValue(null, "currency");
        final String price = parser.getAttributeValue(null, "cost");
        final String statusTxt = parser.getAttributeValue(null, "status");
        // Status must be numeric; it is matched against BookingStatus codes below.
        final int status = Integer.parseInt(statusTxt);
        final String trainNumber = parser.getAttributeValue(null, "train_number");
        final String coachNumber = parser.getAttributeValue(null, "car_number");
        final String coachTypeCode = parser.getAttributeValue(null, "car_type");
        final String creationDate = parser.getAttributeValue(null, "created_at");
        final String operationDate = parser.getAttributeValue(null, "payment_date");
        final String operationTypeCode = parser.getAttributeValue(null, "operation_type");
        final String remainingSeatsTxt = parser.getAttributeValue(null, "seats");
        parser.getAttributeValue(null, "train_speed");
        parser.getAttributeValue(null, "train_class");

        bookingInfo.reservationId = reservationId;
        bookingInfo.ticketCode = bookingId;
        bookingInfo.departureStation = new Station(depStationCode, depStationName);
        bookingInfo.arrivalStation = new Station(arrStationCode, arrStationName);
        bookingInfo.departureDate = DateUtils.parseDefault(depDate + " " + depTime);
        // Only the arrival date decides: an empty arrival_date gives NO_DATE whatever arrival_time
        // holds, while the departure date has no such guard.
        bookingInfo.arrivalDate = (StringUtils.isEmpty(arrDate)) ? BookingInfo.NO_DATE : DateUtils.parseDefault(arrDate + " " + arrTime);
        // These three timestamps share one pattern, e.g. "05.03.2020 14:30:00"; empty or malformed
        // text becomes NO_DATE rather than an exception.
        bookingInfo.expirationDate = parseDate(expirationDate, "dd.MM.yyyy HH:mm:ss");
        bookingInfo.creationDate = parseDate(creationDate, "dd.MM.yyyy HH:mm:ss");
        bookingInfo.purchaseDate = parseDate(operationDate, "dd.MM.yyyy HH:mm:ss");
        bookingInfo.currency = currency;
        bookingInfo.price = price;
        BookingInfo.BookingStatus bookingStatus = BookingInfo.BookingStatus.UNKNOWN;
        // Linear scan for the first status constant whose code equals the parsed number; a code no
        // constant carries, such as 99 if none uses it, leaves UNKNOWN.
        for (BookingInfo.BookingStatus candidate: BookingInfo.BookingStatus.values()) {
            if (candidate.code == status) {
                bookingStatus = candidate;
                break;
            }
        }
        bookingInfo.status = bookingStatus;
        bookingInfo.trainNumber = trainNumber;
        bookingInfo.coachNumber = coachNumber;
        // A missing car_type leaves coachClass null instead of calling CoachClass.fromCode.
        bookingInfo.coachClass = (coachTypeCode != null) ? CoachClass.fromCode(coachTypeCode) : null;
        // Empty seat text yields an empty list; otherwise "12,14" becomes a new mutable list
        // holding "12" and "14".
        bookingInfo.seats = StringUtils.isEmpty(remainingSeatsTxt)
                ? Collections.emptyList()
                : com.google.common.collect.Lists.newArrayList(commaSplitter.split(remainingSeatsTxt));
        bookingInfo.ticketOperation = TicketType.fromCode(operationTypeCode);

        return true;
    }

    /**
     * Gives NO_DATE both for empty input and for any RuntimeException from DateUtils.parse, so
     * callers never see a parse failure.
     */
    public final ParcelableDate parseDate(final String date, String format) {
        try {
            return StringUtils.isEmpty(date) ? BookingInfo.NO_DATE : DateUtils.parse(date, format);
        } catch (RuntimeException e) {
            return BookingInfo.NO_DATE;
        }
    }
}
