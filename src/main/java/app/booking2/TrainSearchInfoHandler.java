/*
 * Fills a TrainSegment's Train and TravelInfo from one item element of the uppercase search
 * response. It parses the passenger station codes first, then the route stations. The route
 * stations get the same 0 and "" fallbacks and ACRA silent report as TrainInfoHandler. Departure
 * and arrival are single date-time attributes parsed with a minute-precision pattern.
 */
package app.booking2;

import org.acra.ACRA;
import org.xmlpull.v1.XmlPullParser;

import app.time.DateUtils;
import app.ui.text.date.ParcelableDate;
import app.xml.XmlParser;

public class TrainSearchInfoHandler implements XmlParser.TagHandler {
    @Override
    public boolean handle(final XmlParser.PullTag info, final Object in) {
        parseTrain(info, (TrainSegment) in);
        return true;
    }

    public boolean parseTrain(final XmlParser.PullTag info, final TrainSegment trainSegment) {
        final XmlPullParser parser = ((XmlParser.ParserTag) info).parser;
        // Passenger codes have no fallback: a missing or non-numeric value throws
        // NumberFormatException before the segment changes.
        final int depStationCode = Integer.valueOf(parser.getAttributeValue(null, "departure_code"));
        final int arrivalStationCode = Integer.valueOf(parser.getAttributeValue(null, "arrival_code"));
        final Station from = new Station(depStationCode);
        final Station to = new Station(arrivalStationCode);

        final String trainCode = parser.getAttributeValue(null, "number");
        int fromCode = 0;
        int toCode = 0;

        // One try for both codes: if the departure code fails, the arrival code is not parsed and
        // stays 0 too.
        try {
            fromCode = Integer.valueOf(parser.getAttributeValue(null, "departure_station_code"));
            toCode = Integer.valueOf(parser.getAttributeValue(null, "arrival_station_code"));
        } catch (final NumberFormatException e) {
            // codes stay 0 when missing or malformed
        }

        final String fromName = parser.getAttributeValue(null, "departure_station");
        final String toName = parser.getAttributeValue(null, "arrival_station");
        final Station trainFrom = new Station(fromCode, fromName == null ? "" : fromName);
        final Station trainTo = new Station(toCode, toName == null ? "" : toName);

        // Triggers only when an end has neither name nor code; the segment is still filled with
        // the placeholder station.
        if ((fromName == null && fromCode == 0) || (toName == null && toCode == 0)) {
            ACRA.getErrorReporter().handleSilentException(new IllegalArgumentException("Erroneous data received for Train info"));
        }

        final String depDate = parser.getAttributeValue(null, "departure");
        final String arrDate = parser.getAttributeValue(null, "arrival");
        // Pattern has no seconds, e.g. "05.03.2020 14:30"; a value with seconds or a missing
        // attribute is left to DateUtils.parse to handle.
        final ParcelableDate startDate = DateUtils.parse(depDate, "dd.MM.yyyy HH:mm");
        final ParcelableDate endDate = DateUtils.parse(arrDate, "dd.MM.yyyy HH:mm");
        final int travelTime = Integer.valueOf(parser.getAttributeValue(null, "travel_time"));

        final Train train = new Train(trainCode, trainFrom, trainTo);
        final TravelInfo travelInfo = new TravelInfo(from, to, startDate, endDate, travelTime);
        trainSegment.train = train;
        trainSegment.travelInfo = travelInfo;
        trainSegment.train = train;

        return true;
    }
}
