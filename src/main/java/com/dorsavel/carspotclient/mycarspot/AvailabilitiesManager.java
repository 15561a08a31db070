/*
 * Works out availability for a chosen day: a colour and free-space counts for parking (per space
 * type), offices and canteens, plus the user's default parking type. The constructor takes
 * ready-loaded lists and maps and keeps them as shared state. Only the office list can be swapped
 * later, through setOfficeAvailabilities. Each colour method first greys out past days and bank
 * holidays via isPassed and the holiday list. It then turns a free count into green (some free) or
 * red (none). Days are matched by formatting stored dates with dateFormatISO and comparing that
 * text with DateTime.toString().
 */
package com.dorsavel.carspotclient.mycarspot;

import android.util.Log;

import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class AvailabilitiesManager {

    /**
     * Shared read-only inputs handed in by the caller; the constructor stores the references as
     * given, and every lookup filters these same lists on each call.
     */
    final List<CanteenModels.parkingCanteen> globalCanteens;
    final List<CanteenModels.parkingCanteenSlot> globalCanteenSlots;
    final List<CanteenModels.canteenFreeSpaceCount> globalFreeSpaceCount;
    /**
     * Keyed by parking-type name; lookups use the same strings getUserDefaultParkingType returns,
     * and the map is only consulted when it holds one entry per TypeOfParkingSpace value.
     */
    final HashMap<String, List<SharvyModel.carSpotPlanning>> globalHashMapOfParkingFreeSpacesForAType;
    final SharvyModel.carSpotUser myUser;
    final SharvyModel.spotCharacteristic mySpotCharacteristic;
    /**
     * Starts empty, so until setOfficeAvailabilities is called every office count is 0 and every
     * non-grey office day shows red.
     */
    List<SharvyModel.OfficeAvailability> globalOfficeAvailabilities = new ArrayList<SharvyModel.OfficeAvailability>();
    /**
     * Always prints the day followed by a literal midnight time and Z, set to UTC in the
     * constructor; a day matches only when DateTime.toString() produces exactly that text, so a
     * DateTime with another time of day or offset text never matches.
     */
    final SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");

    /**
     * "Today" as seen in the customer's time zone; isPassed compares calendar fields against it.
     */
    protected final DateTime customerDateTime;
    protected final List<Date> bankHolidays;

    public AvailabilitiesManager(List<CanteenModels.parkingCanteen> canteens, List<CanteenModels.parkingCanteenSlot> slots,
                                 List<CanteenModels.canteenFreeSpaceCount> freeSpaceCounts, HashMap<String, List<SharvyModel.carSpotPlanning>> allParkingPlanningsAvailableInParkingForATypeFreespaces,
                                 SharvyModel.carSpotUser myUser, SharvyModel.spotCharacteristic mySpot, Date date, String timezone, List<Date> bankHolidays) {

        globalCanteens = canteens;
        globalCanteenSlots = slots;
        globalFreeSpaceCount = freeSpaceCounts;
        globalHashMapOfParkingFreeSpacesForAType = allParkingPlanningsAvailableInParkingForATypeFreespaces;
        this.myUser = myUser;
        mySpotCharacteristic = mySpot;
        // Joda's DateTimeZone.forID throws IllegalArgumentException for an unknown zone id, so
        // construction fails on a bad timezone string.
        customerDateTime =  new DateTime(date, DateTimeZone.forID( timezone ));
        this.bankHolidays = bankHolidays;
        // Must be set before any comparison so stored dates are rendered as UTC calendar days, not
        // in the device's default zone.
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));
    }

    /**
     * Picks one type name by priority: the first true flag in the fixed order wins and "Standard"
     * is the fallback. For example, a user with both electricVehicle and motorbike set gets
     * "Electric".
     */
    public String getUserDefaultParkingType() {
        String userParkingType = "Standard";
        // With no assigned space the user's own vehicle flags decide; with one, the assigned
        // spot's characteristics decide. parkingSpace must be non-null here, because isEmpty is
        // called on it.
        if (myUser.parkingSpace.isEmpty()) {
            if (myUser.electricVehicle) {
                userParkingType = "Electric";
            } else {
                if (myUser.disabilitySpot) {
                    userParkingType = "Disabled";
                } else {
                    if (myUser.motorbike) {
                        userParkingType = "Motorbike";
                    } else {
                        if (myUser.bicycle) {
                            userParkingType = "Bicycle";
                        } else {
                            if (myUser.smallVehicle) {
                                userParkingType = "Small";
                            } else {
                                if (myUser.bigVehicle) {
                                    userParkingType = "Large";
                                } else {
                                    if (myUser.carpoolVehicle) {
                                        userParkingType = "Carpooling";
                                    } else {
                                        if (myUser.electricBicycle) {
                                            userParkingType = "ElectricBicycle";
                                        } else {
                                            if (myUser.electricDisability) {
                                                userParkingType = "ElectricDisability";
                                            } else {
                                                if (myUser.electricMotorbike) {
                                                    userParkingType = "ElectricMotorbike";
                                                }

                                            }
                                        }
                                    }
                                }
                            }
                        }

                    }
                }
            }
        } else     {
            // An assigned space with no spot characteristic leaves the result at "Standard".
            if (mySpotCharacteristic  != null) {
                if (mySpotCharacteristic.electricSpot) {
                    userParkingType = "Electric";
                } else {
                    if (mySpotCharacteristic.disabilitySpot) {
                        userParkingType = "Disabled";
                    } else {
                        if (mySpotCharacteristic.motorbike) {
                            userParkingType = "Motorbike";
                        } else {
                            if (mySpotCharacteristic.bicycle) {
                                userParkingType = "Bicycle";
                            } else {
                                if (mySpotCharacteristic.smallVehicle) {
                                    userParkingType = "Small";
                                } else {
                                    if (mySpotCharacteristic.bigVehicle) {
                                        userParkingType = "Large";
                                    } else {
                                        if (mySpotCharacteristic.carpooling) {
                                            userParkingType = "Carpooling";
                                        } else {
                                            if (mySpotCharacteristic.electricBicycle) {
                                                userParkingType = "ElectricBicycle";
                                            } else {
                                                if (mySpotCharacteristic.electricDisability) {
                                                    userParkingType = "ElectricDisability";
                                                } else {
                                                    if (mySpotCharacteristic.electricMotorbike) {
                                                        userParkingType = "ElectricMotorbike";
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
        return userParkingType;
    }

    /**
     * Combines the AM and PM halves: both red gives red, exactly one red gives yellow. Otherwise
     * both grey gives grey and anything else gives green. Grey depends only on the day, so the two
     * halves are grey together or not at all.
     */
    public SharvyModel.INTERFACE_COLOR getParkingColor(DateTime dateTime, String spaceType) {
        if (dateTime == null)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        
        SharvyModel.INTERFACE_COLOR colorAM = getParkingColorAmOrPm(dateTime, spaceType, true);
        SharvyModel.INTERFACE_COLOR colorPM = getParkingColorAmOrPm(dateTime, spaceType, false);
        if (colorAM == SharvyModel.INTERFACE_COLOR.COLOR_RED && colorPM == SharvyModel.INTERFACE_COLOR.COLOR_RED)
            return SharvyModel.INTERFACE_COLOR.COLOR_RED;
        else
        if (colorAM == SharvyModel.INTERFACE_COLOR.COLOR_RED || colorPM == SharvyModel.INTERFACE_COLOR.COLOR_RED)
            return SharvyModel.INTERFACE_COLOR.COLOR_YELLOW;
        else {
            if (colorAM == SharvyModel.INTERFACE_COLOR.COLOR_GREY && colorPM == SharvyModel.INTERFACE_COLOR.COLOR_GREY)
                return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
            else
                return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
        }
 }
    /**
     * Same AM/PM combination rule as getParkingColor, applied to office counts.
     */
    public SharvyModel.INTERFACE_COLOR getOfficeColor(DateTime dateTime) {
        if (dateTime == null)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;

        SharvyModel.INTERFACE_COLOR colorAM = getOfficeColorAmOrPm(dateTime, true);
        SharvyModel.INTERFACE_COLOR colorPM = getOfficeColorAmOrPm(dateTime, false);
        if (colorAM == SharvyModel.INTERFACE_COLOR.COLOR_RED && colorPM == SharvyModel.INTERFACE_COLOR.COLOR_RED)
            return SharvyModel.INTERFACE_COLOR.COLOR_RED;
        else
        if (colorAM == SharvyModel.INTERFACE_COLOR.COLOR_RED || colorPM == SharvyModel.INTERFACE_COLOR.COLOR_RED)
            return SharvyModel.INTERFACE_COLOR.COLOR_YELLOW;
        else {
            if (colorAM == SharvyModel.INTERFACE_COLOR.COLOR_GREY && colorPM == SharvyModel.INTERFACE_COLOR.COLOR_GREY)
                return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
            else
                return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
        }
    }

    /**
     * Grey wins over any count: a past day or bank holiday is grey even if spaces are listed.
     * Otherwise a count of 0, including "no data found", is red.
     */
    public SharvyModel.INTERFACE_COLOR getParkingColorAmOrPm(DateTime dateTime, String spaceType, boolean am) {
        if (dateTime == null)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;

        boolean busy = false;

        // Compares each holiday's UTC midnight text with dateTime.toString(), so holidays match
        // only under the same exact-text rule as the availability lists.
        Boolean isABankHoliday = bankHolidays.stream()
                .anyMatch(item -> dateFormatISO.format(item).equals(dateTime.toString()));

        busy = isPassed(dateTime) || isABankHoliday;

        if (busy)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        else {
            // Any value other than 0 counts as available; only exactly 0 gives red.
            int freeSpots = getParkingFreeSpotAmOrPm(dateTime, spaceType, am);
            if (freeSpots == 0)
                return SharvyModel.INTERFACE_COLOR.COLOR_RED;
                return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
        }
    }
        /**
         * Mirrors getParkingColorAmOrPm, but reads the office list instead of the parking map.
         */
        public SharvyModel.INTERFACE_COLOR getOfficeColorAmOrPm(DateTime dateTime, boolean am) {
        if (dateTime == null)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;

        boolean busy = false;

        Boolean isABankHoliday = bankHolidays.stream()
                .anyMatch(item -> dateFormatISO.format(item).equals(dateTime.toString()));

        busy = isPassed(dateTime) || isABankHoliday;

        if (busy)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        else {
            int freeOffice = getOfficeFreeSpotAmOrPm(dateTime, am);
            if (freeOffice == 0)
                return SharvyModel.INTERFACE_COLOR.COLOR_RED;
            return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
        }
    }

    /**
     * Returns the AM or PM free count of the first planning dated on dateTime for the given type.
     * Returns 0 when the map is missing or incomplete, the type is absent, or no planning falls on
     * that day.
     */
    public int getParkingFreeSpotAmOrPm(DateTime dateTime, String spaceType, boolean am) {
        if (dateTime == null)
            return 0;

        int freeSpots = 0;
        Log.i("myTag", "in getParkingFreeSpotAmOrPm");
        // The map is ignored unless its size equals the number of TypeOfParkingSpace values; a
        // partly filled map yields 0 for every type.
        if(globalHashMapOfParkingFreeSpacesForAType != null && globalHashMapOfParkingFreeSpacesForAType.size() == Enumerations.TypeOfParkingSpace.values().length)
        {

            List<SharvyModel.carSpotPlanning> planningsAvailableInParkingForATypeFreespaces = globalHashMapOfParkingFreeSpacesForAType.get(spaceType);
            if ( planningsAvailableInParkingForATypeFreespaces == null)
                return 0;
            List<SharvyModel.carSpotPlanning> planningsOfTheDay =
                    planningsAvailableInParkingForATypeFreespaces.stream()
                            .filter(it -> dateFormatISO.format(it.reservationDate).equals(dateTime.toString()))
                            .collect(Collectors.toList());
            if(!planningsOfTheDay.isEmpty())
            {
                // Only the first matching planning is read; later plannings on the same day are
                // ignored.
                if(am)
                    freeSpots = planningsOfTheDay.get(0).freeSpacesAM;
                else
                    freeSpots = planningsOfTheDay.get(0).freeSpacesPM;
            }
        }
        return freeSpots;
    }

    /**
     * Same lookup as the parking count but over the office list; the first entry dated on dateTime
     * supplies FreeSpaces_AM or FreeSpaces_PM.
     */
    public int getOfficeFreeSpotAmOrPm(DateTime dateTime, boolean am) {
        if (dateTime == null)
            return 0;

        int freeSpots = 0;

        if(globalOfficeAvailabilities.isEmpty())
            return 0;
        List<SharvyModel.OfficeAvailability> officeAvailabilitiesOfTheDay =
                globalOfficeAvailabilities.stream()
                        .filter(it -> dateFormatISO.format(it.reservationDate).equals(dateTime.toString()))
                        .collect(Collectors.toList());

        if(!officeAvailabilitiesOfTheDay.isEmpty())
        {
            if(am)
                freeSpots = officeAvailabilitiesOfTheDay.get(0).FreeSpaces_AM;
            else
                freeSpots = officeAvailabilitiesOfTheDay.get(0).FreeSpaces_PM;
        }
        return freeSpots;
    }

    /**
     * A null argument is ignored and the previous list stays in place; otherwise the caller's list
     * reference is stored directly.
     */
    public void setOfficeAvailabilities(List<SharvyModel.OfficeAvailability> officeAvailabilities) {
        if (officeAvailabilities != null) {
            globalOfficeAvailabilities = officeAvailabilities;
        }
    }


    /**
     * One display row per canteen: its name, colour and total free count for the requested day.
     */
    static class CanteenPlanningInfo {
        String canteenName;
        SharvyModel.INTERFACE_COLOR color;
        int canteenFreeSlot;
    }


    /**
     * Builds one row per canteen in globalCanteens order; returns null rather than an empty list
     * when dateTime is null. getCanteenFreeSlot runs for each canteen both directly and inside
     * getCanteenColorByCanteen.
     */
    public List<CanteenPlanningInfo> getListCanteenPlanningInfo(DateTime dateTime) {
        if (dateTime == null)
            return null;

        List<CanteenPlanningInfo> canteenPlanningInfoList = new ArrayList<CanteenPlanningInfo>();
        for (CanteenModels.parkingCanteen currentCanteen : globalCanteens) {
            CanteenPlanningInfo thisCanteenPlanningInfo = new CanteenPlanningInfo();
            thisCanteenPlanningInfo.canteenName = currentCanteen.Name;
            thisCanteenPlanningInfo.color = getCanteenColorByCanteen(dateTime, currentCanteen.Id);
            thisCanteenPlanningInfo.canteenFreeSlot = getCanteenFreeSlot(dateTime, currentCanteen.Id);
            canteenPlanningInfoList.add(thisCanteenPlanningInfo);
        }
        return canteenPlanningInfoList;
    }

    /**
     * Grey for past days and bank holidays; otherwise green when the canteen's summed free count
     * is above 0, red at 0 or below.
     */
    public SharvyModel.INTERFACE_COLOR getCanteenColorByCanteen(DateTime dateTime, String Id_canteen) {
        if (dateTime == null)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;

        int slot_freeSpacesCount = getCanteenFreeSlot(dateTime, Id_canteen);


        boolean busy = false;

        Boolean isABankHoliday = bankHolidays.stream()
                .anyMatch(item -> dateFormatISO.format(item).equals(dateTime.toString()));

        busy = isPassed(dateTime) || isABankHoliday;

        if (busy)
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        else {
            if (slot_freeSpacesCount > 0)
                return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
            else
                return SharvyModel.INTERFACE_COLOR.COLOR_RED;
        }
    }

    /**
     * Adds up, over every slot of the canteen, the first free-space count dated on dateTime. For
     * example, slots with counts 3 and 0 give 3, and a slot with no entry for the day adds
     * nothing.
     */
    public int getCanteenFreeSlot(DateTime dateTime, String Id_canteen) {
        if (dateTime == null)
            return 0;

        List<CanteenModels.parkingCanteenSlot> slots = globalCanteenSlots.stream()
                .filter(it -> (it.CanteenId.equals(Id_canteen)))
                .collect(Collectors.toList());

        int slot_freeSpacesCount = 0;

        for (CanteenModels.parkingCanteenSlot slot : slots) {
            // Matches on both slot id and day text, so counts for other days of the same slot are
            // skipped.
            List<CanteenModels.canteenFreeSpaceCount> spaces = globalFreeSpaceCount.stream()
                    .filter(it -> (it.SlotId.equals(slot.Id)) && (dateFormatISO.format(it.Date).equals(dateTime.toString())))
                    .collect(Collectors.toList());
            if (!spaces.isEmpty()) {
                slot_freeSpacesCount += spaces.get(0).FreeSpaceCount;
            }
        }
        return slot_freeSpacesCount;
    }

    /**
     * A day counts as passed only when its calendar date is strictly before the customer's current
     * date; the current day itself is not passed. Fields are read from each DateTime in its own
     * zone, so a dateTime in UTC is compared by its UTC year, month and day.
     */
    public boolean isPassed(DateTime dateTime)
    {
        if (dateTime == null)
            return true;

        boolean passed = false;

        // Checks year first, then month within the same year, then day within the same month. For
        // example, a day in December of last year is passed even if its day number is larger.
        if (dateTime.getYear() < customerDateTime.getYear())
        {
            passed = true;
        }
        else
            if (dateTime.getYear() == customerDateTime.getYear() )
        {
            if ( dateTime.getMonthOfYear() < customerDateTime.getMonthOfYear() )
                passed = true;
            else
                if (dateTime.getMonthOfYear() == customerDateTime.getMonthOfYear() &&
                    dateTime.getDayOfMonth() < customerDateTime.getDayOfMonth())
            {
                passed = true;
            }
        }
        return passed;
    }
}
