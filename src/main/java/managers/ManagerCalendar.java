/*
 * Static date helpers that convert between strings, Calendars and millisecond timestamps, using
 * the device's default time zone and locale. Parsing tries several patterns in turn. Formatting
 * builds zero-padded dd.MM.yyyy and HH:mm:ss by hand. Relative text (today, yesterday, weekday or
 * date) comes from counting days between local midnights. Month and weekday names come from
 * resource arrays via ManagerApplication.getInstance(), so those methods need the application to
 * exist.
 */
package managers;

import android.text.TextUtils;

import com.mifors.akano.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ManagerCalendar extends Object {

    public ManagerCalendar() {
        super();
    }

    /**
     * Returns null for null, empty or literal "null" text. Each pattern is tried only when the one
     * before throws, so "05.03.2021" fails the first pattern and matches "dd.MM.yyyy". If no
     * pattern matches, c keeps the current moment from getInstance.
     */
    static public Calendar convertStringtoCalendar(final String string) {
        Calendar c = Calendar.getInstance();
        if (TextUtils.isEmpty(string) || string.equals("null")) {
            return null;
        }
        try {
            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm");
            Date date = sdf.parse(string);
            c.setTimeInMillis(date.getTime());
        } catch (ParseException e1) {

            // second attempt ...
            try {
                SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                Date date = sdf.parse(string);
                c.setTimeInMillis(date.getTime());
            } catch (ParseException e) {
                // third attempt ...
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy HH:mm:ss.SSS");
                    Date date = sdf.parse(string);
                    c.setTimeInMillis(date.getTime());
                } catch (ParseException ex) {
                    // fourth attempt ...
                    try {
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
                        Date date = sdf.parse(string);
                        c.setTimeInMillis(date.getTime());
                    } catch (ParseException exep) {
                        try {
                            SimpleDateFormat sdf = new SimpleDateFormat("dd.MM.yyyy");
                            Date date = sdf.parse(string);
                            c.setTimeInMillis(date.getTime());
                        } catch (ParseException exep2) {
                        }
                    }
                }
            }
        }
        return c;
    }

    static public String convertCalendartoString(final Calendar calendar, boolean isAppendTime) {
        String strDate = "";
        // Calendar.MONTH is zero-based, so +1 gives 1..12.
        int month = calendar.get(Calendar.MONTH) + 1;
        int day = calendar.get(Calendar.DATE);
        int year = calendar.get(Calendar.YEAR);

        // For 5 March 2021 this yields "05.03.2021", or "05.03.2021 14:07:09" with the time
        // appended.
        if (day <= 9) {
            strDate += "0" + day + ".";
        } else {
            strDate += day + ".";
        }
        if (month <= 9) {
            strDate += "0" + month + ".";
        } else {
            strDate += month + ".";
        }

        if (isAppendTime) {
            strDate += year + " " + getTime(calendar, true);
        } else {
            strDate += String.valueOf(year);
        }
        return strDate;
    }

    static public String getCurrentDateString() {
        Calendar currentDate = Calendar.getInstance();
        return convertCalendartoString(currentDate, true);
    }

    static public String convertTimeStampToText(final long timeStamp) {
        String msg = "";

        // A zero timestamp is treated as no value and gives an empty string.
        if (timeStamp == 0) {
            return msg;
        }
        Calendar checkDate = Calendar.getInstance();
        checkDate.setTimeInMillis(timeStamp);
        // Same as the three-argument form with a lowercase first letter and a numeric date.
        msg = convertDateToText(checkDate, false, true);

        return msg;
    }

    static public String convertTimeStampToStringDate(final long timeStamp) {
        String msg = "";

        if (timeStamp == 0) {
            return msg;
        }
        Calendar checkDate = Calendar.getInstance();
        checkDate.setTimeInMillis(timeStamp);
        msg = convertCalendartoString(checkDate, true);
        return msg;
    }

    /**
     * Если та же дата или ровно вчера, то отображаем соответствующе
     * Если промежуток в пределах недели, то пишем день недели
     * Иначе пишем дату
     * @param timeStamp
     */
    static public String convertTimeStampToText(final long timeStamp, boolean isUpperCaseFirstLetter, boolean isConvertFormatDate) {
        String msg = "";
        if (timeStamp == 0) {
            return msg;
        }
        Calendar checkDate = Calendar.getInstance();
        checkDate.setTimeInMillis(timeStamp);
        msg = convertDateToText(checkDate, isUpperCaseFirstLetter, isConvertFormatDate);
        return msg;
    }

    /**
     * Если та же дата или ровно вчера, то отображаем соответствующе
     * Если промежуток в пределах недели, то пишем день недели
     * Иначе пишем дату
     * @param date
     */
    static public String convertDateToText(Calendar date, boolean isUpperCaseFirstLetter, boolean isConvertFormatDate) {
        String result = "";
        if (date == null) {
            return result;
        }
        // The month array is indexed 0..11 by Calendar.MONTH, and the weekday array by DAY_OF_WEEK
        // minus 1, so Sunday (1) maps to index 0.
        String[] months = ManagerApplication.getInstance().getResources().getStringArray(R.array.months);
        String daysOfWeek[] = ManagerApplication.getInstance().getResources().getStringArray(R.array.day_of_week);
        long betweenDays;

        Calendar currentDate = Calendar.getInstance();
        betweenDays = getBetweenDays(currentDate, date);

        int dayOfWeekCurrent = currentDate.get(Calendar.DAY_OF_WEEK);
        int dayOfWeekCheck = date.get(Calendar.DAY_OF_WEEK);

        // Negative differences, meaning future dates, fail all three day checks and fall to the
        // plain date branch, like gaps of seven days or more.
        if (betweenDays == 0) {
            result = isUpperCaseFirstLetter ? "C\u0435\u0433\u043e\u0434\u043d\u044f": "сегодня";
        } else if (betweenDays == 1) {
            result = isUpperCaseFirstLetter ? "Вчера" : "вчера";
        } else if (betweenDays > 1 && betweenDays < 7) {
            // A weekday number above today's means the date lies in an earlier week. For example,
            // on Tuesday (3), a Thursday (5) five days back shows as a date, not as a weekday
            // name.
            if (dayOfWeekCheck > dayOfWeekCurrent) {
                result = isConvertFormatDate ? convertCalendartoString(date, false) : date.get(Calendar.DAY_OF_MONTH) + " " + months[date.get(Calendar.MONTH)];
            } else {
                result = daysOfWeek[dayOfWeekCheck -1];
            }
        } else {
            result = isConvertFormatDate ? convertCalendartoString(date, false) : date.get(Calendar.DAY_OF_MONTH) + " " + months[date.get(Calendar.MONTH)];
        }
        return result;
    }

    static public long getBetweenDays(Calendar currentDate, Calendar dateTwo) {
        // Both times are cut to local midnight first, so 23:50 yesterday and 00:10 today count as
        // 1 day.
        long millis1 = toCalendar(currentDate.getTimeInMillis()).getTimeInMillis();
        long millis2 = toCalendar(dateTwo.getTimeInMillis()).getTimeInMillis();

        long diff = millis1 - millis2;
        return (int) (diff / (24 * 60 * 60 * 1000));
    }

    private static Calendar toCalendar(long timestamp) {
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(timestamp);
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        return cal;
    }

    static public long getBetweenDays(long timestamp1, long timestamp2) {
        Calendar one = Calendar.getInstance();
        one.setTimeInMillis(timestamp1);
        Calendar two = Calendar.getInstance();
        two.setTimeInMillis(timestamp2);
        // No truncation to midnight here: 30 hours apart gives 1 day, and division rounds toward
        // zero for negative gaps.
        long diff = one.getTimeInMillis() - two.getTimeInMillis(); //result in millis
        return diff / (24 * 60 * 60 * 1000);
    }

    /**
     * 24-hour clock with padding: 9:05:03 gives "09:05:03", or "09:05" without seconds.
     */
    static public String getTime(Calendar c, boolean isSetSecond) {
        String strTime = "";

        int minute = c.get(Calendar.MINUTE);
        int hours = c.get(Calendar.HOUR_OF_DAY);
        int sec = c.get(Calendar.SECOND);
        if (hours < 10) {
            strTime += "0" + hours;
        } else {
            strTime += hours;
        }
        if (minute < 10) {
            strTime += ":0" + minute;
        } else {
            strTime += ":" + minute;
        }
        if (isSetSecond) {
            if (sec < 10) {
                strTime += ":0" + sec;
            } else {
                strTime += ":" + sec;
            }
        }
        return strTime;
    }

    static public String getDateCreated(Calendar c) {
        String date = "";
        if (c == null) {
            // Returns the literal "null", the same text convertStringtoCalendar treats as empty.
            return "null";
        }
        String[] months = ManagerApplication.getInstance().getResources().getStringArray(R.array.months);
        // The day is not padded, so 5 March at 14:07 gives "5", the month name, "в" and "14:07".
        date += c.get(Calendar.DATE) + " " + months[c.get(Calendar.MONTH)] + " в " + getTime(c, false);
        return date;
    }

    /**
     * Gives "dd.MM" with padding, so 5 March gives "05.03".
     */
    public static String convertDateToDDMM(Calendar date) {

        int day = date.get(Calendar.DATE);
        int month = date.get(Calendar.MONTH) +1;
        StringBuilder result = new StringBuilder();

        if (day < 10) {
            result.append("0"+day+".");
        } else {
            result.append(day+".");
        }
        if (month < 10) {
            result.append("0"+month);
        } else {
            result.append(month);
        }

        return result.toString();
    }

    public static long getCurrentTimeMillisecond() {
        return Calendar.getInstance().getTimeInMillis();
    }

    public static String convertSecondToMMSS(int seconds) {
        // Minutes are not capped at 59: 125 gives "02:05" and 3600 gives "60:00".
        if (seconds == 0) {
            return "00:00";
        }
        StringBuilder sb = new StringBuilder();
        int minutes = seconds / 60;
        int sec = seconds % 60;

        if (minutes < 10) sb.append("0");
        sb.append(minutes).append(":");
        if (sec < 10) sb.append("0");
        sb.append(sec);
        return sb.toString();
    }
}
