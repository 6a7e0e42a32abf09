/*
 * Parses the uppercase-tagged search response into a TrainSearchResult. ItemHandler appends one
 * TrainSegment per ITEM through TrainSearchInfoHandler. LastItemHandler adds each nested CLASS to
 * the most recently appended segment through CarClassAmountHandler. Unlike TrainListParser, no
 * ticket types are set here.
 */
package app.booking2;

import java.util.List;

import app.xml.XmlParser;

public class TrainSearchParser extends XmlParser {
    @Override
    public Object newResult() {
        return new TrainSearchResult();
    }

    @Override
    public XmlParser.Handlers<TrainSearchResult> createHandlers() {
        XmlParser.HandlersBuilder<TrainSearchResult> builder = new XmlParser.HandlersBuilder<>();

        // Tag names are upper case and must match the response exactly as written.
        builder.tag("<RESULTS>");
            builder.tag("<SESSION />");
            builder.handler(new SessionHandler());
            builder.tag("<ITEMS>");
                builder.tag("<ITEM>");
                builder.handler(new ItemHandler());
                    builder.tag("<CLASS />");
                    builder.handler(new LastItemHandler());
                builder.tag("</ITEM>");
            builder.tag("</ITEMS>");
        builder.tag("</RESULTS>");

        return builder.build();
    }

    /**
     * Applies a CLASS element to the last segment; it relies on the enclosing ITEM having been
     * handled first, otherwise get(-1) throws IndexOutOfBoundsException.
     */
    static class LastItemHandler implements XmlParser.TagHandler {
        public final CarClassAmountHandler classHandler = new CarClassAmountHandler();

        public LastItemHandler() {}

        @Override
        public boolean handle(XmlParser.PullTag node, Object in) {
            final List<TrainSegment> items = ((TrainSearchResult) in).items;
            final TrainSegment segment = items.get(items.size() - 1);

            classHandler.parseCarClass(node, segment);
            return true;
        }
    }

    /**
     * Creates one segment per ITEM and appends it after filling, so it becomes the target of that
     * ITEM's CLASS elements.
     */
    static class ItemHandler implements XmlParser.TagHandler {
        public final TrainSearchInfoHandler trainHandler = new TrainSearchInfoHandler();

        public ItemHandler() {}

        @Override
        public boolean handle(XmlParser.PullTag node, Object in) {
            final TrainSearchResult result = (TrainSearchResult) in;
            final TrainSegment segment = new TrainSegment();

            trainHandler.parseTrain(node, segment);
            result.items.add(segment);
            return true;
        }
    }
}
