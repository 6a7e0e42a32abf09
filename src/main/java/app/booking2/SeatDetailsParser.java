/*
 * Reads seat counts from the attributes of one parsed tag into a SeatDetails; any absent or
 * non-numeric count becomes -1 through parseIntOr.
 */
package app.booking2;

import app.xml.XmlParser.ParserTag;
import app.xml.XmlParser.PullTag;

public class SeatDetailsParser {
	public SeatDetails parseSeats(PullTag node) {
		final ParserTag tag = (ParserTag) node;
		// The total comes from the "seats" attribute. For example, seats="12" with no lower
		// attribute gives total 12 and lower -1.
		final int total = parseIntOr(tag.parser.getAttributeValue(null, "seats"), -1);
		final int lower = parseIntOr(tag.parser.getAttributeValue(null, "lower"), -1);
		final int upper = parseIntOr(tag.parser.getAttributeValue(null, "upper"), -1);
		final int sideLower = parseIntOr(tag.parser.getAttributeValue(null, "side_lower"), -1);
		final int sideUpper = parseIntOr(tag.parser.getAttributeValue(null, "side_upper"), -1);
		return new SeatDetails(total, lower, upper, sideLower, sideUpper);
	}

	public static int parseIntOr(String str, int def) {
		if (str == null) return def;
		try {
			return Integer.parseInt(str);
		} catch (NumberFormatException ignore) {
		}
		return def;
	}
}
