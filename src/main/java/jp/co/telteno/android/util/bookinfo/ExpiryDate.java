/*
 * Describes when content expires, either as an absolute UTC instant in mDate or as a count of
 * mTimeUnit units in mRelativeTime, chosen by mSpecify; BookInfo fills these package-private
 * fields. Static helpers convert between Date and second-precision ISO 8601 UTC strings, map unit
 * and mode names to enum values with defaults, and scale relative counts to seconds.
 */
package jp.co.telteno.android.util.bookinfo;

import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpiryDate {

    public static final Specify DEFAULT_SPECIFY = Specify.ABSOLUTE;
    public static final TimeUnit DEFAULT_TIMEUNIT = TimeUnit.MIN;
    private static final String ISO8601_GMT_SEC_FORMAT = "%04d-%02d-%02dT%02d:%02d:%02dZ";
    private static final int GROUP_YEAR = 1, GROUP_MONTH = 2, GROUP_DAY = 3, GROUP_HOUR = 4, GROUP_MINUTE = 5, GROUP_SECOND = 6;
    private static final Pattern PATTERN_ISO8601_GMT_SEC =
        Pattern.compile("([0-9]{4})-([0-9]{2})-([0-9]{2})T([0-9]{2}):([0-9]{2}):([0-9]{2})Z");

    public enum Specify {
        ABSOLUTE, RELATIVE
    }

    public enum TimeUnit {
        /**
         * Each constant holds its length in seconds, which convertRelativeTimeToSecondTime
         * multiplies by.
         */
        SEC(1), MIN(60), HOUR(3600), DAY(86400);

        private int multiplyValue = 1;

        private TimeUnit(int multiplyValueToSecond) {
            multiplyValue = multiplyValueToSecond;
        }

        public int getMultiplyValueToSecond() {
            return multiplyValue;
        }
    }

    Specify mSpecify = Specify.ABSOLUTE;

    TimeUnit mTimeUnit = TimeUnit.MIN;

    Date mDate = null;

    /**
     * Stays -1 for an absolute expiry. BookInfo builds relative expiries only with counts above
     * zero.
     */
    int mRelativeTime = -1;

    public Specify getSpecify() {
        return mSpecify;
    }

    public TimeUnit getTimeUnit() {
        return mTimeUnit;
    }

    public Date getDate() {
        return mDate;
    }

    public int getRelativeTime() {
        return mRelativeTime;
    }

    /**
     * Returns null for null input or when no text of the form YYYY-MM-DDTHH:MM:SSZ is found;
     * find() accepts a match anywhere in the string. The pattern checks only digit counts. For
     * example, "2020-03-05T10:20:30Z" sets month index 2 in UTC.
     */
    public static Date convertAbsoluteTimeToDate(String absoluteTimeString) {
        Date ret = null;

        if (absoluteTimeString != null) {
            Matcher m = PATTERN_ISO8601_GMT_SEC.matcher(absoluteTimeString);

            if (m.find()) {
                int year, month, day;
                int hour, minute, second;

                year = Integer.parseInt(m.group(GROUP_YEAR), 10);
                month = Integer.parseInt(m.group(GROUP_MONTH), 10) - 1; // Calendar.MONTH offset number is begin 0.
                day = Integer.parseInt(m.group(GROUP_DAY), 10);

                hour = Integer.parseInt(m.group(GROUP_HOUR), 10);
                minute = Integer.parseInt(m.group(GROUP_MINUTE), 10);
                second = Integer.parseInt(m.group(GROUP_SECOND), 10);

                Calendar utc = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                utc.set(year, month, day, hour, minute, second);

                ret = utc.getTime();
            }
        }

        return ret;
    }

    /**
     * Example: 90 with MIN gives 90 × 60 = 5400 seconds. A null unit gives 0, and products beyond
     * the int range wrap, as 30000 DAY (2,592,000,000) does.
     */
    public static int convertRelativeTimeToSecondTime(TimeUnit timeUnit, int relativeTime) {
        int secondTime = 0;

        if (timeUnit != null) {
            secondTime = relativeTime * timeUnit.getMultiplyValueToSecond();
        }

        return secondTime;
    }

    /**
     * Names are compared case-insensitively, so "hour" gives HOUR; null or unknown text gives MIN.
     */
    public static TimeUnit convertStringToTimeUnit(String timeUnit) {
        TimeUnit ret = DEFAULT_TIMEUNIT;

        for (TimeUnit t : TimeUnit.values()) {
            if (t.name().equalsIgnoreCase(timeUnit)) {
                ret = t;
                break;
            }
        }

        return ret;
    }

    /**
     * Null or unknown text gives ABSOLUTE.
     */
    public static Specify convertStringToSpecify(String specify) {
        Specify ret = DEFAULT_SPECIFY;

        for (Specify s : Specify.values()) {
            if (s.name().equalsIgnoreCase(specify)) {
                ret = s;
                break;
            }
        }

        return ret;
    }

    /**
     * Uses the current time for a null date and converts the month back to 1-based. The epoch
     * gives "1970-01-01T00:00:00Z", the same form convertAbsoluteTimeToDate reads.
     */
    public static String convertDateToIso8601GmtSecString(Date date) {
        Date date1;

        if (date == null) {
            date1 = new Date(); // 現在時刻.
        } else {
            date1 = date;
        }

        Calendar cal = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
        cal.setTime(date1);

        return String.format(ISO8601_GMT_SEC_FORMAT, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH) + 1, cal.get(Calendar.DATE), cal.get(Calendar.HOUR_OF_DAY),
            cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND));
    }

    ExpiryDate() {
    }

}
