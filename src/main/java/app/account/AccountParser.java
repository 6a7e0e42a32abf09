package app.account;

import app.xml.XmlParser;

/**
 * Parser that extracts user profile information from an XML
 * account response.
 */
public class AccountParser extends XmlParser {
    /**
     * Parses an account response into a UserProfile, one handler per field.
     */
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
        // Each handler follows the tag it fills; moving a handler binds it to a different element.
        builder.tag("<auth_key />");
        builder.handler(new TokenHandler());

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
