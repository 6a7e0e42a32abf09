package app.account;

import app.xml.XmlParser;

// handle the parsed result for email in the XML
public class EmailHandler implements XmlParser.TagHandler {
    /**
     * Stores the element text as the profile email.
     */
    @Override public boolean handle(XmlParser.PullTag tag, Object gen) {
        UserProfile out = (UserProfile) gen;
        out.email = ((XmlParser.PullParserTag) tag).readText();
        return true;
    }
}
