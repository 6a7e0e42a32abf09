package app.ui.text.date;

/**
 * Localised names used by DateFormatter; indexes are Calendar field values such as MONTH and
 * DAY_OF_WEEK.
 */
public interface DateNames {

    String getCapitalAmPmText(int index);

    String getMonthName(int index, TextWidth textWidth);

    String getAmPmText(int index);

    String getDayOfWeek(int index, TextWidth textWidth);

    /**
     * Name widths from longest to shortest; DateFormatter only asks for LONG and MEDIUM.
     */
    public enum TextWidth {

        /**
         * Long names
         */
        LONG(10),

        /**
         * Medium size names
         */
        MEDIUM(20),

        /**
         * Short names
         */
        SHORT(30),

        /**
         * Even shorter names
         */
        SHORTER(40),

        /**
         * The shortest names possible
         */
        SHORTEST(50);

        /**
         * Numeric code for each width, ascending as names get shorter.
         */
        public final int code;

        TextWidth(int code) {
            this.code = code;
        }
    }
}
