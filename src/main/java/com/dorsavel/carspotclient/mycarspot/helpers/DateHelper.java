/*
 * Static date helpers built on java.util Date/Calendar, SimpleDateFormat and Joda DateTime. Some
 * methods bridge the two worlds: DateTimeConverter turns a Joda DateTime into a Date, and
 * GetNewDateWithoutTime truncates a Date to midnight so Utils can compare days by Date equality.
 * Others compare Joda dates field by field, and the rest format dates and times for display.
 * Calendar-based methods use the device's default time zone and locale.
 */
package com.dorsavel.carspotclient.mycarspot.helpers;

import android.text.format.DateFormat;
import android.util.Log;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import org.joda.time.DateTime;

public class DateHelper {

    public static final String DEFAULT_DATE_WITHOUT_TIME_PATTERN = "yyyy-MM-dd'T'00:00:00.000'Z'";

    /**
     * Add minutes to the given Date
     * @param minutes
     * @param date
     * @return
     */
    public static Date addMinutesToDate(int minutes, Date date){
        // The constant is long, so minutes*ONE_MINUTE_IN_MILLIS is computed in long and cannot
        // overflow int. A negative minutes value moves the date back.
        final long ONE_MINUTE_IN_MILLIS=60000;//millisecs

        long curTimeInMs=date.getTime();
        return new Date(curTimeInMs+(minutes*ONE_MINUTE_IN_MILLIS));
    }

    public static String FormatDateTime(String format, Date date)
    {
        // Uses the default locale and time zone, so the same Date can format differently on
        // different devices.
        SimpleDateFormat sdf = new SimpleDateFormat(format);
        return sdf.format(date);
    }

    public static Date DateTimeConverter(DateTime dateTime){
        // The 'Z' is a literal, not a zone. The time is written as wall-clock time in dateTime's
        // own zone, then parsed back in the device's default zone. So 10:00 in a UTC DateTime
        // becomes a Date showing 10:00 local time, not the same instant.
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'");
        formatter.setTimeZone(dateTime.getZone().toTimeZone());
        String formatted = formatter.format(dateTime.toDate());
        Date converted = null;
        try {
            converted = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").parse(formatted);
        } catch (ParseException e) {
            // A parse failure is only logged, and null is returned.
            Log.e("ERROR", e.getMessage(), e);
        }
        return converted;
    }

    /**
     * Compare two {@link org.joda.time.DateTime} to know if they are at the same day
     * @param date1
     * @param date2
     * @return true if date1.year == date2.year and date1.month==date2.month and date1.day=date2.day
     */
    public static boolean AreDateEqual(DateTime date1, DateTime date2){
        // Each DateTime's fields are read in its own zone, and the time of day is ignored.
        return date1.getYear() == date2.getYear()
                && date1.getMonthOfYear() == date2.getMonthOfYear()
                && date1.getDayOfMonth() == date2.getDayOfMonth();
    }

    /**
     * Check if date1 > date2
     * @param firstDate
     * @param secondDate
     * @return true if date1 > date2
     */
    public static boolean IsGreaterThan(DateTime firstDate, DateTime secondDate){
        // Compares only year, then month, then day. The same calendar day returns false whatever
        // the times, and an earlier year returns false even with a later month.
        boolean isDateAfterTo = false;
        if (firstDate.getYear() > secondDate.getYear()) {
            isDateAfterTo = true;
        }
        else if (firstDate.getYear() == secondDate.getYear()){
            if (firstDate.getMonthOfYear() > secondDate.getMonthOfYear()) {
                isDateAfterTo = true;
            }
            else if (firstDate.getMonthOfYear() == secondDate.getMonthOfYear()){
                if (firstDate.getDayOfMonth() > secondDate.getDayOfMonth())
                {
                    isDateAfterTo = true;
                }
            }
        }
        return isDateAfterTo;
    }

    /**
     * Get new date from this date adding interval
     * @param date
     * @param intervalType
     * @param intervalValue
     * @return
     */
    public static Date GetNewDateAddingInterval(Date date, int intervalType, int intervalValue){
        // intervalType is a Calendar field constant such as Calendar.DAY_OF_MONTH. Calendar.add
        // rolls larger fields over, so adding one day to the last day of a month moves into the
        // next month, and a negative value subtracts.
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.add(intervalType, intervalValue);
        return cal.getTime();
    }

    /**
     * Get new date from this one - ms, secs & hours
     * @param date
     * @return
     */
    public static Date GetNewDateWithoutTime(Date date){
        Calendar cal = Calendar.getInstance();
        cal.setTime(date);
        cal.set(Calendar.MILLISECOND, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MINUTE, 0);
        // Clearing AM_PM and the 12-hour HOUR together gives midnight in the default zone. The
        // result is what isWorking and isOff compare against with equals.
        cal.set(Calendar.AM_PM, 0);
        cal.set(Calendar.HOUR, 0);
        return cal.getTime();
    }

    public static String transformDateTextToSimpleFormat(String dateText){
        if (dateText == null) return dateText;
        // Expects text that starts like yyyy-MM-dd. Null or anything shorter than 11 characters is
        // returned unchanged. Otherwise characters 0-3 are the year, 5-6 the month and 8-9 the
        // day, giving dd/MM/yyyy.
        if (dateText.length() < 11) return dateText;

        String day = dateText.substring(8,10);
        String month = dateText.substring(5,7);
        String year = dateText.substring(0,4);

        return  day + "/" + month + "/" + year;
    }

    public static String transformDateTimeToSimpleFormat(DateTime date){

        if (date == null)
            return "";

        String day = String.valueOf(date.getDayOfMonth());
        String month = String.valueOf(date.getMonthOfYear());
        String year = String.valueOf(date.getYear());

        // Day and month are padded to two digits, but the year is left unpadded, and null input
        // gives an empty string.
        if (day.length() == 1) day = String.format("0%s", day);
        if (month.length() == 1) month = String.format("0%s", month);

        return  day + "/" + month + "/" + year;
    }

    public static int[] ConvertToHoursMinutes(int totalSeconds)
    {
        int MINUTES_IN_AN_HOUR = 60;
        int SECONDS_IN_A_MINUTE = 60;

        // Integer division drops leftover seconds. For example, 3725 seconds gives 62 minutes,
        // which returns [1, 2]. Negative input yields negative parts through truncation.
        int totalMinutes = totalSeconds / SECONDS_IN_A_MINUTE;
        int minutes = totalMinutes % MINUTES_IN_AN_HOUR;
        int hours = totalMinutes / MINUTES_IN_AN_HOUR;
        // In case we have both hours & minutes returns them both
        int[] timeToReturn = new int[2];
        timeToReturn[0] = hours;
        timeToReturn[1] = minutes;
        return timeToReturn;
    }

    public static String FormatHoursMinutes(final boolean format24Hour, int hours, int minutes)
    {
        String bestTimeDisplay = "HH:mm";
        if (!format24Hour)
        {
            bestTimeDisplay = "h:mm a";
        }
        // The skeleton is localized, so the order and separators follow the device locale, and
        // "h:mm a" adds the AM/PM marker.
        String timeFormat = DateFormat.getBestDateTimePattern(Locale.getDefault(), bestTimeDisplay);
        // Only hour and minute are set. The date and seconds keep the current time's values but do
        // not appear in either pattern.
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, hours);
        cal.set(Calendar.MINUTE, minutes);

        SimpleDateFormat sdf = new SimpleDateFormat(timeFormat, Locale.getDefault());
        return sdf.format(cal.getTime());
    }
}
