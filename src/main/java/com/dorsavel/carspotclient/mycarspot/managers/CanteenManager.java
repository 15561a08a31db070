package com.dorsavel.carspotclient.mycarspot.managers;

import android.content.Context;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.Triplet;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * managing a list of canteen reservation
 */
public class CanteenManager {

    // list containing all the canteen reservation dates to be deleted
    protected final List<DateTime> listOfCanteenReservationsToBeCancelled = new ArrayList<>();

    // list containing all the canteen reservations to be created
    protected final HashMap<DateTime, CanteenModels.CanteenReservation> listOfCanteenReservationsToBeAdded = new HashMap<>();

    // list containing all the reservations of the UI
    // the key is the reservation date and the values are the SlotId
    protected final HashMap<DateTime, String> currentDateToSlotId = new HashMap<>();
    protected final HashMap<DateTime, String> listOfCanteenReservationsInErrorForSlotId = new HashMap<>();

    /**
     * The pattern keeps only the calendar day and prints a fixed midnight with a "Z" suffix. A
     * formatted server date can therefore equal date.toString() only when the DateTime key is
     * midnight in UTC, as the constructor builds them.
     */
    final SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");

    protected final Context context;
    protected DateTime customerDateTime;
    protected String customerTimezone;

    // canteens, slots, reservations already confirmed on the server and free space counts
    protected List<CanteenModels.parkingCanteen> canteens;
    protected List<CanteenModels.parkingCanteenSlot> slots;
    protected List<CanteenModels.parkingCanteenReservation> canteenReservations;
    protected List<CanteenModels.canteenFreeSpaceCount> listOfFreeSpaceCounts;


    /***
     * refresh the canteen manager content
     * @param context
     * @param customerDateTime
     * @param customerTimezone
     * @param canteens
     * @param slots
     * @param canteenReservations
     * @param listOfFreeSpaceCounts
     */
    public CanteenManager(Context context,
                          Date customerDateTime,
                          String customerTimezone,
                          List<CanteenModels.parkingCanteen> canteens,
                          List<CanteenModels.parkingCanteenSlot> slots,
                          List<CanteenModels.parkingCanteenReservation> canteenReservations,
                          List<CanteenModels.canteenFreeSpaceCount> listOfFreeSpaceCounts
    ) {
        this.context = context;

        this.customerTimezone = customerTimezone;
        this.customerDateTime = new DateTime(customerDateTime, DateTimeZone.forID(this.customerTimezone));
        
        this.canteens = canteens;
        this.slots = slots;
        this.canteenReservations = canteenReservations;
        this.listOfFreeSpaceCounts = listOfFreeSpaceCounts;

        // refresh local cache information
        listOfCanteenReservationsToBeCancelled.clear();
        listOfCanteenReservationsToBeAdded.clear();
        currentDateToSlotId.clear();
        listOfCanteenReservationsInErrorForSlotId.clear();
        // This must run before any format call, otherwise the device zone could shift the
        // formatted day. UpdateCanteenManager does not repeat it, so it relies on this constructor
        // having run.
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));

        // fill our UI variables
        for (CanteenModels.parkingCanteenReservation reservation : this.canteenReservations) {
            // The keys are built in the UTC zone. Joda DateTime equality compares zone as well as
            // instant, so callers must look up with UTC DateTimes or the HashMap lookups miss.
            DateTime date = new DateTime(reservation.ReservationDate, DateTimeZone.forID("UTC"));
            currentDateToSlotId.put(date, reservation.SlotId);
        }
    }

    /**
     * Update the manager content with fresh data, keeping the reservation errors
     * @param customerDateTime
     * @param customerTimezone
     * @param canteens
     * @param slots
     * @param canteenReservations
     * @param listOfFreeSpaceCounts
     */
    public void UpdateCanteenManager(Date customerDateTime,
                                     String customerTimezone,
                                     List<CanteenModels.parkingCanteen> canteens,
                                     List<CanteenModels.parkingCanteenSlot> slots,
                                     List<CanteenModels.parkingCanteenReservation> canteenReservations,
                                     List<CanteenModels.canteenFreeSpaceCount> listOfFreeSpaceCounts
    ) {
        this.customerTimezone = customerTimezone;
        this.customerDateTime = new DateTime(customerDateTime, DateTimeZone.forID(this.customerTimezone));
        this.canteens = canteens;
        this.slots = slots;
        this.canteenReservations = canteenReservations;
        this.listOfFreeSpaceCounts = listOfFreeSpaceCounts;

        // clear local reservation cache information
        listOfCanteenReservationsToBeCancelled.clear();
        listOfCanteenReservationsToBeAdded.clear();
        // Errors are deliberately not cleared here, so a day marked red stays red across a data
        // refresh until ClearErrors or a new choice for that day.
        currentDateToSlotId.clear();

        // fill our UI variables
        for (CanteenModels.parkingCanteenReservation reservation : this.canteenReservations) {
            DateTime date = new DateTime(reservation.ReservationDate, DateTimeZone.forID("UTC"));
            currentDateToSlotId.put(date, reservation.SlotId);
        }
    }


    /**
     * This returns the live list, not a copy, so changes made by the caller change the pending
     * cancellations.
     */
    public List<DateTime> GetReservationDatesToBeCancelled() {
        return listOfCanteenReservationsToBeCancelled;
    }


    public List<CanteenModels.CanteenReservation> GetReservationsToBeAdded() {
        // This is a copy of the values in HashMap order, so the order is not the order in which
        // the days were chosen.
        return new ArrayList<>(listOfCanteenReservationsToBeAdded.values());
    }

    /**
     * get the state of the button for UI management
     * @param date
     * @param isOnline
     * @return
     */
    public Boolean IsCanteenButtonEnabled(DateTime date, boolean isOnline) {
        // The button is enabled only when online and before today's reservation limit. Past days
        // are not excluded here.
        if ((date == null) || isOverReservationLimitTime(date) || !isOnline) {
            return false;
        }
            return true;
    }

    public SharvyModel.INTERFACE_COLOR GetCanteenButtonBorderColor(DateTime date, boolean isOnline) {
        if (date == null) {
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        }

        // Grey for past or offline is checked first, so an error on a past day is never shown red.
        if (Utils.isInThePast(customerDateTime, date, false, false) || !isOnline) {
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        }
        if (listOfCanteenReservationsInErrorForSlotId.containsKey(date))   {
            return SharvyModel.INTERFACE_COLOR.COLOR_RED;
        }
        String slotId = currentDateToSlotId.get(date);

        // After today's limit, or with no local choice, only the server state matters: green if a
        // reservation exists, grey otherwise.
        if (isOverReservationLimitTime(date) || slotId == null || slotId.isEmpty()) {
            boolean reservationExists = hasServerReservation(date);
            if (reservationExists) {
                return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
            } else {
                return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
            }
        }

        CanteenModels.parkingCanteenReservation serverReservation = GetServerReservation(date);
        // Blue marks a local choice that is still pending, meaning there is no server reservation
        // or its slot differs from the local one.
        boolean slotIsNotTheServerSlot = serverReservation == null || !serverReservation.SlotId.equals(slotId);

        if (slotIsNotTheServerSlot)
            return SharvyModel.INTERFACE_COLOR.COLOR_BLUE;
        return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
    }



    public SharvyModel.INTERFACE_COLOR GetCanteenButtonCenterColor(DateTime date, boolean isOnline) {
        if (date == null) {
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        }

        if (Utils.isInThePast(customerDateTime, date, false, false) || !isOnline) {
            return SharvyModel.INTERFACE_COLOR.COLOR_GREY;
        }
        if (listOfCanteenReservationsInErrorForSlotId.containsKey(date))   {
            return SharvyModel.INTERFACE_COLOR.COLOR_RED;
        }
        String slotId = currentDateToSlotId.get(date);

        // No local slot gives a white center even when the server holds a reservation, because the
        // local map is checked before the server list.
        if (slotId == null || slotId.isEmpty())
            return SharvyModel.INTERFACE_COLOR.COLOR_WHITE;  // no slot known, so _blank_ at the center

        CanteenModels.parkingCanteenReservation serverReservation = GetServerReservation(date);
        boolean slotIsNotTheServerSlot = serverReservation == null || !serverReservation.SlotId.equals(slotId);

        if (slotIsNotTheServerSlot)
            return SharvyModel.INTERFACE_COLOR.COLOR_BLUE;
        return SharvyModel.INTERFACE_COLOR.COLOR_GREEN;
    }

    public String GetCardButtonText(DateTime date) {
        if (date == null) {
            return "";
        }

        if (listOfCanteenReservationsInErrorForSlotId.containsKey(date))   {
            CanteenModels.parkingCanteenSlot slot = GetCanteenSlot(listOfCanteenReservationsInErrorForSlotId.get(date));
            if (slot == null)
                return context.getString(R.string.ResourceNoSlotAvailable);
            return String.format("%02d",slot.StartTime.Hour) + ":" + String.format("%02d",slot.StartTime.Minute) + " - " + slot.Name;
        }

        String slotId = currentDateToSlotId.get(date);
        if (slotId == null || slotId.isEmpty()) {
            if (isOverReservationLimitTime(date)) {
                return context.getString(R.string.ResourceNotSelected);
            } else {
                boolean reservationExists = hasServerReservation(date);
                if (reservationExists) {
                    return context.getString(R.string.ResourceCancel);
                } else {
                    return context.getString(R.string.ResourceChoose);
                }
            }
        }

        CanteenModels.parkingCanteenSlot slot = GetCanteenSlot(slotId);
        if (slot == null)
            return context.getString(R.string.ResourceNoSlotAvailable);
        return String.format("%02d",slot.StartTime.Hour) + ":" + String.format("%02d",slot.StartTime.Minute) + " - " + slot.Name;
    }

    public List<Triplet<String,String,String>> GetCanteenMenuItems(DateTime date)
    {
        List<Triplet<String,String,String>> tray = new ArrayList<>();
        if (date == null) {
            return tray;
        }

        for (CanteenModels.parkingCanteenSlot slot : slots)
        {
            Integer freeSpaceCount = GetFreeSpaceCountForDateForSlotId(date, slot.Id);
            if (freeSpaceCount > 0) {
                String text = String.format("%02d",slot.StartTime.Hour) + ":" + String.format("%02d",slot.StartTime.Minute) + " - " + slot.Name
                                + " - "
                                + (freeSpaceCount > 1 ? freeSpaceCount + " " + context.getString(R.string.ResourceFreeSlots) : context.getString(R.string.ResourceFreeSlot));
                // The entry holds canteen id, slot id and display text. Full slots are still
                // listed, marked as not available.
                tray.add(new Triplet<>(slot.CanteenId, slot.Id, text));
            } else {
                String text = String.format("%02d",slot.StartTime.Hour) + ":" + String.format("%02d",slot.StartTime.Minute) + " - " + slot.Name
                        + " - "
                        + context.getString(R.string.ResourceNotAvailable);
                tray.add(new Triplet<>(slot.CanteenId, slot.Id, text));
            }
        }

        boolean reservationExists = hasServerReservation(date);
        if (reservationExists) {
            // The final action entry carries empty ids. Passing its empty slot id to
            // AddReservation takes the no-slot branch.
            tray.add(new Triplet<>("", "", context.getString(R.string.ResourceCancel)));
            return tray;
        } else {
            tray.add(new Triplet<>("", "", context.getString(R.string.ResourceChoose)));
            return tray;
        }
    }

    public String GetCanteenMenuTitle()
    {
        // This returns "none" when either list is empty, and a generic title when more than one
        // canteen exists.
        if (canteens.isEmpty() || slots.isEmpty())
            return context.getString(R.string.ResourceNone);

        if (canteens.size() > 1) {
            return context.getString(R.string.ResourceSelectSlot);
        }

        // With a single canteen, the title is that canteen's name, found through the first slot's
        // CanteenId.
        CanteenModels.parkingCanteen canteen = GetCanteen(slots.get(0).CanteenId);

        return canteen.Name;
    }

    public void AddReservationError(DateTime date, String slotId) {
        listOfCanteenReservationsInErrorForSlotId.put(date, slotId);
    }

    // function called when the user clicked on a new canteen slot
    public void AddReservation(DateTime date, String slotId) {
        if (date == null) {
            return;
        }
        // Any new choice clears the error for that day first, even when the choice is then
        // rejected by the time limit.
        listOfCanteenReservationsInErrorForSlotId.remove(date);
        if (isOverReservationLimitTime(date)) {
            return;
        }
        if (slotId.isEmpty()) {
            // no slot given: restore the server reservation or take the first slot with free space
            if (currentDateToSlotId.containsKey(date))
                return;

            CanteenModels.parkingCanteenReservation serverReservation = GetServerReservation(date);
            if (serverReservation != null) {
                currentDateToSlotId.put(date, serverReservation.SlotId);
                // Restoring the server reservation drops any pending add or cancel for that day.
                listOfCanteenReservationsToBeCancelled.remove(date);
                listOfCanteenReservationsToBeAdded.remove(date);
                return;
            }

            // get the freeSpace list available for this date in all slots
            List<CanteenModels.canteenFreeSpaceCount> freeSpacesListFiltered = listOfFreeSpaceCounts.stream().filter(s -> s.FreeSpaceCount > 0 && dateFormatISO.format(s.Date).equals(date.toString())).collect(Collectors.toList());
            if (!freeSpacesListFiltered.isEmpty()) {
                // "First" follows the order of listOfFreeSpaceCounts. If no slot has free space
                // that day, nothing changes.
                currentDateToSlotId.put(date, freeSpacesListFiltered.get(0).SlotId);
                CanteenModels.CanteenReservation toAdd = new CanteenModels.CanteenReservation();
                toAdd.ReservationDate = date.toString();
                toAdd.SlotId = freeSpacesListFiltered.get(0).SlotId;
                listOfCanteenReservationsToBeAdded.put(date, toAdd);
            }

            return;
        }

        // Choosing the slot already held locally does nothing, so no duplicate add is queued.
        if (currentDateToSlotId.containsKey(date) && Objects.equals(currentDateToSlotId.get(date), slotId)) {
            // the slot cached is the same the just received from UI
            return;
        }
        CanteenModels.parkingCanteenReservation serverReservation = GetServerReservation(date);
        if (serverReservation != null && serverReservation.SlotId.equals(slotId)) {
            // the current slot is the same as the server slot
            currentDateToSlotId.remove(date);
            currentDateToSlotId.put(date, slotId);
            listOfCanteenReservationsToBeCancelled.remove(date);
            listOfCanteenReservationsToBeAdded.remove(date);
            return;
        }

        // get the freeSpace available for this date in the slot parameter
        List<CanteenModels.canteenFreeSpaceCount> freeSpacesListFiltered = listOfFreeSpaceCounts.stream().filter(s -> s.SlotId.equals(slotId) && dateFormatISO.format(s.Date).equals(date.toString())).collect(Collectors.toList());
        if (!freeSpacesListFiltered.isEmpty()) {
            // a full slot cancels the reservation, otherwise the server reservation is replaced by the new slot
            if (freeSpacesListFiltered.get(0).FreeSpaceCount == 0) {
                CancelReservation(date);
                return;
            } else {
                // Changing slot on a day with a server reservation queues both a delete of the old
                // one and an add of the new one. The contains check keeps the date list free of
                // duplicates.
                if (serverReservation != null && !listOfCanteenReservationsToBeCancelled.contains(date)) {
                    listOfCanteenReservationsToBeCancelled.add(date);
                }
                listOfCanteenReservationsToBeAdded.remove(date);
                currentDateToSlotId.remove(date);
                currentDateToSlotId.put(date, slotId);
                CanteenModels.CanteenReservation toAdd = new CanteenModels.CanteenReservation();
                toAdd.ReservationDate = date.toString();
                toAdd.SlotId = slotId;
                listOfCanteenReservationsToBeAdded.put(date, toAdd);
                return;
            }
        }
        // A slot with no free-space entry for that date is handled like a full slot.
        CancelReservation(date);
    }

    public void ClearErrors() {
        listOfCanteenReservationsInErrorForSlotId.clear();
    }

    public void ClearReservationsToBeAdded() {
        listOfCanteenReservationsToBeAdded.clear();
    }

    // get from cache, empty if no reservation made from cache even if there is one at startup
    public String GetReservation(DateTime date) {
        if (date == null) {
            return "";
        }

        // A day in error reports the slot that failed, not the locally held one.
        if (listOfCanteenReservationsInErrorForSlotId.containsKey(date))   {
            return listOfCanteenReservationsInErrorForSlotId.get(date);
        } else {
            return currentDateToSlotId.getOrDefault(date, "");
        }
    }

    public void CancelReservation(DateTime day) {
        if (day == null) {
            return;
        }
        listOfCanteenReservationsInErrorForSlotId.remove(day);
        if (isOverReservationLimitTime(day)) {
            return;
        }
        // if there was already a reservation loaded at startup, then this item is in the list of reservations to be deleted
        if (!listOfCanteenReservationsToBeCancelled.contains(day) && !canteenReservations.stream().filter(s -> dateFormatISO.format(s.ReservationDate).equals(day.toString())).collect(Collectors.toList()).isEmpty()) {
            listOfCanteenReservationsToBeCancelled.add(day);
        }
        listOfCanteenReservationsToBeAdded.remove(day);
        currentDateToSlotId.remove(day);
    }

    public void ClearReservationsToBeCancelled() {
        listOfCanteenReservationsToBeCancelled.clear();
    }

    private CanteenModels.parkingCanteenReservation GetServerReservation(DateTime date) {
        if (date == null) {
            return null;
        }
        // search for a reservation made on this date
        List<CanteenModels.parkingCanteenReservation> reservations = canteenReservations.stream().filter(r -> dateFormatISO.format(r.ReservationDate).equals(date.toString())).collect(Collectors.toList());
        if (!reservations.isEmpty())
            return reservations.get(0);

        return null;
    }

    // from an initial startup list
    public boolean hasServerReservation(DateTime date) {
        if (date == null) {
            return false;
        }
        CanteenModels.parkingCanteenReservation serverReservation = GetServerReservation(date);
        return serverReservation != null;
    }

    public boolean hasError(DateTime date) {
        if (date == null) {
            return false;
        }
        return listOfCanteenReservationsInErrorForSlotId.containsKey(date);
    }

    // returns the count of free spaces for this date in the given slot
    private Integer GetFreeSpaceCountForDateForSlotId(DateTime date, String currentSlotId) {
        // A missing free-space entry counts as 0 free places.
        Integer reservable = 0;
        if (date == null) {
            return reservable;
        }

        // get the freeSpace available for this date in the given slot
        List<CanteenModels.canteenFreeSpaceCount> freeSpacesListFiltered = listOfFreeSpaceCounts.stream().filter(s -> s.SlotId.equals(currentSlotId) && dateFormatISO.format(s.Date).equals(date.toString())).collect(Collectors.toList());
        if (!freeSpacesListFiltered.isEmpty()) {
            return freeSpacesListFiltered.get(0).FreeSpaceCount;
        }

        return reservable;
    }

    // returns the count of free spaces for this date for all slots
    protected Integer GetFreeSpaceCountForDate(DateTime date) {
        if (date == null) {
            return 0;
        }

        // get the freeSpace list available for this date in all slots
        Integer reservable = 0;
        // This sums over all slots of that date. For example, entries of 3 and 0 give 3.
        List<CanteenModels.canteenFreeSpaceCount> freeSpacesListFiltered = listOfFreeSpaceCounts.stream().filter(s -> dateFormatISO.format(s.Date).equals(date.toString())).collect(Collectors.toList());
        for (CanteenModels.canteenFreeSpaceCount freeSpace : freeSpacesListFiltered) {
            reservable += freeSpace.FreeSpaceCount;
        }

        return reservable;
    }

    private CanteenModels.parkingCanteen GetCanteen(String canteenId) {
        for (CanteenModels.parkingCanteen c : canteens) {
            if (c.Id.equals(canteenId))
                return c;
        }
        return null;
    }

    private CanteenModels.parkingCanteenSlot GetCanteenSlot(String slotId) {
        for (CanteenModels.parkingCanteenSlot c : slots) {
            if (c.Id.equals(slotId))
                return c;
        }
        return null;
    }

    // look for the greatest ReservationLimitTime of all the canteens
    private SharvyModel.TimeOfDay GetMaxCanteenReservationTime()
    {
        // This starts at 00:00, so with no canteens the limit is midnight, and any time today
        // after 00:00 counts as over the limit.
        SharvyModel.TimeOfDay result = new SharvyModel.TimeOfDay();
        result.Hour = 0;
        result.Minute = 0;

        for (CanteenModels.parkingCanteen c : canteens) {
            if (c.ReservationLimitTime.Hour > result.Hour) {
                result.Hour = c.ReservationLimitTime.Hour;
                result.Minute = c.ReservationLimitTime.Minute;
            }
            if (c.ReservationLimitTime.Hour.equals(result.Hour)) {
                if (c.ReservationLimitTime.Minute > result.Minute) {
                    result.Minute = c.ReservationLimitTime.Minute;
                }
            }
        }
        return result;
    }

    // @return true if the reservation is made on the current day, but after the max reservation time of all the canteens
    private boolean isOverReservationLimitTime(DateTime date)
    {
        // Only the same calendar day can be over the limit. The date's fields are read in its own
        // zone, UTC, and the customer's fields in the customer zone. Past days return false here
        // and are rejected by isInThePast where needed.
        if (date.getYear() != customerDateTime.getYear()
            || date.getMonthOfYear() != customerDateTime.getMonthOfYear()
            || date.getDayOfMonth() != customerDateTime.getDayOfMonth())
        {
            return false;  // each date different than today is allowed to make a reservation
        }

        // this date is the current day, so check if too late to make a reservation
        SharvyModel.TimeOfDay maxTime = GetMaxCanteenReservationTime();

        // The limit is inclusive. With a limit of 10:30, a customer at 10:30 may still reserve,
        // and at 10:31 may not.
        if (customerDateTime.getHourOfDay() > maxTime.Hour) {
            return true;
        }
        if (customerDateTime.getHourOfDay() == maxTime.Hour) {
            if (customerDateTime.getMinuteOfHour() > maxTime.Minute) {
                return true;
            }
        }
        return false;
    }

    public boolean canSelect(DateTime date) {
        if (date == null) {
            return false;
        }
        // no selection if date in past
        if (Utils.isInThePast(customerDateTime, date, false, false))
            return false;
        // no selection if user too late to select
        if (isOverReservationLimitTime(date))
            return false;
        // cannot select if local modification already made
        if (currentDateToSlotId.containsKey(date))
            return false;
        // can select if already a reservation on the server
        if (hasServerReservation(date))
            return true;
        // cannot select if all slots are full
        Integer freeSpace = GetFreeSpaceCountForDate(date);
        // A server reservation allows selection even with no free space. Otherwise at least one
        // free place across all slots is needed.
        if (freeSpace > 0)
            return true;

        return false;
    }
}
