/*
 * Static helpers turn route, train, agent, passenger and booking data into display text: station
 * ranges, train lines, departure and arrival labels, timers, durations, prices and ticket
 * summaries. Most helpers read their patterns and words from string resources, either through a
 * passed Context or through TelbevioApplication.instance, so that instance must be set before
 * those helpers run. buildBoldClasses and appendClassSpans work as a pair, sharing an int array of
 * offsets that marks which text to make bold. The nested classes implementing Function each forward
 * their apply method to formatTripLine, buildBoldClasses or formatDuration, so adapters can hold them
 * as fields. DOTS is built once, in the static initializer.
 */
package app.fragments;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;

import java.io.IOException;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

import ua.com.telbevio.R;
import ua.com.telbevio.agent.AgentImpl;
import ua.com.telbevio.agent.AgentQuery;
import ua.com.telbevio.app.TelbevioApplication;
import ua.com.telbevio.data.BookingInfo;
import app.agent.Agent;
import app.booking2.ClassInfo;
import app.booking2.CoachClass;
import app.booking2.Price;
import app.booking2.Seat;
import app.booking2.Station;
import app.booking2.Train;
import app.booking2.TravelInfo;
import app.passenger.Passenger;
import app.route.SavedRoute;
import app.time.CalendarUtils;
import app.time.DateUtils;
import app.ui.text.StringUtils;
import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Collections2;

public class TicketFormatter {

    /**
     * Builds a Station from each raw route field to get its name, then joins the departure and
     * arrival names with " - ".
     */
    public static String formatRange(SavedRoute item) {
        StringBuilder sb = new StringBuilder();
        sb.append(new Station(item.departure).getName());

        sb.append(" - ");

        sb.append(new Station(item.arrival).getName());

        return sb.toString();
    }

    /**
     * Round-trips the text through an int via StringUtils.parseIntOrZero, so a number like "072"
     * comes back as "72".
     */
    public static String formatString(String val) {
        return String.valueOf(StringUtils.parseIntOrZero(val));
    }

    /**
     * Two spaces separate the train number from the route, e.g. "72  A - B".
     */
    public static String formatTripLine(String train, String from, String to) {
        return formatString(train) + "  " + from + " - " + to;
    }

    /**
     * Lays out each class as "label: count  " and makes only the count bold. positions holds one
     * start and end pair per class, which is why it is sized at twice the collection size. For
     * example, label "X" with 12 seats records offsets 3 and 5, so the span covers "12".
     */
    public static CharSequence buildBoldClasses(Collection<ClassInfo> classes) {
        int[] positions = new int[classes.size() * 2];

        SpannableStringBuilder sb = new SpannableStringBuilder();
        appendClassSpans(classes, sb, positions);

        // Each step of two reads one count's start and end offset.
        for (int i = 0; i < positions.length; i += 2) {
            sb.setSpan(new StyleSpan(Typeface.BOLD), positions[i], positions[i + 1], 0);
        }

        return sb;
    }

    /**
     * Appends "label: free  " for each class to any target that is both Appendable and
     * CharSequence, so the same code fills a StringBuilder or a SpannableStringBuilder. A non-null
     * positions array must have room for two entries per class. With null, no offsets are
     * recorded.
     */
    public static <T extends Appendable & CharSequence> T appendClassSpans(Collection<ClassInfo> classes, T sb, int[] positions) {
        try {
            int index = 0;

            for (ClassInfo ci : classes) {
                CoachClass clazz = ci.coachClass;
                // The number shown is the class's seats.total.
                int free = ci.seats.total;

                sb.append(clazz.getLabel());
                sb.append(": ");

                if (positions != null) {
                    // Offsets come from sb.length(), so they are absolute within sb and count any
                    // text it already held before the call.
                    positions[index++] = sb.length();
                }

                sb.append(String.valueOf(free));

                if (positions != null) {
                    positions[index++] = sb.length();
                }

                sb.append("  ");
            }

            return sb;
        } catch (IOException e) {
            // Appendable.append declares IOException, and wrapping it in an AssertionError keeps
            // this method free of checked exceptions.
            throw new AssertionError(e);
        }
    }

    /**
     * A departure-only shortcut. mutable decides whether the leading departure word is included.
     */
    public static String formatDeparture(Context context, Date date, boolean mutable) {
        return formatDepartureTime(context, date, true, mutable);
    }

    /**
     * @param date departure or arrival moment
     * @param departure whether it is departure date (vs. arrival)
     * @param mutable whether it should contain leading departure or arrival word
     */
    public static String formatDepartureTime(Context context, Date date, boolean departure, boolean mutable) {
        // A null date yields an empty string instead of failing.
        if (date == null) {
            return "";
        }

        // Both values are compared with the date truncated to its day below, and a match swaps the
        // date part for the today or tomorrow word.
        Calendar today = CalendarUtils.nowCalendar();
        Calendar tomorrow = CalendarUtils.addDays(CalendarUtils.nowCalendar(), 1);

        Calendar calendar = CalendarUtils.toCalendar(date);
        Calendar truncated = CalendarUtils.truncateToDay(calendar);

        // Both parts come from the full calendar, using patterns from resources. The date part may
        // still be replaced below.
        String datePart = DateUtils.format(calendar, context.getString(R.string.date_format_dateonly));
        String timePart = DateUtils.format(calendar, context.getString(R.string.date_format_timeonly));

        if (truncated.equals(today)) {
            datePart = context.getString(R.string.date_today);
        } else if (truncated.equals(tomorrow)) {
            datePart = context.getString(R.string.date_tomorrow);
        }

        // A moment exactly at midnight counts as date-only and selects a short template.
        boolean full = !truncated.equals(calendar); // time of day is set
        int res;

        // There are four templates: long or short, each for departure or arrival.
        if (full) {
            res = departure ? R.string.txt_departure_long : R.string.txt_arrival_long;
        } else {
            res = departure ? R.string.txt_departure_short : R.string.txt_arrival_short;
        }

        String label;

        if (mutable) {
            label = context.getString(departure ? R.string.txt_departure : R.string.txt_arrival);
        } else {
            label = "";
        }

        // The template gets label, date part and time part as its format arguments, in that order.
        // When mutable is false, the label is an empty string.
        return context.getString(res, label, datePart, timePart);
    }

    public static String formatBirthday(Context context, Date date) {
        return DateUtils.format(date, context.getString(R.string.date_format_birthday));
    }

    /**
     * Reads its pattern through TelbevioApplication.instance, so it needs no Context but does
     * need that instance to be set.
     */
    public static String formatDateTime(Date date) {
        return DateUtils.format(date, TelbevioApplication.instance.getString(R.string.date_format_datetime));
    }

    /**
     * A null agent gives an empty string.
     */
    public static String formatRoute(Agent agent) {
        if (agent == null) {
            return "";
        }

        AgentQuery query = agent.getQuery();

        return query.getDepartureStation().getName() + " - " + query.getArrivalStation().getName();
    }

    public static String formatTrains(AgentQuery query) {
        String trains = query.getTrains();

        if (StringUtils.isEmpty(trains)) {
            return "";
        } else {
            // start is the index just past the first comma. With no comma, indexOf gives -1, so
            // start becomes 0 and the text is returned unchanged.
            int start = trains.indexOf(',') + 1; // skip over to second train
            if (start == 0) {
                return trains;
            }

            // end is the index just past the second comma, or the text length when there is none.
            // For example, "A,B,C" gives start 2 and end 4, returning "A,\nB,", and "A,B" returns
            // "A,\nB". Entries after the second are not included.
            int end = trains.indexOf(',', start) + 1;
            if (end <= 0) {
                end = trains.length();
            }

            return trains.substring(0, start) + '\n' + trains.substring(start, end);
        }
    }

    /**
     * value must not be null. First and last name are joined by one space.
     */
    public static String formatLabel(Passenger value) {
        return value.firstName + " " + value.lastName;
    }

    /**
     * Adds the label plus ", " only when add is true. The caller trims the trailing separator.
     */
    public static void appendClass(boolean add, CoachClass value, StringBuilder sb) {
        if (add) {
            sb.append(value.getLabel());
            sb.append(", ");
        }
    }

    /**
     * Lists each class the query enables, in the fixed order first, second, third, reserved,
     * non-reserved. It then puts that list and the ticket count into a quantity string.
     */
    public static String describeTickets(AgentQuery query) {
        Resources r = TelbevioApplication.instance.getResources();
        StringBuilder sb = new StringBuilder();

        appendClass(query.isClass1(), CoachClass.FIRST, sb);
        appendClass(query.isClass2(), CoachClass.SECOND, sb);
        appendClass(query.isClass3(), CoachClass.THIRD, sb);
        appendClass(query.isClassReserved(), CoachClass.RESERVED, sb);
        appendClass(query.isClassNonReserved(), CoachClass.NON_RESERVED, sb);

        // Math.max keeps the length at 0 when no class is chosen, so setLength never gets a
        // negative value. For example, "A, B, " (6 chars) becomes "A, B".
        int len = Math.max(0, sb.length() - 2); // cut to last comma

        sb.setLength(len);

        int tickets = query.getCount();

        // tickets both selects the plural form and is the first format argument. The class list is
        // the second argument.
        return r.getQuantityString(R.plurals.txt_agent_tickets, tickets, tickets, sb.toString());
    }

    public static String getStatusText(Agent agent) {
        // The cast requires the agent's status to be an AgentImpl.AgentStatusImpl; any other type
        // throws ClassCastException.
        AgentImpl.AgentStatusImpl status = (AgentImpl.AgentStatusImpl) agent.getStatus();
        return TelbevioApplication.instance.getString(status.getState().stringRes);
    }

    public static String formatTimer(long millis) {
        // Integer division drops the sub-second remainder.
        long seconds = millis / 1000L;

        long mins = seconds / 60; // rounded min
        long secs = seconds % 60; // left over sec

        // Minutes are not wrapped into hours. For example, 125000 ms gives "02:05" and 3600000 ms
        // gives "60:00", and the builder grows past its initial capacity when needed.
        StringBuilder sb = new StringBuilder(5); // 00:00
        if (mins < 10) {
            sb.append('0');
        }
        sb.append(mins);

        sb.append(':');

        if (secs < 10) {
            sb.append('0');
        }
        sb.append(secs);

        return sb.toString();
    }

    public static String formatTrip(Train train) {
        return TicketFormatter.formatTripLine(train.id, train.from.getName(), train.to.getName());
    }

    /**
     * travelTime is split by 60 into a quotient and a remainder, so 135 becomes "2 <hours word> 15
     * <minutes word>", with both words taken from resources.
     */
    public static String formatDuration(TravelInfo info) {
        int tripTime = info.travelTime;

        int hours = tripTime / 60;
        int minutes = tripTime % 60;

        Context context = TelbevioApplication.instance;

        return hours + " " + context.getString(R.string.txt_hours_short) + " "
                + minutes + " " + context.getString(R.string.txt_minutes_short);
    }

    /**
     * Amount and currency name are separated by one space.
     */
    public static String formatPrice(Context context, BookingInfo info) {
        return info.getPrice() + " " + Price.currencyNameOf(context, info.getCurrency());
    }

    /**
     * Joins the seat numbers, which a SeatNumberFunction gives, with commas.
     */
    public static String joinSeatNumbers(Collection<Seat> seats) {
        return Joiner.on(',').join(Collections2.transform(seats, new SeatNumberFunction()));
    }

    static class SeatNumberFunction implements Function<Seat, String> {
        @Override
        public String apply(Seat seat) {
            // Returns the seat's number field.
            return seat.number;
        }
    }

    /**
     * Keeps no state. The context is only touched in the constructor.
     */
    static final class TripFunction implements Function<Train, String> {
        public TripFunction(Context context) {
            // result unused; fails early on a null context
            context.getApplicationContext();
        }

        @Override
        public String apply(Train train) {
            return TicketFormatter.formatTripLine(train.id, train.from.getName(), train.to.getName());
        }
    }

    /**
     * Ignores its context. apply and formatClasses both delegate to buildBoldClasses, so callers may
     * use either one.
     */
    static final class ClassSpansFunction implements Function<Collection<ClassInfo>, CharSequence> {
        public ClassSpansFunction(Context context) {
        }

        @Override
        public CharSequence apply(Collection<ClassInfo> classes) {
            return buildBoldClasses(classes);
        }

        public CharSequence formatClasses(Collection<ClassInfo> classes) {
            return buildBoldClasses(classes);
        }
    }

    static final class DurationFunction implements Function<TravelInfo, String> {
        public DurationFunction(Context context) {
            // result unused; fails early on a null context
            context.getApplicationContext();
        }

        @Override
        public String apply(TravelInfo travelInfo) {
            return formatDuration(travelInfo);
        }
    }

    /**
     * Two hundred dots, built once when the class loads.
     */
    public final static String DOTS;

    // a string of MAX dots
    static {
        String val = ".";
        final int MAX = 200;

        final int oldLen = val.length();
        // The product is computed as a long, so an oversized result is caught by the comparison
        // with its int cast below instead of wrapping silently.
        final long len = (long) oldLen * MAX;
        final int newSize = (int) len;
        if (newSize != len) {
            throw new ArrayIndexOutOfBoundsException("Required array size too large: " + len);
        }

        char[] dots = new char[newSize];
        val.getChars(0, oldLen, dots, 0);

        int seen;

        // Each pass copies the filled prefix directly after itself, doubling it: 1, 2, 4 and so on
        // up to 128 chars for a size of 200. The loop stops when another doubling would run past
        // the end.
        for (seen = oldLen; seen < newSize - seen; seen <<= 1) {
            System.arraycopy(dots, 0, dots, seen, seen);
        }

        // Copies the remaining 72 chars (200 - 128) from the front to fill the array.
        System.arraycopy(dots, 0, dots, seen, newSize - seen);

        DOTS = new String(dots);
    }
}
