/*
 * Formats dates, birthdays and counts for display. It maps a month and day to a star-sign name in
 * Chinese and splits a "yyyy-MM-dd" birthday into its parts. It turns a timestamp into a "time
 * ago" label with Chinese suffixes, checks mobile numbers and shortens large counts. The
 * relative-time labels come from private to* helpers, which chain whole-number divisions, so every
 * unit is truncated, not rounded.
 */
package com.zallemex.news.jiecaonews.util;

import android.text.TextUtils;

import java.text.DecimalFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class DateAndTextUtils {
    private static final long MINUTE_MILLIS = 60 * 1000;
    private static final long HOUR_MILLIS = 60 * MINUTE_MILLIS;
    private static final long DAY_MILLIS = 24 * HOUR_MILLIS;
    private static final long WEEK_MILLIS = 7 * DAY_MILLIS;

    private static final String SECONDS_AGO_SUFFIX = "秒前";
    private static final String MINUTES_AGO_SUFFIX = "分钟前";
    private static final String HOURS_AGO_SUFFIX = "小时前";
    private static final String DAYS_AGO_SUFFIX = "天前";
    private static final String MONTHS_AGO_SUFFIX = "月前";
    private static final String YEARS_AGO_SUFFIX = "年前";

    public static String getZodiacSign(int month, int day) {
        String zodiacAry[] = {"摩羯座", "水瓶座", "双鱼座",
                "白羊座", "金牛座", "双子座", "巨蟹座", "狮子座", "处女座", "天秤座",
                "天蝎座", "射手座", "摩羯座"};

        // 每月后半部分星座的起始日
        int latterDayAry[] = {20, 19, 21, 21, 21, 22, 23, 23, 23, 23, 22,
                22};
        // The month is 1-based, and a day on or after the start day in latterDayAry moves to the
        // next sign. For example, month 1, day 20 gives index 2, which selects zodiacAry[1]. Month
        // 12, day 22 gives index 13, which is why zodiacAry repeats its first name at position 12.
        // A month outside 1 to 12 throws ArrayIndexOutOfBoundsException.
        int index = month; // 取出星座名的名称起始位置
        // 如果天大于等于后半部分的起始位置，那么加一
        if (day >= latterDayAry[month - 1]) {
            index += 1;
        }
        return zodiacAry[index - 1];
    }

    public static int getYear(String strBirthday) {
        if (!TextUtils.isEmpty(strBirthday)) {
            // Null or empty input returns 0. Otherwise the string must be "yyyy-MM-dd": too few
            // dashes throws ArrayIndexOutOfBoundsException, and a non-numeric part throws
            // NumberFormatException. getMonth and getDay follow the same rules.
            String[] splits = strBirthday.split("-");
            return Integer.valueOf(splits[0]);
        }
        return 0;
    }

    public static int getMonth(String strBirthday) {
        if (!TextUtils.isEmpty(strBirthday)) {
            String[] splits = strBirthday.split("-");
            return Integer.valueOf(splits[1]);
        }
        return 0;
    }

    public static int getDay(String strBirthday) {
        if (!TextUtils.isEmpty(strBirthday)) {
            String[] splits = strBirthday.split("-");
            return Integer.valueOf(splits[2]);
        }
        return 0;
    }

    public static int getAgeFromYear(int year) {
        Calendar cal = Calendar.getInstance();
        int yearNow = cal.get(Calendar.YEAR);
        // Only the calendar years are subtracted, so someone whose birthday is later in the year
        // counts as a year older until that date. A year of 0 from an empty birthday yields the
        // current year itself as the age.
        return yearNow - year;
    }

    public static int getAge(String strBirthday) {
        int year = getYear(strBirthday);
        return getAgeFromYear(year);
    }

    public static String getRelativeTimeFromString(String dateTime) throws ParseException {
        // Parses in the device's default time zone. A string that does not match the pattern
        // throws ParseException back to the caller.
        Date date = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(dateTime);
        return getRelativeTime(date);
    }

    public static String getRelativeTime(Date dateTime) {
        Date now = new Date();
        long diff = now.getTime() - dateTime.getTime();
        long outputNumber;
        String outputSuffix;
        // A 50-minute difference skips the minutes branch because of its 45-minute limit; toHours
        // then gives 0, and the clamp below turns that into 1 with the hours suffix. A 30-hour
        // difference returns the fixed "yesterday" label, and 200 days gives 200 / 30 = 6 with the
        // months suffix.
        if (diff < MINUTE_MILLIS) {
            outputNumber = toSeconds(diff);
            outputSuffix = SECONDS_AGO_SUFFIX;
        } else if (diff < 45 * MINUTE_MILLIS) {
            outputNumber = toMinutes(diff);
            outputSuffix = MINUTES_AGO_SUFFIX;
        } else if (diff < DAY_MILLIS) {
            outputNumber = toHours(diff);
            outputSuffix = HOURS_AGO_SUFFIX;
        } else if (diff < 48 * HOUR_MILLIS) {
            return "昨天";
        } else if (diff < 30 * DAY_MILLIS) {
            outputNumber = toDays(diff);
            outputSuffix = DAYS_AGO_SUFFIX;
        } else if (diff < 336 * DAY_MILLIS) {
            outputNumber = toMonths(diff);
            outputSuffix = MONTHS_AGO_SUFFIX;
        } else {
            outputNumber = toYears(diff);
            outputSuffix = YEARS_AGO_SUFFIX;
        }
        // A future dateTime makes diff negative and lands in the seconds branch with a negative
        // number. This clamp reports 1 instead, as it does for a 340-day difference, where toYears
        // gives 0.
        if (outputNumber <= 0) {
            outputNumber = 1;
        }
        return outputNumber + outputSuffix;
    }

    /* Phone Number */

    public static boolean isValidPhoneNumber(String mobileNumber) {

        // The pattern must match the whole string: 11 digits, a leading 1, then 3, 5, 7 or 8. The
        // trim is used only for the emptiness check, so leading or trailing spaces still fail the
        // match.
        String telRegex = "[1][3578]\\d{9}";
        if (mobileNumber == null) {
            return false;
        } else if (TextUtils.isEmpty(mobileNumber.trim())) {
            return false;
        } else {
            return mobileNumber.matches(telRegex);
        }
    }

    /* Count */
    public static String formatCount(int count) {
        DecimalFormat decimalFormat = new DecimalFormat("##0.0");

        // The "##0.0" pattern always keeps one decimal place, so 1500 gives 1.5k and 12345 gives
        // 1.2w. A value just under a limit can round up, as 9999 becomes 10.0k.
        if (count < 1e3) {
            return String.valueOf(count);
        } else if (count < 1e4) {
            return decimalFormat.format((float) count / 1e3f) + "k";
        } else if (count < 1e6) {
            return decimalFormat.format((float) count / 1e4f) + "w";
        } else if (count < 1e9) {
            return decimalFormat.format((float) count / 1e6f) + "m";
        } else {
            return decimalFormat.format((float) count / 1e8f) + "+m";
        }
    }

    /* Helper methods */

    private static long toSeconds(long millis) {
        return millis / 1000L;
    }

    private static long toMinutes(long millis) {
        return toSeconds(millis) / 60L;
    }

    private static long toHours(long millis) {
        return toMinutes(millis) / 60L;
    }

    private static long toDays(long millis) {
        return toHours(millis) / 24L;
    }

    /**
     * Months are fixed 30-day blocks and years are 365-day blocks, each computed from the already
     * truncated day count.
     */
    private static long toMonths(long millis) {
        return toDays(millis) / 30L;
    }

    private static long toYears(long millis) {
        return toDays(millis) / 365L;
    }
}
