/*
 * Reads a deauthorization response into the AtomicBoolean made by newResult. The one handler,
 * bound to the auth element inside response, sets it from that element's deauthorized attribute.
 */
package app.account;

import app.xml.XmlParser;

import java.util.concurrent.atomic.AtomicBoolean;

public class DeauthParser extends XmlParser {
    @Override public Object newResult() { return new AtomicBoolean(); }

    @Override public Handlers<AtomicBoolean> createHandlers() {
        TagBuilder<AtomicBoolean> builder = new TagBuilder<>();
        builder.tag("<response>");
        builder.tag("<auth />");
        builder.handler(new DeauthHandler());
        builder.tag("</response>");
        return builder.build();
    }

    static class DeauthHandler implements TagHandler {
        @Override public boolean handle(PullTag tag, Object gen) {
            AtomicBoolean out = (AtomicBoolean) gen;
            // Boolean.valueOf gives true only for "true" in any letter case, so a missing
            // attribute (null) or any other text stores false.
            out.set(Boolean.valueOf(((PullParserTag) tag).parser.getAttributeValue(null, "deauthorized")));
            return true;
        }
    }
}
