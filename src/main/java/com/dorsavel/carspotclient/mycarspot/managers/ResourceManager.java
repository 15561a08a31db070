/*
 * Holds a customer's bookable resources and their slot reservations, and keeps each reservation's
 * name, day, enabled flag and selection state in step with those lists. The constructor and
 * updateResourceManager both replace the lists and run initSlotReservations, which consumes and
 * then empties globalSlotReservationsInError, so failed reservations must be added to that list
 * before the next update. The other methods read those states, which can also change through each
 * reservation's SlotContext, to answer per-day questions and to build the add and cancel queries.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import android.content.Context;
import android.text.format.DateFormat;

import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotErrorState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotSelectedState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotUnselectedState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotUnselectedValidState;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotValidState;
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ResourceManager {
    public List<ResourceModels.Resource> globalResources;
    public List<ResourceModels.SlotReservation> globalSlotReservations;
    /**
     * Matched by slot and day in initSlotReservations and cleared at its end, so each entry
     * affects only the next refresh.
     */
    public List<ResourceModels.SlotReservation> globalSlotReservationsInError = new ArrayList<>();

    /**
     * Time zone ID given to DateTimeZone.forID; reservation limits are checked in this zone, not
     * the device's.
     */
    protected String customerTimezone;

    protected final Context context;

    public ResourceManager(Context context, String timezone, List<ResourceModels.Resource> globalResources, List<ResourceModels.SlotReservation> globalSlotReservations) {
        this.context = context;
        this.customerTimezone = timezone;
        this.globalResources = globalResources;
        this.globalSlotReservations = globalSlotReservations;
        initSlotReservations();
    }

    public void updateResourceManager(String timezone, List<ResourceModels.Resource> globalResources, List<ResourceModels.SlotReservation> globalSlotReservations) {
        this.customerTimezone = timezone;
        this.globalResources = globalResources;
        this.globalSlotReservations = globalSlotReservations;

        initSlotReservations();
    }

    /**
     * Every reservation must point at an existing resource and slot: Optional.get throws
     * NoSuchElementException otherwise, which aborts the loop before the error list is cleared.
     */
    private void initSlotReservations() {
        for (var slotReservation : globalSlotReservations) {
            boolean enabled = true;
            var resource = this.globalResources
                    .stream()
                    .filter(s -> Objects.equals(s.Id, slotReservation.ResourceId))
                    .findFirst()
                    .get();
            var slot = resource.Slots
                    .stream()
                    .filter(s -> Objects.equals(s.Id, slotReservation.SlotId))
                    .findFirst()
                    .get();

            // ReservationLimit counts seconds after local midnight of the reservation day.
            // Midnight is built from UTC fields and then relabelled in the customer zone, so it
            // stays 00:00 local time. A limit of 36000 gives 10:00 local: at 09:30 enabled stays
            // true, at 10:15 it becomes false. Without a limit the reservation stays enabled.
            if (resource.ReservationLimit != null) {
                // Gets the date of the reservation
                var date = new DateTime(slotReservation.ReservationDate,
                        DateTimeZone.forID(this.customerTimezone));
                // Gets the time limit for reserving on that date
                var timeLimitForDate = new DateTime(
                        date.getYear(), date.getMonthOfYear(), date.getDayOfMonth(),
                        0, 0, 0, DateTimeZone.UTC)
                        .withZoneRetainFields(DateTimeZone.forID(this.customerTimezone))
                        .plusSeconds(resource.ReservationLimit);
                // Compares the time limit to the current time (now)
                enabled = new DateTime(DateTimeZone.forID(customerTimezone))
                        .isBefore(timeLimitForDate);
            }

            // Both dates are stripped to the local midnight, as the card dates are.
            var reservationInError = this.globalSlotReservationsInError.stream()
                    .filter(s -> Objects.equals(s.SlotId, slot.Id) &&
                            Objects.equals(DateHelper.GetNewDateWithoutTime(s.ReservationDate), DateHelper.GetNewDateWithoutTime(slotReservation.ReservationDate)))
                    .findFirst();

            slotReservation.Name = this.ApplySlotPattern(resource.SlotPattern, slot);
            // The per-day queries below compare dates with equals, so callers must pass dates
            // stripped to midnight the same way.
            slotReservation.ReservationDate = DateHelper.GetNewDateWithoutTime(slotReservation.ReservationDate);
            if (reservationInError.isPresent()) {
                slotReservation.IsEnabled = enabled; // in case of error it should not be possible to unselect the slot, except if there is a time limit reached
                slotReservation.SlotContext.setState(new SlotErrorState());
            } else if (slotReservation.ReservationId == null) {
                // An earlier IsEnabled=false is kept, so the time limit can only disable an
                // unreserved slot, never re-enable it.
                slotReservation.IsEnabled = slotReservation.IsEnabled && enabled;
                slotReservation.SlotContext.setState(new SlotUnselectedState());
            } else {
                slotReservation.IsEnabled = enabled; // either if disabled due to a time limit occurred or not
                slotReservation.SlotContext.setState(new SlotValidState());
            }
        }

        this.globalSlotReservationsInError.clear();
    }

    public boolean hasUnselectedState(ResourceModels.SlotReservation item) {
        return item.SlotContext.getState() instanceof SlotUnselectedState;
    }

    public boolean hasUnselectedValidState(ResourceModels.SlotReservation item) {
        return item.SlotContext.getState() instanceof SlotUnselectedValidState;
    }

    /**
     * A slot counts as taken when it is selected, reserved or in error; only the two unselected
     * states are left out.
     */
    public boolean hasAnySelectedState(ResourceModels.SlotReservation item) {
        return item.SlotContext.getState() instanceof SlotSelectedState ||
                item.SlotContext.getState() instanceof SlotValidState ||
                item.SlotContext.getState() instanceof SlotErrorState;
    }

    /**
     * Unselected slots pass too: true only when every card-displayed slot of that day is valid or
     * unselected, and false for a day with no displayed slots.
     */
    public boolean hasOnlyValidStateForDate(Date date) {
        var all = globalSlotReservations.stream().filter(s -> s.IsDisplayedInCard && s.ReservationDate.equals(date)).collect(Collectors.toList());

        if (all.isEmpty()) {
            return false;
        }

        return all.stream().allMatch(s -> s.SlotContext.getState() instanceof SlotValidState || s.SlotContext.getState() instanceof SlotUnselectedState);
    }

    /**
     * False for a day with no card-displayed slots, so an empty day is not reported as entirely
     * unselected.
     */
    public boolean hasOnlyUnselectedStateForDate(Date date) {
        var all = globalSlotReservations.stream().filter(s -> s.IsDisplayedInCard && s.ReservationDate.equals(date)).collect(Collectors.toList());

        if (all.isEmpty()) {
            return false;
        }

        return all.stream().allMatch(s -> s.SlotContext.getState() instanceof SlotUnselectedState);
    }

    /**
     * Covers both unselected states but only card-displayed slots; the next four checks ignore
     * IsDisplayedInCard.
     */
    public boolean hasAnyUnselectedStateForDate(Date date) {
        return globalSlotReservations.stream().anyMatch(s -> s.IsDisplayedInCard &&
                (s.SlotContext.getState() instanceof SlotUnselectedValidState || s.SlotContext.getState() instanceof SlotUnselectedState) && s.ReservationDate.equals(date));
    }

    public boolean hasValidStateForDate(Date date) {
        return globalSlotReservations.stream().anyMatch(s -> s.SlotContext.getState() instanceof SlotValidState && s.ReservationDate.equals(date));
    }

    public boolean hasUnselectedValidStateForDate(Date date) {
        return globalSlotReservations.stream().anyMatch(s -> s.SlotContext.getState() instanceof SlotUnselectedValidState && s.ReservationDate.equals(date));
    }

    public boolean hasErrorStateForDate(Date date) {
        return globalSlotReservations.stream().anyMatch(s -> s.SlotContext.getState() instanceof SlotErrorState && s.ReservationDate.equals(date));
    }

    public boolean hasValidStateWithTimeLimitOverForDate(Date date) {
        // For valid reservations initSlotReservations sets IsEnabled only from the reservation
        // limit, so a disabled valid slot means that day's limit has passed.
        return globalSlotReservations.stream().anyMatch(s -> !s.IsEnabled && s.SlotContext.getState() instanceof SlotValidState && s.ReservationDate.equals(date));
    }

    public List<ResourceModels.ResourceCancellationQuery> getReservationsToCancel() {
        List<ResourceModels.ResourceCancellationQuery> queries = new ArrayList<>();
        // Each unselected-valid reservation becomes one cancellation keyed by its resource and
        // ReservationId.
        List<ResourceModels.SlotReservation> list = globalSlotReservations.stream().
                filter(l -> l.SlotContext.getState() instanceof SlotUnselectedValidState).collect(Collectors.toList());

        for (ResourceModels.SlotReservation model : list) {
            ResourceModels.ResourceCancellationQuery query = new ResourceModels.ResourceCancellationQuery();
            query.ResourceId = model.ResourceId;
            query.ReservationId = model.ReservationId;
            queries.add(query);
        }
        return queries;
    }

    public List<ResourceModels.ResourceReservationQuery> getReservationsToAdd() {
        List<ResourceModels.ResourceReservationQuery> queries = new ArrayList<>();
        List<ResourceModels.SlotReservation> list = globalSlotReservations.stream().filter(l -> l.SlotContext.getState() instanceof SlotSelectedState).collect(Collectors.toList());

        for (ResourceModels.SlotReservation model : list) {
            ResourceModels.ResourceReservationQuery query = new ResourceModels.ResourceReservationQuery();
            query.ResourceId = model.ResourceId;
            query.SlotId = model.SlotId;
            // The time part is literal text in the pattern, so only year, month and day come from
            // ReservationDate, followed by T00:00:00.000Z whatever time the Date holds.
            query.ReservationDate = DateHelper.FormatDateTime("yyyy-MM-dd'T'00:00:00.000'Z'", model.ReservationDate);
            queries.add(query);
        }
        return queries;
    }

    /**
     * Every occurrence of {Name}, {Start} and {End} is replaced, case-sensitively. For "{Name}
     * ({Start}-{End})" and a slot named A1 the result is "A1 (start-end)" with both times in the
     * device's 12- or 24-hour format.
     */
    public String ApplySlotPattern(String pattern, ResourceModels.ResourceSlot slot) {
        var use24HoursFormat = DateFormat.is24HourFormat(this.context);
        // Index 0 and 1 of each converted value are passed as hours and minutes.
        var startHoursMinutes = DateHelper.ConvertToHoursMinutes(slot.Start);
        var endHoursMinutes = DateHelper.ConvertToHoursMinutes(slot.End);

        var start = DateHelper.FormatHoursMinutes(use24HoursFormat, startHoursMinutes[0], startHoursMinutes[1]);
        var end = DateHelper.FormatHoursMinutes(use24HoursFormat, endHoursMinutes[0], endHoursMinutes[1]);

        // Tokens are introduced by a single '{' character
        return pattern.replace("{Name}", slot.Name).replace("{Start}", start).replace("{End}", end);
    }
}
