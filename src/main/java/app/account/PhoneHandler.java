package app.account;

import app.xml.XmlParser;

// handle the parsed result for phone in the XML
public class PhoneHandler implements XmlParser.TagHandler {
    /**
     * Stores the element text as the profile phone.
     */
    @Override public boolean handle(XmlParser.PullTag tag, Object gen) {
        UserProfile out = (UserProfile) gen;
        out.phone = ((XmlParser.PullParserTag) tag).readText();
        return true;
    }
}
