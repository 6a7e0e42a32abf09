/*
 * Turns an account XML response into a UserProfile. newResult supplies the empty profile, and
 * createHandlers registers a tag path under which TokenHandler, EmailHandler, PhoneHandler and
 * NameHandler each fill one profile field from element text.
 */
package app.account;

import app.xml.XmlParser;

/**
 * Parses an account response into a UserProfile.
 */
public class AccountResponseParser extends XmlParser {
    @Override public Object newResult() { return new UserProfile(); }

    @Override public Handlers<UserProfile> createHandlers() {
        // target structure:
        // <response>
        //   <auth_key></auth_key>
        //   <card>
        //     <email></email>
        //     <phone></phone>
        //     <name></name>
        //   </card>
        // </response>
        TagBuilder<UserProfile> builder = new TagBuilder<>();

        builder.tag("<response>");

        builder.tag("<auth_key />");
        builder.handler(new TokenHandler());

        // The tag calls follow the document order of the structure above, and each handler call
        // comes right after the element whose content it reads.
        builder.tag("<card>");
        builder.tag("<email />");
        builder.handler(new EmailHandler());
        builder.tag("<phone />");
        builder.handler(new PhoneHandler());
        builder.tag("<name />");
        builder.handler(new NameHandler());
        builder.tag("</card>");

        builder.tag("</response>");
        return builder.build();
    }
}
