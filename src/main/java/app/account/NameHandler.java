package app.account;

import app.xml.XmlParser;

// handle the parsed result for name in the XML. This special
// handler removes a leading "* " from the name.
public class NameHandler implements XmlParser.TagHandler {
    @Override public boolean handle(XmlParser.PullTag tag, Object gen) {
        UserProfile out = (UserProfile) gen;
        String name = ((XmlParser.PullParserTag) tag).readText();

        // Only the exact two-character prefix is stripped; "*Name" without a space is kept as is.
        if(name != null && name.startsWith("* "))
            name = name.substring(2);
        
        out.name = name;
        return true;
    }
}
