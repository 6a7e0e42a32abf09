package app.time;

import java.util.Arrays;
import java.util.TimeZone;

import app.ui.text.date.ParcelableDate;
import org.acra.ACRA;

public class KyivTimeZone {

    public static final TimeZone KYIV_ZONE;

    static {
        final TimeZone gmtZone = TimeZone.getTimeZone("GMT");
        TimeZone kyivZone = TimeZone.getTimeZone("Europe/Helsinki");
        // An unknown zone id makes getTimeZone return GMT, so equality with GMT means the zone is
        // missing.
        if (kyivZone.equals(gmtZone)) {
            // Falls back to the first zone with a +2 hour raw offset, or the fixed "GMT+2", and
            // reports the gap without crashing.
            String[] ids = TimeZone.getAvailableIDs((7200) * 1000);
            String id = "GMT+2";

            if (ids.length > 0) {
                id = ids[0];
            }
            kyivZone = TimeZone.getTimeZone(id);

            ACRA.getErrorReporter().handleSilentException(new IllegalStateException(
                    "TimeZone missed: can't find 'Europe/Helsinki' TZ" +
                            "\n Available: " + Arrays.toString(ids) +
                            "\n Selected: " + id
            ));
        }
        final TimeZone tz = TimeZone.getDefault();
        // The device clock is enough to tell daylight time. CalendarUtils is not read here: its
        // ZONE comes from this class, and reading it during this initializer would leave it null.
        // The user and Kyiv zones are recorded in crash reports.
        final ParcelableDate n = new ParcelableDate(System.currentTimeMillis());

        ACRA.getErrorReporter().putCustomData("timezone.user",
                tz.getID() + ", rawOffset: " + tz.getRawOffset() + ", dst = " + tz.inDaylightTime(n));
        ACRA.getErrorReporter().putCustomData("timezone.Kyiv",
                kyivZone.getID() + ", rawOffset: " + kyivZone.getRawOffset() + ", dst = " + kyivZone.inDaylightTime(n));
        KYIV_ZONE = kyivZone;
    }
}
