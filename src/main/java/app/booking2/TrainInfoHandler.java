/*
 * Builds the Train and TravelInfo of a TrainSegment from one train XML element. It keeps two
 * station pairs: the train's own route ends with codes and names, and the passenger's boarding and
 * leaving stations with codes only. Missing route data is tolerated: codes fall back to 0, names
 * to "", and an ACRA silent report is sent. Passenger codes, travel time and date-time strings are
 * parsed without a fallback.
 */
package app.booking2;

import org.acra.ACRA;
import org.xmlpull.v1.XmlPullParser;

import app.time.DateUtils;
import app.ui.text.date.ParcelableDate;
import app.xml.XmlParser;

public class TrainInfoHandler implements XmlParser.TagHandler {
    @Override
    public boolean handle(final XmlParser.PullTag segmentTag, final Object in) {
        parseTrain(segmentTag, (TrainSegment) in);
        return true;
    }

    public boolean parseTrain(final XmlParser.PullTag segmentTag, final TrainSegment segment) {
        final XmlPullParser parser = ((XmlParser.ParserTag) segmentTag).parser;
        final String trainCode = parser.getAttributeValue(null, "number");
        // Default of 0 stands for an unknown route station code.
        int fromCode = 0;
        int toCode = 0;

        // Both parses share one try, so a bad departure code also skips the arrival parse.
        // Departure "x" with arrival "42" leaves both codes 0.
        try {
            fromCode = Integer.valueOf(parser.getAttributeValue(null, "train_departure_code"));
            toCode = Integer.valueOf(parser.getAttributeValue(null, "train_arrival_code"));
        } catch (final NumberFormatException e) {
            // codes stay 0 when missing or malformed
        }

        final String fromName = parser.getAttributeValue(null, "train_departure_name");
        final String toName = parser.getAttributeValue(null, "train_arrival_name");
        // Null names become "", so Station never receives null here.
        final Station trainFrom = new Station(fromCode, fromName == null ? "" : fromName);
        final Station trainTo = new Station(toCode, toName == null ? "" : toName);

        // Reported only when both name and code are missing for an end; parsing goes on with the
        // placeholder station either way.
        if ((fromName == null && fromCode == 0) || (toName == null && toCode == 0)) {
            ACRA.getErrorReporter().handleSilentException(new IllegalArgumentException("Erroneous data received for Train info"));
        }

        // No fallback here: Integer.valueOf throws NumberFormatException for a missing or
        // non-numeric code, before the segment is modified.
        final int depCode = Integer.valueOf(parser.getAttributeValue(null, "passenger_departure_code"));
        final int arrivalCode = Integer.valueOf(parser.getAttributeValue(null, "passenger_arrival_code"));
        final Station from = new Station(depCode);
        final Station to = new Station(arrivalCode);

        // Travel time must be an integer attribute; it is passed unchanged to TravelInfo.
        final int travelTime = Integer.valueOf(parser.getAttributeValue(null, "travel_time"));
        final String depDate = parser.getAttributeValue(null, "departure_date");
        final String depTime = parser.getAttributeValue(null, "departure_time");
        final String arrivalDate = parser.getAttributeValue(null, "arrival_date");
        final String arrivalTime = parser.getAttributeValue(null, "arrival_time");
        // Date and time attributes are joined with one space, e.g. "05.03.2020" and "14:30" give
        // "05.03.2020 14:30", for DateUtils.parseDefault.
        final String depDateTime = depDate + " " + depTime;
        final String arrivalDateTime = arrivalDate + " " + arrivalTime;
        final ParcelableDate startDate = DateUtils.parseDefault(depDateTime);
        final ParcelableDate endDate = DateUtils.parseDefault(arrivalDateTime);

        // The segment is assigned only after every parse has succeeded.
        final Train train = new Train(trainCode, trainFrom, trainTo);
        final TravelInfo travelInfo = new TravelInfo(from, to, startDate, endDate, travelTime);
        segment.train = train;
        segment.travelInfo = travelInfo;

        return true;
    }
}
