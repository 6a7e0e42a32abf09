/*
 * Converts one coach-class XML element into a ClassInfo appended to a TrainSegment. The steps
 * match CarClassAmountHandler: RESERVED is refined by subclass, an earlier plain RESERVED entry is
 * dropped when a refined one is added, and SeatDetailsParser reads the seats. The price comes from
 * the cost attribute rather than amount.
 */
package app.booking2;

import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

import app.ui.text.StringUtils;
import app.xml.XmlParser;

public class CarClassCostHandler implements XmlParser.TagHandler {
    /**
     * Shared seat parser, reused across all class elements handled by this instance.
     */
    public final SeatDetailsParser seatHandler = new SeatDetailsParser();

    @Override
    public boolean handle(XmlParser.PullTag node, Object in) {
        parseCarClass(node, (TrainSegment) in);
        return true;
    }

    public boolean parseCarClass(XmlParser.PullTag node, TrainSegment segment) {
        final XmlPullParser parser = ((XmlParser.ParserTag) node).parser;
        CoachClass coachClass = CoachClass.fromCode(parser.getAttributeValue(null, "name"));

        // Subclass "1", "2" or "3" maps to the matching refined reserved class; other values leave
        // RESERVED.
        if (coachClass == CoachClass.RESERVED) {
            final String subclass = parser.getAttributeValue(null, "subclass");

            if ("1".equals(subclass)) {
                coachClass = CoachClass.RESERVED_1;
            } else if ("2".equals(subclass)) {
                coachClass = CoachClass.RESERVED_2;
            } else if ("3".equals(subclass)) {
                coachClass = CoachClass.RESERVED_3;
            }
        }

        // Only entries already in the segment are filtered, so the order of class elements in the
        // document decides whether a plain RESERVED entry survives.
        if (coachClass == CoachClass.RESERVED_1 || coachClass == CoachClass.RESERVED_2 || coachClass == CoachClass.RESERVED_3) {
            // XXX: filter RESERVED
            for (final Iterator<ClassInfo> iterator = segment.trainTickets.iterator(); iterator.hasNext(); ) {
                final ClassInfo classInfo = iterator.next();
                if (classInfo.coachClass == CoachClass.RESERVED) {
                    iterator.remove();
                    // At most one entry is removed per refined class element.
                    break;
                }
            }
        }

        StringUtils.parseLeadingInt(parser.getAttributeValue(null, "not_firm_car"), 0);
        StringUtils.parseLeadingInt(parser.getAttributeValue(null, "nutrition"), 0);
        // Price text from the cost attribute is turned into a Price by Price.parse.
        final Price price = Price.parse(parser.getAttributeValue(null, "cost"));
        // Seat details are read from the same element the class attributes came from.
        final SeatDetails seatDetails = seatHandler.parseSeats(node);
        final ClassInfo classInfo = new ClassInfo(coachClass, seatDetails, price);
        segment.trainTickets.add(classInfo);

        return true;
    }
}
