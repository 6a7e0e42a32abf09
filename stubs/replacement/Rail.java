/*
 * Part of the replacement server (see ReplacementServer): the rail, user and payment API over a
 * small daily timetable that it holds as data, with sessions, seats, accounts and bookings in
 * memory. Every answer is computed from the request and that state.
 */
package replacement;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Answers search, train, car, reservation and booking queries as XML strings built from the
 * timetable rows and the in-memory maps, with pay, transactions and pdf called on their own.
 * Search or train opens a session holding from, to and date; train then stores the timetable row
 * in slot 3 and car stores the car id in slot 4, so car must run before reserve or reserve answers
 * 402. A car id is row times 100 plus car number, so id 102 is row 1 (743K) car 2, which classes
 * places in its second class. Seat sets are keyed by row, date and car, and each new key starts
 * with every third seat marked sold; reserve then adds the chosen seats. A booking starts at
 * status 0 with a fifteen-minute hold. Listing or showing it after the hold ends sets status 4,
 * and pay sets status 1 only while gatewayPays is set, otherwise logging a failed transaction.
 */
public class Rail {
    static final ZoneId KYIV = ZoneId.of("Europe/Kyiv");
    static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("dd-MM-yyyy");
    static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("HH:mm");
    static final DateTimeFormatter DOTTED = DateTimeFormatter.ofPattern("dd.MM.yyyy HH:mm:ss");
    static final DateTimeFormatter ISO = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /** Days ahead that the timetable sells; other dates have no trains. */
    static final int SALE_DAYS = 45;
    /** Number, from, to, departure, minutes on the way, then class:price:cars. Trains run daily. */
    static final String[][] TIMETABLE = {
        {"091K", "2200000", "2218999", "07:30", "435", "second:350.00:2", "third:180.50:2"},
        {"743K", "2200000", "2218999", "14:30", "300", "first:820.00:1", "second:400.00:1"},
        {"012P", "2218999", "2200000", "20:00", "480", "second:350.00:2", "third:180.50:2"},
        {"105O", "2200200", "2200000", "09:00", "120", "third:90.00:1", "non_reserved:45.00:1"},
        {"063D", "2210707", "2200000", "22:10", "540", "second:390.00:1", "third:210.00:1"},
    };
    static final long HOLD_MILLIS = 15 * 60 * 1000;

    /** Set by the tests alone: the payment gateway then takes the money. */
    public static volatile boolean gatewayPays;

    public final Users users = new Users();
    final Map<String, String[]> sessions = new HashMap<>();
    final Map<String, Set<Integer>> taken = new HashMap<>();
    final Map<String, Booking> bookings = new LinkedHashMap<>();
    final Map<String, List<String>> transactions = new HashMap<>();
    private int nextBooking = 100;

    static class Booking {
        String id, email, train, carType, seats;
        int car, status, operation;
        LocalDate date;
        double cost;
        long created, expiration, paid;
    }

    static String result(int code, String description) {
        return "<response><result code=\"" + code + "\" description=\"" + description + "\"/></response>";
    }

    static String attr(String name, Object value) {
        return " " + name + "=\"" + String.valueOf(value).replace("&", "&amp;").replace("\"", "&quot;").replace("<", "&lt;") + "\"";
    }

    static LocalDate today() {
        return LocalDate.now(KYIV);
    }

    static boolean onSale(LocalDate date) {
        return !date.isBefore(today()) && !date.isAfter(today().plusDays(SALE_DAYS));
    }

    static int seatCount(String coachClass) {
        return coachClass.equals("first") || coachClass.equals("second") ? 36
                : coachClass.equals("third") || coachClass.startsWith("reserved") || coachClass.equals("non_reserved") ? 54 : 40;
    }

    /** Car ids carry the train's row and the car's number. */
    static int carId(int train, int car) {
        return train * 100 + car;
    }

    /** The classes of a train as [class, price, first car number, cars]. */
    static List<String[]> classes(String[] train) {
        List<String[]> out = new ArrayList<>();
        int car = 1;
        for (int i = 5; i < train.length; i++) {
            String[] c = train[i].split(":");
            out.add(new String[] {c[0], c[1], String.valueOf(car), c[2]});
            car += Integer.parseInt(c[2]);
        }
        return out;
    }

    Set<Integer> takenSeats(int train, LocalDate date, int car, String coachClass) {
        return taken.computeIfAbsent(train + "|" + date + "|" + car, k -> {
            Set<Integer> seats = new HashSet<>();
            for (int n = 3; n <= seatCount(coachClass); n += 3) {
                seats.add(n); // sold before this replacement started
            }
            return seats;
        });
    }

    int freeSeats(int train, LocalDate date, int car, String coachClass) {
        return seatCount(coachClass) - takenSeats(train, date, car, coachClass).size();
    }

    /** Free seats of all the cars of a class, given as [class, price, first car number, cars]. */
    int freeSeats(int train, LocalDate date, String[] coachClass) {
        int free = 0;
        for (int car = Integer.parseInt(coachClass[2]); car < Integer.parseInt(coachClass[2]) + Integer.parseInt(coachClass[3]); car++) {
            free += freeSeats(train, date, car, coachClass[0]);
        }
        return free;
    }

    static String trainAttributes(String[] t, LocalDate date) {
        LocalDateTime departure = date.atTime(LocalTime.parse(t[3]));
        LocalDateTime arrival = departure.plusMinutes(Integer.parseInt(t[4]));
        return attr("number", t[0]) + attr("train_departure_code", t[1]) + attr("train_arrival_code", t[2])
                + attr("passenger_departure_code", t[1]) + attr("passenger_arrival_code", t[2]) + attr("travel_time", t[4])
                + attr("departure_date", departure.format(DAY)) + attr("departure_time", departure.format(TIME))
                + attr("arrival_date", arrival.format(DAY)) + attr("arrival_time", arrival.format(TIME));
    }

    String handle(String action, Map<String, String> p) {
        switch (action) {
            case "search":
                return search(p);
            case "train":
                return train(p);
            case "car":
                return car(p);
            case "reservation":
                return reserve(p);
            case "bookings_list":
                return bookingsList(p);
            case "booking_show":
                return bookingShow(p);
            default:
                return result(400, "Unknown action");
        }
    }

    synchronized String search(Map<String, String> p) {
        LocalDate date = LocalDate.parse(p.get("date"), DAY);
        LocalTime after = p.containsKey("time_from") ? LocalTime.parse(p.get("time_from")) : LocalTime.MIN;
        StringBuilder trains = new StringBuilder();
        for (int i = 0; onSale(date) && i < TIMETABLE.length; i++) {
            String[] t = TIMETABLE[i];
            if (!t[1].equals(p.get("from")) || !t[2].equals(p.get("to")) || LocalTime.parse(t[3]).isBefore(after)) {
                continue;
            }
            trains.append("<train").append(trainAttributes(t, date)).append(">");
            for (String[] c : classes(t)) {
                trains.append("<class").append(attr("name", c[0])).append(attr("amount", c[1]))
                        .append(attr("seats", freeSeats(i, date, c))).append("/>");
            }
            trains.append("</train>");
        }
        if (trains.length() == 0) {
            return result(1, "No trains");
        }
        String session = "S" + UUID.randomUUID().toString().substring(0, 8);
        sessions.put(session, new String[] {p.get("from"), p.get("to"), p.get("date"), null, null});
        return "<response><result code=\"0\"/><session id=\"" + session + "\"/><trains>" + trains + "</trains></response>";
    }

    synchronized String train(Map<String, String> p) {
        String session = p.get("session_id");
        if (session == null || !sessions.containsKey(session)) {
            session = "S" + UUID.randomUUID().toString().substring(0, 8);
            sessions.put(session, new String[] {p.get("from"), p.get("to"), p.get("date"), null, null});
        }
        LocalDate date = LocalDate.parse(p.get("date"), DAY);
        for (int i = 0; i < TIMETABLE.length; i++) {
            String[] t = TIMETABLE[i];
            if (!t[0].equals(p.get("train_number")) || !onSale(date)) {
                continue;
            }
            sessions.get(session)[3] = String.valueOf(i);
            StringBuilder out = new StringBuilder("<response><result code=\"0\"/><session id=\"" + session + "\"/><train"
                    + trainAttributes(t, date) + ">");
            for (String[] c : classes(t)) {
                out.append("<class").append(attr("name", c[0])).append(attr("cost", c[1])).append("><cars>");
                for (int car = Integer.parseInt(c[2]); car < Integer.parseInt(c[2]) + Integer.parseInt(c[3]); car++) {
                    out.append("<car").append(attr("id", carId(i, car))).append(attr("number", car))
                            .append(attr("operation_types", t[0].equals("105O") ? "1,2" : "1,2,3"))
                            .append(attr("seats", freeSeats(i, date, car, c[0]))).append("/>");
                }
                out.append("</cars></class>");
            }
            return out.append("</train></response>").toString();
        }
        return result(1, "No such train");
    }

    synchronized String car(Map<String, String> p) {
        String[] session = sessions.get(p.get("session_id"));
        int id = Integer.parseInt(p.get("car_id"));
        if (session == null) {
            return result(402, "Session expired");
        }
        session[4] = String.valueOf(id);
        int train = id / 100, car = id % 100;
        LocalDate date = LocalDate.parse(session[2], DAY);
        String coachClass = classOf(train, car)[0];
        Set<Integer> sold = takenSeats(train, date, car, coachClass);
        StringBuilder out = new StringBuilder("<response><result code=\"0\"/><session id=\"" + p.get("session_id") + "\"/><car><coupe>");
        boolean platzkart = seatCount(coachClass) == 54;
        for (int n = 1; n <= seatCount(coachClass); n++) {
            if (!sold.contains(n)) {
                int type = platzkart && n > 36 ? (n % 2 == 1 ? 3 : 4) : (n % 2 == 1 ? 1 : 2);
                out.append("<seat").append(attr("number", n)).append(attr("type", type)).append("/>");
            }
        }
        return out.append("</coupe></car></response>").toString();
    }

    static String[] classOf(int train, int car) {
        for (String[] c : classes(TIMETABLE[train])) {
            if (car >= Integer.parseInt(c[2]) && car < Integer.parseInt(c[2]) + Integer.parseInt(c[3])) {
                return c;
            }
        }
        throw new IllegalArgumentException("No car " + car);
    }

    synchronized String reserve(Map<String, String> p) {
        String email = users.emailOf(p.get("auth_key"));
        String[] session = sessions.get(p.get("session_id"));
        if (email == null) {
            return result(401, "Not logged in");
        }
        if (session == null || session[4] == null) {
            return result(402, "Session expired");
        }
        int id = Integer.parseInt(session[4]), train = id / 100, car = id % 100;
        LocalDate date = LocalDate.parse(session[2], DAY);
        String[] coachClass = classOf(train, car);
        Set<Integer> sold = takenSeats(train, date, car, coachClass[0]);
        List<Integer> seats = new ArrayList<>();
        for (String seat : p.getOrDefault("range", "").split(",")) {
            int n = seat.isEmpty() ? 0 : Integer.parseInt(seat);
            if (n < 1 || n > seatCount(coachClass[0]) || sold.contains(n)) {
                return result(3, "Seat " + seat + " is taken");
            }
            seats.add(n);
        }
        sold.addAll(seats);
        Booking b = new Booking();
        b.id = "R" + (nextBooking++);
        b.email = email;
        b.train = TIMETABLE[train][0];
        b.date = date;
        b.car = car;
        b.carType = coachClass[0];
        b.seats = p.get("range");
        b.cost = Double.parseDouble(coachClass[1]) * seats.size();
        b.operation = Integer.parseInt(p.getOrDefault("operation_type", "2"));
        b.created = ReplacementServer.now();
        b.expiration = b.created + HOLD_MILLIS;
        bookings.put(b.id, b);
        String[] t = TIMETABLE[train];
        LocalDateTime departure = date.atTime(LocalTime.parse(t[3]));
        return "<response><result code=\"0\"/><session id=\"" + p.get("session_id") + "\"/><reservation" + attr("id", b.id)
                + attr("cost", String.format("%.2f", b.cost)) + attr("currency", "UAH") + attr("expiration_time", dotted(b.expiration))
                + attr("train_number", b.train) + attr("car_type", b.carType) + attr("car_number", b.car)
                + attr("departure", departure.format(DOTTED)) + attr("arrival", departure.plusMinutes(Integer.parseInt(t[4])).format(DOTTED))
                + attr("seats", b.seats) + attr("operation_type", b.operation) + "/></response>";
    }

    static String dotted(long millis) {
        return millis == 0 ? "" : LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(millis), KYIV).format(DOTTED);
    }

    String bookingAttributes(Booking b) {
        if (b.status == 0 && b.expiration < ReplacementServer.now()) {
            b.status = 4; // the hold ran out unpaid
        }
        String[] t = null;
        for (String[] row : TIMETABLE) {
            t = row[0].equals(b.train) ? row : t;
        }
        LocalDateTime departure = b.date.atTime(LocalTime.parse(t[3]));
        LocalDateTime arrival = departure.plusMinutes(Integer.parseInt(t[4]));
        return attr("reservation_id", b.id) + attr("booking_id", b.status == 1 ? "TK" + b.id.substring(1) + "0042" : "")
                + attr("passenger_departure_code", t[1]) + attr("passenger_arrival_code", t[2])
                + attr("departure_date", departure.format(DAY)) + attr("departure_time", departure.format(TIME))
                + attr("arrival_date", arrival.format(DAY)) + attr("arrival_time", arrival.format(TIME))
                + attr("expiration_time", dotted(b.expiration)) + attr("created_at", dotted(b.created))
                + attr("payment_date", dotted(b.paid)) + attr("currency", "UAH") + attr("cost", String.format("%.2f", b.cost))
                + attr("status", b.status) + attr("train_number", b.train) + attr("car_number", b.car)
                + attr("car_type", b.carType) + attr("operation_type", b.operation) + attr("seats", b.seats);
    }

    synchronized String bookingsList(Map<String, String> p) {
        String email = users.emailOf(p.get("auth_key"));
        if (email == null) {
            return result(401, "Not logged in");
        }
        StringBuilder out = new StringBuilder("<response><result code=\"0\"/><bookings>");
        for (Booking b : bookings.values()) {
            if (b.email.equals(email)) {
                out.append("<booking").append(bookingAttributes(b)).append("/>");
            }
        }
        return out.append("</bookings></response>").toString();
    }

    synchronized String bookingShow(Map<String, String> p) {
        Booking b = bookings.get(p.get("reservation_id"));
        if (b == null || !b.email.equals(users.emailOf(p.get("auth_key")))) {
            return result(404, "No such booking");
        }
        return "<response><result code=\"0\"/><booking" + bookingAttributes(b) + "></booking></response>";
    }

    synchronized String transactions(Map<String, String> p) {
        StringBuilder out = new StringBuilder("<response><result code=\"0\"/><transactions>");
        for (String t : transactions.getOrDefault(p.get("order_id"), new ArrayList<>())) {
            out.append(t);
        }
        return out.append("</transactions></response>").toString();
    }

    /** The gateway stand-in: it ends at the failure page unless the tests set it to pay. */
    synchronized String pay(Map<String, String> p) {
        Booking b = bookings.get(p.get("order_id"));
        boolean paid = gatewayPays && b != null && b.status == 0 && b.expiration > ReplacementServer.now();
        if (b != null) {
            if (paid) {
                b.status = 1;
                b.paid = ReplacementServer.now();
            }
            transactions.computeIfAbsent(b.id, k -> new ArrayList<>()).add("<transaction" + attr("id", "T" + b.id + transactions.get(b.id).size())
                    + attr("status", paid ? "success" : "failure") + attr("service", "gd") + attr("order_id", b.id)
                    + attr("amount", String.format("%.2f", b.cost)) + attr("currency", "UAH")
                    + attr("time", LocalDateTime.now(KYIV).format(ISO)) + attr("payment_type", "card")
                    + (paid ? "" : attr("error", "Payment declined") + attr("response_code", "05") + attr("message", "Not paid")) + "/>");
        }
        return (paid ? "http://success.com/?order_id=" : "http://failure.com/?order_id=") + p.get("order_id");
    }

    /** A one-page PDF of a paid booking, in Base64. */
    synchronized String pdf(Map<String, String> p) {
        Booking b = bookings.get(p.get("reservation_id"));
        if (b == null || b.status != 1 || !b.email.equals(users.emailOf(p.get("auth_key")))) {
            return "{\"response\":{\"result\":{\"code\":12,\"description\":\"No e-ticket\"}}}";
        }
        String text = "BT /F1 18 Tf 40 760 Td (E-ticket " + b.id + " train " + b.train + " car " + b.car + " seats " + b.seats + ") Tj ET";
        String[] objects = {
            "<< /Type /Catalog /Pages 2 0 R >>",
            "<< /Type /Pages /Kids [3 0 R] /Count 1 >>",
            "<< /Type /Page /Parent 2 0 R /MediaBox [0 0 595 842] /Contents 4 0 R /Resources << /Font << /F1 5 0 R >> >> >>",
            "<< /Length " + text.length() + " >>\nstream\n" + text + "\nendstream",
            "<< /Type /Font /Subtype /Type1 /BaseFont /Helvetica >>",
        };
        StringBuilder pdf = new StringBuilder("%PDF-1.4\n");
        List<Integer> offsets = new ArrayList<>();
        for (int i = 0; i < objects.length; i++) {
            offsets.add(pdf.length());
            pdf.append(i + 1).append(" 0 obj\n").append(objects[i]).append("\nendobj\n");
        }
        int xref = pdf.length();
        pdf.append("xref\n0 ").append(objects.length + 1).append("\n0000000000 65535 f \n");
        for (int offset : offsets) {
            pdf.append(String.format("%010d 00000 n \n", offset));
        }
        pdf.append("trailer\n<< /Size ").append(objects.length + 1).append(" /Root 1 0 R >>\nstartxref\n").append(xref).append("\n%%EOF\n");
        return "{\"response\":{\"result\":{\"code\":0,\"description\":\"OK\"},\"pdf\":{\"base64_string\":\""
                + Base64.getEncoder().encodeToString(pdf.toString().getBytes(StandardCharsets.US_ASCII)) + "\"}}}";
    }
}
