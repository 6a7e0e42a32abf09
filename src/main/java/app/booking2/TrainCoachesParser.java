/*
 * Parses a train's coach list into a TrainCoachesResult. The train handler starts a fresh
 * TrainSegment, the class handler adds class data to it, and each car handler builds a
 * CoachSelection that links the coach to the most recent class. The handlers share
 * result.trainInfo, so a train element must come before its classes and a class before its cars.
 */
package app.booking2;

import app.ui.text.StringUtils;
import app.xml.XmlParser;

import java.util.EnumSet;

public class TrainCoachesParser extends XmlParser<TrainCoachesResult> {
    @Override
    public TrainCoachesResult newResult() {
        return new TrainCoachesResult();
    }

    @Override
    public Handlers<TrainCoachesResult> createHandlers() {
        TagBuilder<TrainCoachesResult> builder = new TagBuilder<>();

        builder.tag("<response>");
            // Session data is handled by SessionHandler, outside the train/class/car chain.
            builder.tag("<session />").handler(new SessionHandler());
            builder.tag("<train>").handler(new TrainParser());
            builder.tag("<class>").handler(new ClassParser());
            builder.tag("<cars>");
                builder.tag("<car />").handler(new CarParser());
            builder.tag("</cars>");
            builder.tag("</class>");
            builder.tag("</train>");
        builder.tag("</response>");

        return builder.build();
    }

    static class TrainParser implements TagHandler<TrainCoachesResult> {
        public final TrainInfoHandler infoHandler = new TrainInfoHandler();

        @Override
        public boolean handle(PullTag tag, TrainCoachesResult result) {
            // Each train element replaces any earlier segment, so class and car data always attach
            // to the latest train.
            result.trainInfo = new TrainSegment();

            infoHandler.parseTrain(tag, result.trainInfo);

            return true;
        }
    }

    static class ClassParser implements TagHandler<TrainCoachesResult> {
        public final CarClassCostHandler costHandler = new CarClassCostHandler();

        @Override
        public boolean handle(PullTag tag, TrainCoachesResult result) {
            // Writes into result.trainInfo, so a class element outside a train has no segment to
            // update.
            costHandler.parseCarClass(tag, result.trainInfo);

            return true;
        }
    }

    static class CarParser implements TagHandler<TrainCoachesResult> {
        public final SeatDetailsParser seatParser = new SeatDetailsParser();

        @Override
        public boolean handle(PullTag tag, TrainCoachesResult result) {
            // With the defaults passed, a missing or unreadable id gives -1 and a missing number
            // gives coach 0.
            int id = StringUtils.parseLeadingInt(((PullNode) tag).parser.getAttributeValue(null, "id"), -1);
            int coachNum = StringUtils.parseLeadingInt(((PullNode) tag).parser.getAttributeValue(null, "number"), 0);

            // Cars with a negative id are skipped and add no selection.
            if (id < 0) {
                return true;
            }

            EnumSet<TicketType> operations =
                TicketType.parseSet(((PullNode) tag).parser.getAttributeValue(null, "operation_types"));

            Coach coach = new Coach(id, coachNum);

            SeatDetails details = seatParser.parseSeats(tag);

            // Iterables.getLast throws NoSuchElementException if no class has been added yet. All
            // cars of a class share one ClassInfo object, and each car overwrites its ticketTypes,
            // so the class keeps the operation types of its last car.
            ClassInfo classInfo = com.google.common.collect.Iterables.getLast(result.trainInfo.trainTickets);
            classInfo.ticketTypes = operations;

            result.coaches.add(new CoachSelection(coach, classInfo, details));

            return true;
        }
    }
}
