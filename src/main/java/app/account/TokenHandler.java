package app.account;

import app.xml.XmlParser;

// handle the parsed result for the auth key in the XML
public class TokenHandler implements XmlParser.TagHandler {
    /**
     * The auth key text becomes the profile token that ProfileStorage persists.
     */
    @Override public boolean handle(XmlParser.PullTag tag, Object gen) {
        UserProfile out = (UserProfile) gen;
        out.authKey = ((XmlParser.PullParserTag) tag).readText();
        return true;
    }
}
