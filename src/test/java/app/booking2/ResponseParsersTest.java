/*
 * Feeds hand-written response texts to the parsers and checks the results the screens rely on.
 * Those results are the train's coaches with their class, the free seats, the errors from each
 * endpoint's error form, a seat scheme's colours, and broken input. One test gives a car image
 * request a stream that times out partway and checks that nothing is cached.
 */
package app.booking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.request.ApiRequest;
import app.request.CarImageRequest;
import app.request.StringResult;
import app.xml.XmlParseException;
import java.io.IOException;
import java.io.InputStream;
import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The parsers read the server's responses as the screens get them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {
    /**
     * Attributes shared by the train element; the test reads back only its number, as
     * trainInfo.train.id.
     */
    static final String TRAIN = "number=\"091K\" train_departure_code=\"2200000\" train_departure_name=\"A\""
            + " train_arrival_code=\"2218999\" train_arrival_name=\"B\" passenger_departure_code=\"2200000\""
            + " passenger_arrival_code=\"2218999\" travel_time=\"435\" departure_date=\"05-03-2024\""
            + " departure_time=\"14:30\" arrival_date=\"05-03-2024\" arrival_time=\"21:45\"";

    @Test
    public void trainCoachesHangCarsOnTheirClass() throws Exception {
        // The two cars sit inside a class element's cars list, and are expected to come out as
        // flat coaches in document order, each with its class's details.
        TrainCoachesResult result = (TrainCoachesResult) new TrainCoachesParser().parse("<response><session id=\"S1\"/>"
                + "<train " + TRAIN + "><class name=\"second\" cost=\"350.00\" seats=\"12\"><cars>"
                + "<car id=\"1005\" number=\"5\" operation_types=\"1,2,3\" seats=\"12\"/>"
                + "<car id=\"1006\" number=\"6\" operation_types=\"2\" seats=\"3\"/></cars></class></train></response>");
        assertEquals("091K", result.trainInfo.train.id);
        assertEquals(2, result.coaches.size());
        // Index 1 is the second car: number 6 with 3 seats, under the class named "second".
        CoachSelection car = result.coaches.get(1);
        assertEquals(6, car.coach.number);
        assertEquals(3, car.seats.total);
        assertEquals(CoachClass.SECOND, car.details.coachClass);
        // The last car's operation types stand for its class.
        assertFalse(car.details.ticketTypes.contains(TicketType.ETICKET));
    }

    @Test
    public void carSeatsAreTheFreeSeats() throws Exception {
        // Seats from both coupe elements must end up in one collection.
        SeatsResult result = (SeatsResult) new CarSeatParser().parse("<response><session id=\"S1\"/><car>"
                + "<coupe><seat number=\"1\" type=\"1\"/><seat number=\"2\" type=\"2\"/></coupe>"
                + "<coupe><seat number=\"37\" type=\"13\"/></coupe></car></response>");
        // Copied into a list so seats can be checked by position; the third is number 37 with type
        // 13 and must not be a front seat.
        List<Seat> seats = new ArrayList<>(result.seats);
        assertEquals(3, seats.size());
        assertEquals("37", seats.get(2).number);
        assertFalse(seats.get(2).isFront);
    }

    @Test
    public void errorFormsGiveErrorsByEndpointStyle() throws Exception {
        // The rail form puts the code on a result element; with no sub-code given, subCode must
        // read as "0".
        ApiResponseParser rail = new ApiResponseParser(ApiRequest.ApiEndpoint.SEARCH_TRAINS, new StringResult(""));
        rail.response = rail.parser.parse("<response><result code=\"3\" description=\"No tickets\"/></response>");
        ApiError error = rail.getErrors().iterator().next();
        assertEquals("3", error.code);
        assertEquals("0", error.subCode);

        // A result code of 0 must count as success and give no errors.
        ApiResponseParser ok = new ApiResponseParser(ApiRequest.ApiEndpoint.SEARCH_TRAINS, new StringResult(""));
        ok.response = ok.parser.parse("<response><result code=\"0\"/><trains/></response>");
        assertTrue(ok.getErrors().isEmpty());

        // The user endpoint reads the upper-case RESULTS/ERRORS form, and the same parser then
        // takes a lower-case success response with no errors.
        ApiResponseParser user = new ApiResponseParser(ApiRequest.ApiEndpoint.CHANGE_USER_PASSWORD, new StringResult(""));
        user.response = user.parser.parse(
                "<RESULTS><ERRORS><ERROR code=\"408\" extended_code=\"0\">Wrong old password</ERROR></ERRORS></RESULTS>");
        assertEquals("408", user.getErrors().iterator().next().code);
        user.response = user.parser.parse("<response><password changed=\"true\"/></response>");
        assertTrue(user.getErrors().isEmpty());
    }

    @Test
    public void aSchemesOpaqueArgbTextColourIsRead() throws Exception {
        // An eight-digit #AARRGGBB text colour must parse to the same int as the literal it
        // spells.
        app.seatmap.SeatMap map = new app.seatmap.SchemeParser().parseScheme(RuntimeEnvironment.getApplication(),
                "{\"seats\":{\"1\":[16,8]},\"numbers\":[{\"position\":[2,2],\"text_color\":\"#ff212121\"}]}", "coupe");
        assertEquals(0xff212121, map.coachNumbers.get(0).color);
    }

    @Test
    public void aCarImageCutOffMidwayIsNotKept() {
        CarImageRequest request = new CarImageRequest(RuntimeEnvironment.getApplication(), "coupe");
        // Yields 100 zero bytes, then throws a read timeout, like a connection that drops midway
        // through a download.
        InputStream cut = new InputStream() {
            int left = 100;

            @Override
            public int read() throws IOException {
                if (left-- <= 0) {
                    throw new SocketTimeoutException("Read timed out");
                }
                return 0;
            }
        };
        // parseStream reports the timeout in its result's exception field instead of throwing, and
        // no cache file may be left behind.
        assertTrue(request.parseStream(cut).exception instanceof SocketTimeoutException);
        assertFalse("the next load fetches it again", request.getCacheFile().exists());
    }

    @Test(expected = XmlParseException.class)
    public void brokenXmlIsAParseError() throws Exception {
        // The input stops inside an attribute value, and the failure must surface as
        // XmlParseException.
        new TrainListParser().parse("<response><trains><train number=");
    }
}
