/*
 * Decides the color of a calendar day button and of its morning and afternoon halves for a parking
 * booking screen, relative to the customer's current date and time. A half is grey when its day is
 * before the customer's day, a bank holiday, outside the working profile, taken off, or a morning
 * already too late. Otherwise subclass queries on local modifications, server reservations, errors
 * and pending requests pick its color. The whole-day center and border colors first apply
 * day-level grey tests, then merge the two half colors by a fixed priority. Subclasses supply the
 * six per-half queries, and every other input is fixed at construction.
 */
package com.dorsavel.carspotclient.mycarspot;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import org.joda.time.DateTime;

import com.dorsavel.carspotclient.mycarspot.SharvyModel.INTERFACE_COLOR;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.parkingDayOff;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.workingDaysProfile;

import static com.dorsavel.carspotclient.mycarspot.SharvyModel.INTERFACE_COLOR.*;

public abstract class ButtonColorManager {


    /**
     * Reference moment for what counts as past (isPassed) and too late (isTooLate); only its year,
     * month, day and hour are read.
     */
    protected final DateTime customerDateTime;
    /**
     * Each entry is matched against a day by formatting it with dateFormatISO; the list is
     * streamed without a null check, so it must be a list, possibly empty.
     */
    protected final List<Date> bankHolidays;
    /**
     * May be null, meaning no days off; each entry covers one half day, selected by its Morning
     * flag.
     */
    protected final List<parkingDayOff> myDaysOff;
    /**
     * May be null, in which case isWorking treats every half day as worked.
     */
    protected final workingDaysProfile myWorkingDaysProfile;
    /**
     * Read only by isTooLate; when false, mornings are never too late.
     */
    protected final Boolean useHalfDays;


    /**
     * Renders any Date as its calendar day at midnight in a fixed text form ending in Z; the
     * constructor sets UTC, so the day printed is the UTC day rather than the device's.
     */
    final SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");
    public ButtonColorManager(List<Date>_bankHolidays, DateTime _customerDateTime, workingDaysProfile _myWorkingDaysProfile, List<parkingDayOff> _myDaysOff,Boolean _useHalfDays) {
        bankHolidays = _bankHolidays;

        customerDateTime = _customerDateTime;
        myWorkingDaysProfile = _myWorkingDaysProfile;
        myDaysOff = _myDaysOff;
        useHalfDays = _useHalfDays;
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Compares year, then month, then day of month and ignores time of day, so a date on the
     * customer's own day is not passed; each value is read in its own DateTime's zone.
     */
    public boolean isPassed(DateTime date){

        DateTime _d = new DateTime(date);
        if(
                (_d.getYear() < customerDateTime.getYear()) ||
                        (_d.getYear() == customerDateTime.getYear() && _d.getMonthOfYear() < customerDateTime.getMonthOfYear()) ||
                        (_d.getYear() == customerDateTime.getYear() && _d.getMonthOfYear() == customerDateTime.getMonthOfYear() && _d.getDayOfMonth() < customerDateTime.getDayOfMonth()))
            return true;
        else
            return false;
    }


    public boolean isWorking(DateTime date, boolean morning){

        if(myWorkingDaysProfile == null)
            return true;

        // Even and odd ISO weeks can have different profiles; for example, week 10 reads the
        // even-week arrays and week 11 the odd ones.
        int week = date.getWeekOfWeekyear();
        // Joda numbers Monday 1 to Sunday 7, so modulo 7 maps Sunday to 0 and leaves Monday to
        // Saturday as 1 to 6; the profile arrays are matched against these values.
        int weekDay = date.getDayOfWeek()%7;
        if( week%2  == 0){
            if(morning)
                return Arrays.stream(myWorkingDaysProfile.WorkingMorningsEvenWeeks).filter(e -> e == weekDay).findAny().isPresent();
            else
                return Arrays.stream(myWorkingDaysProfile.WorkingAfternoonsEvenWeeks).filter(e -> e == weekDay).findAny().isPresent();
        }else{
            if(morning)
                return Arrays.stream(myWorkingDaysProfile.WorkingMorningsOddWeeks).filter(e -> e == weekDay).findAny().isPresent();
            else
                return Arrays.stream(myWorkingDaysProfile.WorkingAfternoonsOddWeeks).filter(e -> e == weekDay).findAny().isPresent();
        }

    }

    private boolean userIsOff(DateTime date,boolean morning){

        if(myDaysOff == null)
            return false;

        return myDaysOff
                .stream()
                .anyMatch(
                        _dayOff -> (_dayOff.Morning.booleanValue() == morning && dateFormatISO.format(_dayOff.Date).equals(date.toString()))
                );
    }

    /**
     * The day is grey only when the whole day is excluded or both halves are unavailable; a
     * too-late morning alone does not grey the day, it greys just that half in the per-half
     * colors.
     */
    public INTERFACE_COLOR getButtonCenterColor(DateTime pDate){

        boolean isBankHolidays = bankHolidays
                .stream()
                .anyMatch(
                        _holiday -> dateFormatISO.format(_holiday).equals(pDate.toString())
                );
        //if the day is passed, a bank holiday, not worked or fully off
        if(isPassed(pDate) || isBankHolidays || (!isWorking(pDate,true) && !isWorking(pDate,false)) || (userIsOff(pDate,true) && userIsOff(pDate,false))) {
            return COLOR_GREY;
        }else{

            INTERFACE_COLOR amCenterColor = getButtonCenterColorAmOrPm(pDate,true);
            INTERFACE_COLOR pmCenterColor = getButtonCenterColorAmOrPm(pDate,false);
            INTERFACE_COLOR amBorderColor = getButtonBorderColorAmOrPm(pDate,true);
            INTERFACE_COLOR pmBorderColor = getButtonBorderColorAmOrPm(pDate,false);
            // Border colors are passed as well because the day's center color is chosen by ranking
            // the halves' borders, not their centers.
            return getCenterDominantColor(amCenterColor, pmCenterColor, amBorderColor, pmBorderColor);
        }

    }


    /**
     * Checks run in a fixed precedence: the null and grey cases first, then a local modification,
     * then error, booking and pending, and finally WHITE for a free bookable half.
     */
    public INTERFACE_COLOR getButtonCenterColorAmOrPm(DateTime pDate,boolean morning){

        if (pDate == null)
            return COLOR_GREY;

        boolean isBankHolidays = bankHolidays
                .stream()
                .anyMatch(
                        _holiday -> dateFormatISO.format(_holiday).equals(pDate.toString())
                );
        //if the half day is passed, a bank holiday, not worked, off or too late
        if(isPassed(pDate) || isBankHolidays || !isWorking(pDate,morning) || userIsOff(pDate,morning) ||  isTooLate(pDate,morning)) {
            return COLOR_GREY;
        }else{

            // A local modification overrides all server state for the center: BLUE when it takes a
            // space, WHITE when it gives one up.
            if(hasAReservationModification(pDate,morning)) {
                if(isReservationModificationUsingSpace(pDate,morning)) {
                    return COLOR_BLUE;
                }else {
                    return COLOR_WHITE;
                }
            } else {

                boolean hasReservationAmOrPm = hasServerReservationAmOrPm(pDate,morning);
                boolean pendingRequest = hasPendingRequestAmOrPm(pDate,morning);

                //FAILED OR ERROR
                if(hasErrorAmOrPm(pDate,morning)){
                    return COLOR_RED;
                }

                //BOOKED
                if(hasReservationAmOrPm){
                    boolean isFriendlyCarpool = isThirdPartyCarpoolingAmOrPm(pDate,morning);

                    // A booking shows PURPLE when it is third-party carpooling, otherwise GREEN.
                    if(isFriendlyCarpool)
                        return COLOR_PURPLE;
                    else
                        return COLOR_GREEN;
                }

                //PENDING

                if(pendingRequest){
                    return COLOR_YELLOW;
                }

                //FREE
                return COLOR_WHITE;
            }
        }
    }

    /**
     * Uses the same day-level grey test as getButtonCenterColor, then merges the two half border
     * colors.
     */
    public INTERFACE_COLOR getButtonBorderColor(DateTime pDate){

        boolean isBankHolidays = bankHolidays
                .stream()
                .anyMatch(
                        _holiday -> dateFormatISO.format(_holiday).equals(pDate.toString())
                );
        //if the day is passed, a bank holiday, not worked or fully off
        if(isPassed(pDate) || isBankHolidays || (!isWorking(pDate,true) && !isWorking(pDate,false)) || (userIsOff(pDate,true) && userIsOff(pDate,false))) {
            return COLOR_GREY;
        }else{

            INTERFACE_COLOR amBorderColor = getButtonBorderColorAmOrPm(pDate,true);
            INTERFACE_COLOR pmBorderColor = getButtonBorderColorAmOrPm(pDate,false);
            return getBorderDominantColor(amBorderColor, pmBorderColor);
        }

    }


    /**
     * Mirrors getButtonCenterColorAmOrPm with two differences: a modification matters only when it
     * takes a space, and a free half gets GREY instead of WHITE, so the border shows only actual
     * activity.
     */
    public INTERFACE_COLOR getButtonBorderColorAmOrPm(DateTime pDate,boolean morning){

        if (pDate == null)
            return COLOR_GREY;

        boolean isBankHolidays = bankHolidays
                .stream()
                .anyMatch(
                        _holiday -> dateFormatISO.format(_holiday).equals(pDate.toString())
                );
        //if the half day is passed, a bank holiday, not worked, off or too late
        if(isPassed(pDate) || isBankHolidays || !isWorking(pDate,morning) || userIsOff(pDate,morning) || isTooLate(pDate,morning)) {
            return COLOR_GREY;
        }else{

            // Unlike the center, only a modification that takes a space changes the border; one
            // that gives a space up falls through to the server state below.
            if(hasAReservationModification(pDate,morning) && isReservationModificationUsingSpace(pDate,morning)) {
                return COLOR_BLUE;
            }

            boolean hasReservationAmOrPm = hasServerReservationAmOrPm(pDate,morning);
            boolean pendingRequest = hasPendingRequestAmOrPm(pDate,morning);

            //FAILED OR ERROR
            if(hasErrorAmOrPm(pDate,morning)){
                return COLOR_RED;
            }

            //BOOKED
            if(hasReservationAmOrPm){
                boolean isFriendlyCarpool = isThirdPartyCarpoolingAmOrPm(pDate,morning);

                if(isFriendlyCarpool)
                    return COLOR_PURPLE;
                else
                    return COLOR_GREEN;
            }

            //PENDING

            if(pendingRequest){
                return COLOR_YELLOW;
            }

            //FREE
            return COLOR_GREY;
        }
    }


    // A morning of the current day is too late once the customer's hour is past 12
    private boolean isTooLate(DateTime _reservationDate,boolean morning) {
        // For example, at a customer time of 12:59 the hour is 12 and the morning is still
        // bookable, while from 13:00 on it is too late; afternoons and other days never are.
        if(useHalfDays && morning && _reservationDate.getYear() == customerDateTime.getYear() && _reservationDate.getMonthOfYear() == customerDateTime.getMonthOfYear() && _reservationDate.getDayOfMonth() == customerDateTime.getDayOfMonth())
            if(customerDateTime.getHourOfDay()>12)

                return true;
            else
                return false;

        else return false;


    }
    /**
     * Returns the highest-ranked color present in either half, ranking RED, GREEN, PURPLE, YELLOW,
     * BLUE; for example, YELLOW and GREEN give GREEN. WHITE is never returned, and a pair with no
     * ranked color gives GREY.
     */
    public INTERFACE_COLOR getBorderDominantColor(INTERFACE_COLOR amColor, INTERFACE_COLOR pmColor)
    {

        //By order of importance

        if(amColor == COLOR_RED || pmColor == COLOR_RED)
            return COLOR_RED;

        if(amColor == COLOR_GREEN || pmColor == COLOR_GREEN)
            return COLOR_GREEN;


        if(amColor == COLOR_PURPLE || pmColor == COLOR_PURPLE)
            return COLOR_PURPLE;

        if(amColor == COLOR_YELLOW || pmColor == COLOR_YELLOW)
            return COLOR_YELLOW;


        if(amColor == COLOR_BLUE || pmColor == COLOR_BLUE)
            return COLOR_BLUE;

        //Default is Grey
        return COLOR_GREY;
    }

    /**
     * Picks the highest-ranked border color in either half, using the same ranking as
     * getBorderDominantColor, and keeps it only if either center has that same color, otherwise
     * WHITE. For example, a morning with BLUE border and center, plus an afternoon with a GREEN
     * border and WHITE center (a modification giving up a booked space), gives WHITE: GREEN
     * outranks BLUE, but neither center is GREEN.
     */
    public INTERFACE_COLOR getCenterDominantColor(INTERFACE_COLOR amCenterColor, INTERFACE_COLOR pmCenterColor, INTERFACE_COLOR amBorderColor, INTERFACE_COLOR pmBorderColor)
    {

        //By order of importance

        if(amBorderColor == COLOR_RED || pmBorderColor == COLOR_RED){
            if(amCenterColor == COLOR_RED || pmCenterColor == COLOR_RED)
                return COLOR_RED;
            else
                return COLOR_WHITE;
        }

        if(amBorderColor == COLOR_GREEN || pmBorderColor == COLOR_GREEN){
            if(amCenterColor == COLOR_GREEN || pmCenterColor == COLOR_GREEN)
                return COLOR_GREEN;
            else
                return COLOR_WHITE;
        }

        if(amBorderColor == COLOR_PURPLE || pmBorderColor == COLOR_PURPLE){
            if(amCenterColor == COLOR_PURPLE || pmCenterColor == COLOR_PURPLE)
                return COLOR_PURPLE;
            else
                return COLOR_WHITE;
        }

        if(amBorderColor == COLOR_YELLOW || pmBorderColor == COLOR_YELLOW){
            if(amCenterColor == COLOR_YELLOW || pmCenterColor == COLOR_YELLOW)
                return COLOR_YELLOW;
            else
                return COLOR_WHITE;
        }

        if(amBorderColor == COLOR_BLUE || pmBorderColor == COLOR_BLUE){
            if(amCenterColor == COLOR_BLUE || pmCenterColor == COLOR_BLUE)
                return COLOR_BLUE;
            else
                return COLOR_WHITE;
        }

        //Default is White
        return COLOR_WHITE;
    }


    // Abstract methods implemented by subclasses
    public abstract boolean hasAReservationModification(DateTime day, boolean amOrPm);
    /**
     * Consulted only after hasAReservationModification returns true for the same half; amOrPm is
     * true for the morning.
     */
    public abstract boolean isReservationModificationUsingSpace(DateTime day, boolean amOrPm);
    public abstract boolean hasServerReservationAmOrPm(DateTime day, boolean amOrPm);
    public abstract boolean isThirdPartyCarpoolingAmOrPm(DateTime day, boolean amOrPm);
    /**
     * Its result outranks both the booking and the pending results in both per-half color methods.
     */
    public abstract boolean hasErrorAmOrPm(DateTime day, boolean amOrPm);
    public abstract boolean hasPendingRequestAmOrPm(DateTime day, boolean amOrPm);


}
