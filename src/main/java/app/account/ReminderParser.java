/*
 * Builds a Reminder from a response. The handler bound to reminder inside response reads both
 * values from that element's attributes rather than from its text.
 */
package app.account;

import app.time.DateUtils;
import app.xml.XmlParser;

public class ReminderParser extends XmlParser {
    @Override public Object newResult() { return new Reminder(); }

    @Override public Handlers<Reminder> createHandlers() {
        TagBuilder<Reminder> builder = new TagBuilder<>();
        builder.tag("<response>");
        builder.tag("<reminder />");
        builder.handler(new ReminderHandler());
        builder.tag("</response>");
        return builder.build();
    }

    private static class ReminderHandler implements TagHandler {
        @Override public boolean handle(PullTag tag, Object gen) {
            Reminder out = (Reminder) gen;
            PullParserTag parserTag = (PullParserTag) tag;
            // The pattern expects day, month and four-digit year separated by dashes, then 24-hour
            // time with colons; how a missing or malformed value turns out is decided inside
            // DateUtils.
            out.expiration = DateUtils.parse(parserTag.parser.getAttributeValue(null, "expiration"),
                "dd-MM-yyyy HH:mm:ss");
            out.email = parserTag.parser.getAttributeValue(null, "email");
            return true;
        }
    }
}
