/*
 * Copies the "id" attribute of a session tag into the result's mSession. The result must be a
 * BaseModel, such as SeatsResult, or the cast throws ClassCastException.
 */
package app.booking2;

import app.xml.XmlParser.ParserTag;
import app.xml.XmlParser.PullTag;
import app.xml.XmlParser.TagHandler;

public class SessionHandler implements TagHandler {

	@Override
	public boolean handle(PullTag tag, Object result) {
		final BaseModel m = (BaseModel) result;
		m.mSession = new Session(((ParserTag) tag).parser.getAttributeValue(null, "id"));
		return true;
	}
}
