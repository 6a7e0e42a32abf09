/*
 * Parses a seat response laid out in upper-case tags into a SeatsResult. The SESSION id goes to
 * SessionHandler, and each <SEAT /> under ITEMS/ITEM becomes one Seat in the result from
 * newResult, decoded the same way as in CarSeatParser.
 */
package app.booking2;

import app.xml.XmlParser;

public class ResultsSeatParser extends XmlParser {

	@Override
	public Object newResult() {
		return new SeatsResult();
	}

	@Override
	public Handlers<SeatsResult> createHandlers() {
		final TagBuilder<SeatsResult> builder = new TagBuilder<>();
		builder.tag("<RESULTS>");
		builder.tag("<SESSION />");
		builder.handler(new SessionHandler());
		builder.tag("<ITEMS>");
		builder.tag("<ITEM>");
		builder.tag("<SEAT />");
		builder.handler(new ResultsSeatHandler());
		builder.tag("</ITEM>");
		builder.tag("</ITEMS>");
		builder.tag("</RESULTS>");
		return builder.build();
	}

	static class ResultsSeatHandler implements TagHandler {

		public ResultsSeatHandler() {
		}

		@Override
		public boolean handle(PullTag node, Object result) {
			final SeatsResult seatsResult = (SeatsResult) result;
			final ParserTag tag = (ParserTag) node;
			final String seatNumber = tag.parser.getAttributeValue(null, "number");
			final String seatTypeNumber = tag.parser.getAttributeValue(null, "type");
			// A missing or non-numeric type attribute throws NumberFormatException here.
			final int type = Integer.parseInt(seatTypeNumber);
			seatsResult.seats.add(Seat.of(seatNumber, type));
			return true;
		}
	}
}
