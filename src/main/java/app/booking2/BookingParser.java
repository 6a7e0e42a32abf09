/*
 * Parses a single-booking response into one BookingInfo from newResult, handing the booking
 * element under response to BookingInfoHandler, which fills that object in place.
 */
package app.booking2;

import app.xml.XmlParser;
import ua.com.telbevio.data.BookingInfo;

public class BookingParser extends XmlParser {
    @Override
    public Object newResult() {
        return new BookingInfo();
    }

    @Override
    public XmlParser.Handlers<BookingInfo> createHandlers() {
        XmlParser.HandlersBuilder<BookingInfo> builder = new XmlParser.HandlersBuilder<>();

        builder.tag("<response>");
            builder.tag("<booking>");
            builder.handler(new BookingInfoHandler());
            builder.tag("</booking>");
        builder.tag("</response>");

        return builder.build();
    }
}
