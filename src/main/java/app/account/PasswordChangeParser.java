/*
 * Reduces a password response to one boolean held in an AtomicBoolean. The handler on the password
 * element inside response sets that boolean from the element's changed attribute.
 */
package app.account;

import app.xml.XmlParser;

import java.util.concurrent.atomic.AtomicBoolean;

public class PasswordChangeParser extends XmlParser {
    @Override public Object newResult() { return new AtomicBoolean(); }

    @Override public Handlers<AtomicBoolean> createHandlers() {
        TagBuilder<AtomicBoolean> builder = new TagBuilder<>();
        builder.tag("<response>");
        builder.tag("<password />");
        builder.handler(new ChangedFlagHandler());
        builder.tag("</response>");
        return builder.build();
    }

    private static class ChangedFlagHandler implements TagHandler {
        @Override public boolean handle(PullTag tag, Object gen) {
            AtomicBoolean out = (AtomicBoolean) gen;
            // parseBoolean is true only for "true" in any case; an absent attribute or any other
            // text leaves false.
            out.set(Boolean.parseBoolean(((PullParserTag) tag).parser.getAttributeValue(null, "changed")));
            return true;
        }
    }
}
