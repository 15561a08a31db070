/*
 * Helpers used by scheduling and UI code. The central path is isWorking: a date counts as a
 * working half-day when the user's alternating even/odd-week profile includes it and it is neither
 * a day off nor a bank holiday. Those checks compare Dates truncated to midnight by DateHelper, so
 * the date passed in should be a midnight date for matches to occur. The rest hides the keyboard,
 * maps weekday names to views and to Calendar-style numbers, and detects empty object ids.
 */
package com.dorsavel.carspotclient.mycarspot.helpers;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.constants.TechnicalConstants;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.joda.time.DateTime;

public class Utils {
    /**
     * Hide softkeyboard if necessary
     * @param activity
     */
    public static void hideSoftKeyboard(Activity activity) {
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

        // If no view has focus there is no window token, so the call is skipped.
        if (inputMethodManager.isActive() && activity.getCurrentFocus() != null) {
            inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public static boolean isInThePast(DateTime now, DateTime date, boolean isMorning, boolean isAfternoon){
        int yearDate = date.getYear();
        int monthDate = date.getMonthOfYear();
        int dayDate = date.getDayOfMonth();
        int yearNow = now.getYear();
        int monthNow = now.getMonthOfYear();
        int dayNow = now.getDayOfMonth();
        int hourNow = now.getHourOfDay();

        // Earlier days always count as past. The current day counts only when both isMorning and
        // isAfternoon are true and the hour is above 12. For example, at 12:xx it returns false,
        // and from 13:00 it returns true.
        if (yearDate < yearNow || (yearDate == yearNow && monthDate < monthNow)
                || (yearDate == yearNow && monthDate == monthNow && dayDate < dayNow)
                || (yearDate == yearNow && monthDate == monthNow && dayDate == dayNow && isMorning && isAfternoon && hourNow > 12)){
            return true;
        }
        else {
            return false;
        }
    }

    public static boolean isWorking (SharvyModel.ConsolidatedData consolidation, DateTime date, boolean isMorning){

        // The converted Date keeps the wall-clock time, so it equals a truncated holiday or day
        // off only when date is at midnight.
        Date dateDate = DateHelper.DateTimeConverter(date);

        boolean isWorkingDay = isWorkingProfile(date, isMorning, consolidation.myWorkingDaysProfile);
        // bankHolidays is used without a null check, so it must be non-null, while myDaysOff may
        // be null.
        boolean isBankHoliday = consolidation.bankHolidays.stream().anyMatch(d -> DateHelper.GetNewDateWithoutTime(d).equals(dateDate));
        boolean isDayOff = isOff(consolidation, dateDate, isMorning);

        return isWorkingDay && !isDayOff && !isBankHoliday;
    }

    public static boolean isWorkingProfile(DateTime date, boolean isMorning, SharvyModel.workingDaysProfile workingDaysProfile) {
        // A null profile makes every half-day a working one.
        if (workingDaysProfile == null) return true;
        // Week parity comes from the ISO week of the weekyear, so week 1 is odd. Each array lists
        // day numbers from 0 (Sunday) to 6 (Saturday).
        int weekNumber = date.getWeekOfWeekyear();

        // from 0 (sunday) to 6 (saturday)
        int dayOfWeek = date.getDayOfWeek()%7 ;

        if (weekNumber%2 == 0){
            // even week number, check in even week tables
            if (isMorning){
                return Arrays.stream(workingDaysProfile.WorkingMorningsEvenWeeks).filter(a -> a == dayOfWeek).findAny().isPresent();
            }
            else{
                return Arrays.stream(workingDaysProfile.WorkingAfternoonsEvenWeeks).filter(a -> a == dayOfWeek).findAny().isPresent();
            }
        }
        else{
            // odd week number, check in odd ones
            if (isMorning){
                return Arrays.stream(workingDaysProfile.WorkingMorningsOddWeeks).filter(a -> a == dayOfWeek).findAny().isPresent();
            }
            else{
                return Arrays.stream(workingDaysProfile.WorkingAfternoonsOddWeeks).filter(a -> a == dayOfWeek).findAny().isPresent();
            }
        }
    }

    public static boolean isOff(SharvyModel.ConsolidatedData consolidation, Date specificDate, boolean isMorning){
        // A day off matches only on the same half of the day and the same midnight-truncated date.
        if (consolidation.myDaysOff == null) return false;
        return consolidation.myDaysOff.stream()
                .anyMatch(d -> d.Morning == isMorning &&
                        DateHelper.GetNewDateWithoutTime(d.Date).equals(specificDate));
    }

    /**
     * Create the map Day - View
     * @param v
     * @return
     */
    public static HashMap<String, View> getDateMapping(View v){
        // Keys are English day names matching getWeekDays and getDaysIntAndString. findViewById
        // gives null for any id missing from v.
        HashMap<String, View> dateMapping = new HashMap<>();
        dateMapping.put("Monday", v.findViewById(R.id.MondayWeek));
        dateMapping.put("Tuesday", v.findViewById(R.id.TuesdayWeek));
        dateMapping.put("Wednesday", v.findViewById(R.id.WednesdayWeek));
        dateMapping.put("Thursday", v.findViewById(R.id.ThursdayWeek));
        dateMapping.put("Friday", v.findViewById(R.id.FridayWeek));
        dateMapping.put("Saturday", v.findViewById(R.id.SaturdayWeek));
        dateMapping.put("Sunday", v.findViewById(R.id.SundayWeek));

        return dateMapping;
    }

    public static List<String> getWeekDays(){
        // Index 0 is an empty placeholder, so Sunday sits at 1 and Saturday at 7, matching
        // Calendar.DAY_OF_WEEK. Each call returns a new mutable list.
        return new ArrayList<String>(Arrays.asList("",
                "Sunday", "Monday", "Tuesday", "Wednesday",
                "Thursday", "Friday", "Saturday"));
    }

    public static HashMap<Integer, String> getDaysIntAndString(){
        HashMap<Integer, String> daysString = new HashMap<Integer, String>();
        // Uses the same numbering as getWeekDays, so 1 maps to Sunday and 2 to Monday.
        daysString.put(2, "Monday");
        daysString.put(3, "Tuesday");
        daysString.put(4, "Wednesday");
        daysString.put(5, "Thursday");
        daysString.put(6, "Friday");
        daysString.put(7, "Saturday");
        daysString.put(1, "Sunday");

        return daysString;
    }

    public static boolean isObjectIdNullOrEmpty(String id) {
        // The null check comes first, so isEmpty and equals never run on null.
        return (id == null || id.isEmpty() || id.equals(TechnicalConstants.ObjectIdEmpty)) ;
    }
}
