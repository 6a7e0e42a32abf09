/*
 * Expands a date pattern such as "dd MMM yyyy" against a Calendar. Each run of a pattern letter
 * becomes a number or a name from the DateNames source, quoted text is kept literally, and other
 * characters stay unchanged. format edits a SpannableStringBuilder copy of the pattern in place,
 * so spans on the pattern are carried through the replacements, and padNumber supplies zero-padded
 * digits.
 */
package app.ui.text.date;

import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.SpannedString;

import java.util.Calendar;
import java.util.TimeZone;

public class DateFormatter {

    public final TimeZone timeZone;
    public final DateNames names;

    public DateFormatter(TimeZone timeZone, DateNames names) {
        this.timeZone = timeZone;
        this.names = names;
    }

    public CharSequence format(CharSequence format, Calendar calendar) {

        SpannableStringBuilder build = new SpannableStringBuilder(format);

        // len tracks the builder's current length and is adjusted after each deletion or
        // replacement, because the builder shrinks or grows while i walks it.
        for (int i = 0, len = format.length(); i < len; ) {
            String replacement;
            char ch = build.charAt(i);
            int count = 1;
            // A quote is never counted as a run; the quote branch below sets count itself.
            if (ch != '\'') {
                // Count repetitions of the pattern letter.
                while (i + count < len && build.charAt(i + count) == ch) {
                    count++;
                }
            }
            // count is the run length, e.g. 4 for "yyyy", and it selects the field's width or name
            // form.
            switch (ch) {
                case '\'':
                    replacement = null;
                    // Two quotes in a row stand for one literal quote: one is deleted and count
                    // stays 1, so the loop steps past the kept quote.
                    if (i + 1 < len && build.charAt(i + 1) == '\'') {
                        build.delete(i, i + 1);
                        len -= 1;
                        break; // Удалить одно из двух последовательных одинарных кавычек
                    }

                    // Processing a string literal.
                    build.delete(i, i + 1);
                    len -= 1;

                    // With the opening quote gone, the scan counts literal characters up to the
                    // closing quote, which it deletes, while a doubled quote inside keeps one
                    // quote. E.g. "'at' h" becomes "at h" with count 2, so i skips "at" unchanged.
                    count = 0;
                    for (int j = i; j < len; j++) {
                        ch = build.charAt(j);
                        if (ch == '\'') {
                            if (j + 1 < len && build.charAt(j + 1) == '\'') {
                                build.delete(j, j + 1);
                                len -= 1;
                            } else {
                                build.delete(j, j + 1);
                                break;
                            }
                        }
                        count++;
                    }
                    // len is reread because the deletion of the closing quote was not subtracted.
                    len = build.length();
                    break;

                case 'a':
                    replacement = names.getAmPmText(calendar.get(Calendar.AM_PM));
                    break;
                case 'A':
                    replacement = names.getCapitalAmPmText(calendar.get(Calendar.AM_PM));
                    break;
                case 'z':
                    TimeZone tz = calendar.getTimeZone();
                    if (count < 2) {
                        // RFC 822 offset, e.g. +0200.
                        int sign = calendar.get(Calendar.DST_OFFSET) + calendar.get(Calendar.ZONE_OFFSET);
                        sign /= 1000; // milliseconds to seconds
                        StringBuilder sb = new StringBuilder();
                        if (sign < 0) {
                            sb.insert(0, "-");
                            sign = -sign;
                        } else {
                            sb.insert(0, "+");
                        }

                        // E.g. an offset of -19800 s gives "-", then 5 hours and 1800/60 = 30
                        // minutes, so "-0530".
                        int hour = sign / 3600;
                        int minute = sign % 3600 / 60;

                        replacement = sb.append(padNumber(hour, 2)).append(padNumber(minute, 2)).toString();
                    } else {
                        // With two or more z letters the zone's short name is used, in its
                        // daylight form whenever the calendar has a nonzero DST offset.
                        boolean summer = calendar.get(Calendar.DST_OFFSET) != 0;
                        replacement = tz.getDisplayName(summer, TimeZone.SHORT);
                    }
                    break;

                case 'E':
                    // Fewer than four E letters give the medium day name, four or more the long
                    // one.
                    replacement = names.getDayOfWeek(calendar.get(Calendar.DAY_OF_WEEK),
                            count < 4 ? DateNames.TextWidth.MEDIUM : DateNames.TextWidth.LONG);
                    break;
                case 'h':
                    int hour = calendar.get(Calendar.HOUR); // 12小时
                    // Calendar.HOUR runs 0 to 11; 0 is shown as 12, so midnight and noon both read
                    // 12.
                    if (hour == 0) {
                        hour = 12; // 12小时制一天很有可能从12点钟开始
                    }
                    replacement = padNumber(hour, count);
                    break;
                case 'H':
                    replacement = padNumber(
                            calendar.get(Calendar.HOUR_OF_DAY), count);
                    break;
                case 'd':
                    replacement = padNumber(calendar.get(Calendar.DATE), count);
                    break;
                case 'm':
                    replacement = padNumber(calendar.get(Calendar.MINUTE), count);
                    break;
                case 's':
                    replacement = padNumber(calendar.get(Calendar.SECOND), count);
                    break;
                case 'M':
                    // MONTH is zero-based: numeric output adds 1, while the names source receives
                    // the zero-based index.
                    int mon = calendar.get(Calendar.MONTH);
                    if (count >= 4) {
                        replacement = names.getMonthName(mon, DateNames.TextWidth.LONG);
                    } else if (count == 3) {
                        replacement = names.getMonthName(mon, DateNames.TextWidth.MEDIUM);
                    } else {
                        replacement = padNumber(mon + 1, count);
                    }
                    break;
                case 'y':
                    int year = calendar.get(Calendar.YEAR);
                    // One or two y letters give the last two digits, padded, e.g. 2005 gives "05";
                    // a single y still yields two digits.
                    if (count <= 2) {
                        // Two-digit year.
                        replacement = padNumber(year % 100, 2); // clamp 2-digit years.
                    } else {
                        // Four-digit year.
                        replacement = String.valueOf(year);
                    }
                    break;
                // Any other character, such as punctuation, is left as is and skipped as a run of
                // its own.
                default:
                    replacement = null;
                    break;
            }

            if (replacement != null) {
                // E.g. "HH" at 9 o'clock becomes "09"; i then jumps past the inserted text, so
                // letters in a month or day name are never read as pattern letters.
                build.replace(i, i + count, replacement);

                len += replacement.length() - count;
                i += replacement.length();// 跳过替换文字的长度
            } else {
                i += count;
            }
        }

        // A Spanned pattern yields an immutable SpannedString that keeps the spans; otherwise
        // plain text is returned as a String.
        if (format instanceof Spanned) {
            return new SpannedString(build);
        } else {
            return build.toString();
        }
    }

    /**
     * Left-pads the decimal text of number with zeros to length characters, e.g. (7, 3) gives
     * "007"; text that is already that long or longer comes back unchanged, so length only sets a
     * minimum.
     */
    public final String padNumber(int number, int length) {
        String text = String.valueOf(number);
        int gap = length - text.length();
        if (gap <= 0) {
            return text;
        }
        char[] buffer = new char[length];
        for (int i = 0; i < length; i++) {
            buffer[i] = '0';
        }
        text.getChars(0, text.length(), buffer, length - text.length());
        return new String(buffer);
    }

}
