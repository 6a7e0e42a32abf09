/*
 * newResult and createHandlers work as a pair: the AtomicBoolean made by newResult is the object
 * each handler receives as gen, and the one handler here writes to it when the password element
 * inside response is reached.
 */
package app.account;

import app.xml.XmlParser;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Parses a password response into a single boolean, read
 * from the "changed" attribute of the password element.
 */
public class PasswordResetParser extends XmlParser {
    @Override public Object newResult() { return new AtomicBoolean(); }

    @Override public Handlers<AtomicBoolean> createHandlers() {
        TagBuilder<AtomicBoolean> builder = new TagBuilder<>();

        builder.tag("<response>");
        builder.tag("<password />");
        builder.handler(new PasswordResetHandler());

        builder.tag("</response>");
        return builder.build();
    }

    private static class PasswordResetHandler implements TagHandler {
        @Override public boolean handle(PullTag tag, Object gen) {
            AtomicBoolean out = (AtomicBoolean) gen;
            // Any value other than "true", ignoring case, stores false, and so does a missing
            // attribute.
            out.set(Boolean.parseBoolean(((PullParserTag) tag).parser.getAttributeValue(null, "changed")));
            return true;
        }
    }
}
