package app.booking2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import app.account.AccountParser;
import app.account.DeauthParser;
import app.account.PasswordChangeParser;
import app.account.PasswordResetParser;
import app.account.Reminder;
import app.account.ReminderParser;
import app.account.UserProfile;
import app.request.ApiRequest;
import app.request.StringResult;
import app.xml.XmlParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import ua.com.telbevio.data.BookingInfo;

/** The parsers read the server's responses as the screens get them. */
@RunWith(RobolectricTestRunner.class)
public class ResponseParsersTest {
    static final String TRAIN = "number=\"091K\" train_departure_code=\"2200000\" train_departure_name=\"A\""
            + " train_arrival_code=\"2218999\" train_arrival_name=\"B\" passenger_departure_code=\"2200000\""
            + " passenger_arrival_code=\"2218999\" travel_time=\"435\" departure_date=\"05-03-2024\""
            + " departure_time=\"14:30\" arrival_date=\"05-03-2024\" arrival_time=\"21:45\"";

    @Test
    public void trainSearchReadsTrainsAndClasses() throws Exception {
        TrainSearchResult result = (TrainSearchResult) new TrainListParser().parse("<response><result code=\"0\"/>"
                + "<session id=\"S1\"/><trains><train " + TRAIN + "><class name=\"second\" amount=\"350.00\" seats=\"12\"/>"
                + "<class name=\"third\" amount=\"180.50\" seats=\"40\"/></train></trains></response>");
        assertEquals("S1", result.getSession().value);
        TrainSegment segment = result.items.get(0);
        assertEquals("091K", segment.train.id);
        assertEquals(435, segment.travelInfo.travelTime);
        assertEquals(2, segment.trainTickets.size());
        ClassInfo second = segment.trainTickets.get(0);
        assertEquals(CoachClass.SECOND, second.coachClass);
        assertEquals(12, second.seats.total);
        assertEquals("350.00", second.price.getAmount());
    }

    @Test
    public void trainCoachesHangCarsOnTheirClass() throws Exception {
        TrainCoachesResult result = (TrainCoachesResult) new TrainCoachesParser().parse("<response><session id=\"S1\"/>"
                + "<train " + TRAIN + "><class name=\"second\" cost=\"350.00\" seats=\"12\"><cars>"
                + "<car id=\"1005\" number=\"5\" operation_types=\"1,2,3\" seats=\"12\"/>"
                + "<car id=\"1006\" number=\"6\" operation_types=\"2\" seats=\"3\"/></cars></class></train></response>");
        assertEquals("091K", result.trainInfo.train.id);
        assertEquals(2, result.coaches.size());
        CoachSelection car = result.coaches.get(1);
        assertEquals(6, car.coach.number);
        assertEquals(3, car.seats.total);
        assertEquals(CoachClass.SECOND, car.details.coachClass);
        // The last car's operation types stand for its class.
        assertFalse(car.details.ticketTypes.contains(TicketType.ETICKET));
    }

    @Test
    public void carSeatsAreTheFreeSeats() throws Exception {
        SeatsResult result = (SeatsResult) new CarSeatParser().parse("<response><session id=\"S1\"/><car>"
                + "<coupe><seat number=\"1\" type=\"1\"/><seat number=\"2\" type=\"2\"/></coupe>"
                + "<coupe><seat number=\"37\" type=\"13\"/></coupe></car></response>");
        List<Seat> seats = new ArrayList<>(result.seats);
        assertEquals(3, seats.size());
        assertEquals("37", seats.get(2).number);
        assertFalse(seats.get(2).isFront);
    }

    @Test
    public void reservationAndBookingsGiveTheBooking() throws Exception {
        BookingInfo reserved = (BookingInfo) new BookingResponseParser().parse("<response><session id=\"S1\"/>"
                + "<reservation id=\"R1\" cost=\"700.00\" currency=\"UAH\" expiration_time=\"05.03.2024 12:15:00\""
                + " train_number=\"091K\" car_type=\"second\" car_number=\"5\" departure=\"05.03.2024 14:30:00\""
                + " arrival=\"05.03.2024 21:45:00\" seats=\"1,2\" operation_type=\"3\"/></response>");
        assertEquals("R1", reserved.getReservationId());
        assertEquals(2, reserved.getSeatsCount());
        assertEquals(TicketType.ETICKET, reserved.getTicketOperation());

        String booking = "<booking reservation_id=\"R1\" booking_id=\"\" passenger_departure_code=\"2200000\""
                + " passenger_arrival_code=\"2218999\" departure_date=\"05-03-2024\" departure_time=\"14:30\""
                + " expiration_time=\"05.03.2024 12:15:00\" currency=\"UAH\" cost=\"700.00\" status=\"1\""
                + " train_number=\"091K\" car_number=\"5\" car_type=\"second\" operation_type=\"3\" seats=\"1,2\"";
        List<?> list = (List<?>) new BookingListParser().parse("<response><bookings>" + booking + "/>"
                + booking.replace("R1", "R2") + "/></bookings></response>");
        assertEquals(2, list.size());
        BookingInfo one = (BookingInfo) new BookingParser().parse("<response>" + booking + "></booking></response>");
        assertEquals(BookingInfo.BookingStatus.PURCHASED, one.getStatus());
        assertEquals("5", one.getCoachNumber());
    }

    @Test
    public void accountRepliesFillProfileAndFlags() throws Exception {
        UserProfile profile = (UserProfile) new AccountParser().parse("<response><result code=\"0\"/>"
                + "<auth_key>9c1b</auth_key><card><email>u@example.org</email><phone>+380501234567</phone>"
                + "<name>* Ivan</name></card></response>");
        assertEquals("9c1b", profile.token);
        assertEquals("u@example.org", profile.email);
        assertEquals("Ivan", profile.name);
        assertTrue(((AtomicBoolean) new DeauthParser().parse("<response><auth deauthorized=\"true\"/></response>")).get());
        assertTrue(((AtomicBoolean) new PasswordResetParser().parse("<response><password changed=\"true\"/></response>")).get());
        assertFalse(((AtomicBoolean) new PasswordChangeParser().parse("<response><password changed=\"false\"/></response>")).get());
        Reminder reminder = (Reminder) new ReminderParser().parse(
                "<response><reminder email=\"u@example.org\" expiration=\"06-03-2024 12:00:00\"/></response>");
        assertEquals("u@example.org", reminder.email);
    }

    @Test
    public void transactionsCarryGatewayCode() throws Exception {
        List<?> list = (List<?>) new TransactionsParser().parse("<response><transactions><transaction id=\"T1\""
                + " status=\"failure\" service=\"gd\" order_id=\"R1\" amount=\"700.00\" currency=\"UAH\""
                + " time=\"2024-03-05 12:05:00\" payment_type=\"card\" error=\"Insufficient funds\""
                + " response_code=\"51\" message=\"Declined\"/></transactions></response>");
        Transaction t = (Transaction) list.get(0);
        assertEquals(Transaction.TransactionStatus.FAILURE, t.status);
        assertEquals("51", t.getResponseCode());
        assertEquals("Declined", t.message);
    }

    @Test
    public void errorFormsGiveErrorsByEndpointStyle() throws Exception {
        ApiResponseParser rail = new ApiResponseParser(ApiRequest.ApiEndpoint.SEARCH_TRAINS, new StringResult(""));
        rail.response = rail.responseType.parse("<response><result code=\"3\" description=\"No tickets\"/></response>");
        ApiError error = rail.getErrors().iterator().next();
        assertEquals("3", error.code);
        assertEquals("0", error.subCode);

        ApiResponseParser ok = new ApiResponseParser(ApiRequest.ApiEndpoint.SEARCH_TRAINS, new StringResult(""));
        ok.response = ok.responseType.parse("<response><result code=\"0\"/><trains/></response>");
        assertTrue(ok.getErrors().isEmpty());

        ApiResponseParser user = new ApiResponseParser(ApiRequest.ApiEndpoint.CHANGE_USER_PASSWORD, new StringResult(""));
        user.response = user.responseType.parse(
                "<RESULTS><ERRORS><ERROR code=\"408\" extended_code=\"0\">Wrong old password</ERROR></ERRORS></RESULTS>");
        assertEquals("408", user.getErrors().iterator().next().code);
        user.response = user.responseType.parse("<response><password changed=\"true\"/></response>");
        assertTrue(user.getErrors().isEmpty());
    }

    @Test
    public void agentsJsonGivesAgentsWithTheirFoundTrains() throws Exception {
        String xml = "<RESULTS><SESSION id=\\\"\\\"/><ITEMS><ITEM number=\\\"091K\\\" departure_code=\\\"2200000\\\""
                + " arrival_code=\\\"2218999\\\" departure=\\\"05.03.2030 14:30\\\" arrival=\\\"05.03.2030 21:45\\\""
                + " travel_time=\\\"435\\\"><CLASS name=\\\"second\\\" amount=\\\"350.00\\\" seats=\\\"3\\\"/></ITEM></ITEMS></RESULTS>";
        List<app.agent.Agent> agents = app.agent.AgentApi.createGson().fromJson("{\"agents\":[{\"id\":\"42\",\"status\":0,"
                + "\"last_check_seats\":3,\"last_check_date\":\"2030-03-04 10:00:00\",\"last_check_xml\":\"" + xml + "\","
                + "\"date\":\"2030-03-05 00:00:00\",\"date_by\":\"0000-00-00 00:00:00\",\"count\":2,\"from\":\"2200000\","
                + "\"to\":\"2218999\",\"class_second\":1,\"is_include_hyundai\":1}]}", app.agent.AgentApi.AGENT_LIST_TYPE);
        ua.com.telbevio.agent.AgentImpl agent = (ua.com.telbevio.agent.AgentImpl) agents.get(0);
        assertEquals("42", agent.getId());
        assertEquals(2, agent.getCount());
        assertTrue(agent.isClass2());
        assertEquals(null, agent.getDateBy());
        assertEquals(app.agent.AgentStatusHolder.AgentStatus.FOUND, agent.getStatus().getState());
        TrainSearchResult found = (TrainSearchResult) new TrainSearchParser().parse(agent.lastCheckResponse);
        assertEquals(3, found.items.get(0).trainTickets.get(0).seats.total);
    }

    @Test(expected = XmlParseException.class)
    public void brokenXmlIsAParseError() throws Exception {
        new TrainListParser().parse("<response><trains><train number=");
    }
}
