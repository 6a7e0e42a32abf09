/*
 * Parses a car seat response into a SeatsResult: newResult supplies the empty result, and
 * createHandlers declares the expected element path, registering SessionHandler right after
 * <session /> and CarSeatHandler right after <seat />. Each seat element adds one Seat to the
 * result's seats collection.
 */
package app.booking2;

import app.xml.XmlParser;

public class CarSeatParser extends XmlParser {

	@Override
	public Object newResult() {
		return new SeatsResult();
	}

	@Override
	public Handlers<SeatsResult> createHandlers() {
		final TagBuilder<SeatsResult> builder = new TagBuilder<>();
		builder.tag("<response>");
		builder.tag("<session />");
		builder.handler(new SessionHandler());
		builder.tag("<car>");
		builder.tag("<coupe>");
		builder.tag("<seat />");
		builder.handler(new CarSeatHandler());
		builder.tag("</coupe>");
		builder.tag("</car>");
		builder.tag("</response>");
		return builder.build();
	}

	static class CarSeatHandler implements TagHandler {

		public CarSeatHandler() {
		}

		@Override
		public boolean handle(PullTag node, Object result) {
			final SeatsResult seatsResult = (SeatsResult) result;
			final ParserTag tag = (ParserTag) node;
			final String seatNumber = tag.parser.getAttributeValue(null, "number");
			final String seatTypeNumber = tag.parser.getAttributeValue(null, "type");
			// A missing or non-numeric type attribute makes parseInt throw NumberFormatException,
			// and a code that SeatType does not know makes Seat.of throw IllegalArgumentException.
			final int type = Integer.parseInt(seatTypeNumber);
			seatsResult.seats.add(Seat.of(seatNumber, type));
			return true;
		}
	}
}
