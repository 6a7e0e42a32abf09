/*
 * Parses a train list response into a TrainSearchResult. Each train element appends a new
 * TrainSegment through SegmentHandler. Each class element nested in it is then applied to the last
 * appended segment by ClassAvailabilityHandler. That handler adds the class via
 * CarClassAmountHandler and marks ticket types, adding ETICKET only for trains whose zero-padded
 * number is in TrainCodes.ETICKET_TRAINS. The train element's handler must run before its classes,
 * so the segment exists when they arrive.
 */
package app.booking2;

import java.util.EnumSet;
import java.util.List;

import app.codes.CodeContainer;
import app.codes.TrainCodes;
import app.ui.text.StringUtils;
import app.xml.XmlParser;

public class TrainListParser extends XmlParser {
    @Override
    public Object newResult() {
        return new TrainSearchResult();
    }

    @Override
    public XmlParser.Handlers<TrainSearchResult> createHandlers() {
        XmlParser.HandlersBuilder<TrainSearchResult> builder = new XmlParser.HandlersBuilder<>();

        builder.tag("<response>");
            builder.tag("<session />");
            builder.handler(new SessionHandler());
            builder.tag("<trains>");
                builder.tag("<train>");
                builder.handler(new SegmentHandler());
                    builder.tag("<class />");
                    builder.handler(new ClassAvailabilityHandler());
                builder.tag("</train>");
            builder.tag("</trains>");
        builder.tag("</response>");

        return builder.build();
    }

    /**
     * Handles a class element by adding it to the current segment and updating ticket types for
     * all of that segment's classes.
     */
    static class ClassAvailabilityHandler implements XmlParser.TagHandler {
        public final CarClassAmountHandler classHandler = new CarClassAmountHandler();
        public final CodeContainer eticketRules = new CodeContainer();

        public ClassAvailabilityHandler() {}

        @Override
        public boolean handle(final XmlParser.PullTag node, final Object in) {
            final List<TrainSegment> items = ((TrainSearchResult) in).items;
            // Precondition: a train element has already been handled; with an empty list, get(-1)
            // throws IndexOutOfBoundsException.
            final TrainSegment segment = items.get(items.size() - 1);
            classHandler.parseCarClass(node, segment);

            final Train train = segment.train;
            // train numbers are matched as three digit codes
            final String trainCode = String.format("%03d", StringUtils.parseIntOrZero(train.id));
            final boolean eticketAvailable = TrainCodes.ETICKET_TRAINS.contains(trainCode);

            // Every class of the segment is revisited on each class element; EnumSet.add ignores
            // types already present, so repeats change nothing.
            for (final ClassInfo classInfo: segment.getTrainTickets()) {
                EnumSet<TicketType> ticketTypes = classInfo.ticketTypes;
                // The set held by the ClassInfo is modified in place; BUY is always added, ETICKET
                // only for listed trains.
                ticketTypes.add(TicketType.BUY);

                if (eticketAvailable) {
                    ticketTypes.add(TicketType.ETICKET);
                }
            }

            return true;
        }
    }

    /**
     * Creates and fills one TrainSegment per train element and appends it, making it the segment
     * nested class handlers see as last.
     */
    static class SegmentHandler implements XmlParser.TagHandler {
        public final TrainInfoHandler trainInfoHandler = new TrainInfoHandler();

        public SegmentHandler() {}

        @Override
        public boolean handle(XmlParser.PullTag node, Object in) {
            final TrainSearchResult result = (TrainSearchResult) in;
            final TrainSegment segment = new TrainSegment();

            trainInfoHandler.parseTrain(node, segment);
            result.items.add(segment);

            return true;
        }
    }

}
