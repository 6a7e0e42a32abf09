/*
 * Turns one coach-class XML element into a ClassInfo appended to a TrainSegment's trainTickets. A
 * reserved class is refined by its subclass attribute. Adding a refined reserved class removes the
 * first plain RESERVED entry already in the list. The minimum price comes from the amount
 * attribute, and seat details come from SeatDetailsParser reading the same element.
 */
package app.booking2;

import java.util.Iterator;

import org.xmlpull.v1.XmlPullParser;

import app.xml.XmlParser;

public class CarClassAmountHandler implements XmlParser.TagHandler {
    /**
     * One seat parser reused for every class element this handler sees.
     */
    public final SeatDetailsParser seatHandler = new SeatDetailsParser();

    @Override
    public boolean handle(XmlParser.PullTag node, Object in) {
        parseCarClass(node, (TrainSegment) in);
        return true;
    }

    public boolean parseCarClass(final XmlParser.PullTag node, final TrainSegment train) {
        final XmlPullParser parser = ((XmlParser.ParserTag) node).parser;
        CoachClass coachClass = CoachClass.fromCode(parser.getAttributeValue(null, "name"));

        // A subclass of "1", "2" or "3" refines RESERVED; any other value, or none, keeps plain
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

        // Order matters: only a RESERVED entry added before this refined one is removed. A plain
        // reserved element arriving after a RESERVED_2 stays, so both end up in the list.
        if (coachClass == CoachClass.RESERVED_1 || coachClass == CoachClass.RESERVED_2 || coachClass == CoachClass.RESERVED_3) {
            // XXX: filter RESERVED
            for (final Iterator<ClassInfo> iterator = train.trainTickets.iterator(); iterator.hasNext(); ) {
                final ClassInfo classInfo = iterator.next();
                if (classInfo.coachClass == CoachClass.RESERVED) {
                    // The loop stops after the first removal, so a second plain RESERVED entry
                    // survives.
                    iterator.remove();
                    break;
                }
            }
        }

        // The amount attribute supplies the ClassInfo price; CarClassCostHandler reads cost
        // instead.
        final Price minPrice = Price.parse(parser.getAttributeValue(null, "amount"));
        final SeatDetails seatDetails = seatHandler.parseSeats(node);
        final ClassInfo classInfo = new ClassInfo(coachClass, seatDetails, minPrice);
        train.trainTickets.add(classInfo);

        return true;
    }
}
