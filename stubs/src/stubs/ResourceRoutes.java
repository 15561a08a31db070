// Stand-in for the app's backend (written from the client's calls): resources booked by slot
// (rooms, items). Reservations and cancellations with the result codes of
// Enumerations.ResourceReservationResultEnum, items per slot, ReservationLimit, and the resource
// lists ConsolidatedData carries.
package stubs;

import com.google.gson.reflect.TypeToken;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class ResourceRoutes {
    static final int DONE = 0, USER_NOT_ALLOWED = 4, SLOT_RESERVATION_ALREADY_EXISTS = 5, SLOT_NOT_FOUND = 6, RESOURCE_NOT_FOUND = 7,
            RESERVATION_IN_THE_PAST = 8, TOO_LATE_FOR_TODAY = 9, DESIRED_ITEM_NOT_FOUND = 10, DESIRED_ITEM_NOT_FREE = 11,
            NO_MORE_FREE_ITEM = 12, RESERVATION_NOT_FOUND = 15, CAR_PLATE_MANDATORY = 16;

    private ResourceRoutes() {
    }

    static void register() {
        Backend.route("POST", "/api/ResourceReservation/CreateReservations", ResourceRoutes::create);
        Backend.route("POST", "/api/ResourceReservation/CancelReservations", ResourceRoutes::cancel);
    }

    static final class Query {
        String ResourceId, SlotId, ItemId, ReservationDate, AdminReservationId, ReservationId;
    }

    static List<State.Resource> resourcesOf(State state, State.Customer customer) {
        if (!customer.subscription.resourceManagement) return List.of();
        return state.resources.stream().filter(r -> r.customer.equalsIgnoreCase(customer.name)).collect(Collectors.toList());
    }

    static List<State.ResourceReservation> taken(State state, State.Resource resource, String slotId, LocalDate day) {
        return state.resourceReservations.stream().filter(r -> r.resourceId.equals(resource.id) && r.slotId.equals(slotId) && r.day.equals(day))
                .collect(Collectors.toList());
    }

    static int freeCount(State state, State.Resource resource, String slotId, LocalDate day) {
        return Math.max(0, resource.items.size() - taken(state, resource, slotId, day).size());
    }

    /** ReservationLimit: seconds after the day's local midnight (may be negative) after which the day is closed. */
    static boolean tooLate(State.Customer customer, State.Resource resource, LocalDate day) {
        if (day.isBefore(State.today(customer))) return true;
        return resource.reservationLimit != null
                && !State.now(customer).isBefore(day.atStartOfDay(State.zone(customer)).plusSeconds(resource.reservationLimit));
    }

    private static Object create(Backend.Call c) {
        State.User user = c.auth();
        List<Query> queries = c.body(new TypeToken<List<Query>>() { }.getType());
        List<Object> results = new ArrayList<>();
        for (Query q : queries) {
            State.Resource resource = resourcesOf(c.state, c.customer).stream().filter(r -> r.id.equals(q.ResourceId)).findFirst().orElse(null);
            State.ResourceSlot slot = resource == null ? null : resource.slots.stream().filter(s -> s.id.equals(q.SlotId)).findFirst().orElse(null);
            LocalDate day = q.ReservationDate == null || q.ReservationDate.length() < 10 ? null : State.day(q.ReservationDate);
            State.ResourceReservation made = null;
            int result;
            if (resource == null) result = RESOURCE_NOT_FOUND;
            else if (slot == null || day == null) result = SLOT_NOT_FOUND;
            else if (!user.rights.resource) result = USER_NOT_ALLOWED;
            else if (day.isBefore(State.today(c.customer))) result = RESERVATION_IN_THE_PAST;
            else if (tooLate(c.customer, resource, day)) result = TOO_LATE_FOR_TODAY;
            else if (c.customer.subscription.carPlateMandatory && user.plates.isEmpty()) result = CAR_PLATE_MANDATORY;
            else {
                // a retried call finds its reservation made
                Object outcome = mine(c.state, user, resource.id, day).stream().filter(r -> r.slotId.equals(slot.id)).findFirst()
                        .map(r -> (Object) r).orElseGet(() -> reserve(c.state, user, resource, slot, day, q.ItemId));
                made = outcome instanceof State.ResourceReservation ? (State.ResourceReservation) outcome : null;
                result = made != null ? DONE : (Integer) outcome;
            }
            results.add(Backend.m("Id", made == null ? null : made.id, "SlotId", q.SlotId, "ResourceId", q.ResourceId,
                    "ItemId", made == null ? q.ItemId : made.itemId, "Date", day == null ? null : State.iso(day), "Result", result));
        }
        return results;
    }

    /** The new reservation, or the result code that refuses it. */
    private static Object reserve(State state, State.User user, State.Resource resource, State.ResourceSlot slot, LocalDate day, String itemId) {
        if (!resource.allowMultipleSlotSelection && !mine(state, user, resource.id, day).isEmpty()) return SLOT_RESERVATION_ALREADY_EXISTS;
        List<String> busy = taken(state, resource, slot.id, day).stream().map(r -> r.itemId).collect(Collectors.toList());
        State.ResourceItem item;
        if (itemId != null && !itemId.isEmpty()) {
            item = resource.items.stream().filter(i -> i.id.equals(itemId)).findFirst().orElse(null);
            if (item == null) return DESIRED_ITEM_NOT_FOUND;
            if (busy.contains(item.id)) return DESIRED_ITEM_NOT_FREE;
        } else {
            item = resource.items.stream().filter(i -> !busy.contains(i.id)).findFirst().orElse(null);
            if (item == null) return NO_MORE_FREE_ITEM;
        }
        State.ResourceReservation reservation = new State.ResourceReservation();
        reservation.id = state.newId();
        reservation.customer = user.customer;
        reservation.email = user.email;
        reservation.resourceId = resource.id;
        reservation.slotId = slot.id;
        reservation.itemId = item.id;
        reservation.day = day;
        reservation.createdAt = Backend.clock.instant();
        state.resourceReservations.add(reservation);
        return reservation;
    }

    static List<State.ResourceReservation> mine(State state, State.User user, String resourceId, LocalDate day) {
        return state.resourceReservations.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email)
                && (resourceId == null || r.resourceId.equals(resourceId)) && (day == null || r.day.equals(day))).collect(Collectors.toList());
    }

    private static Object cancel(Backend.Call c) {
        State.User user = c.auth();
        List<Query> queries = c.body(new TypeToken<List<Query>>() { }.getType());
        List<Object> results = new ArrayList<>();
        for (Query q : queries) {
            State.ResourceReservation reservation = mine(c.state, user, null, null).stream()
                    .filter(r -> r.id.equals(q.ReservationId)).findFirst().orElse(null);
            int result = reservation == null ? RESERVATION_NOT_FOUND
                    : reservation.day.isBefore(State.today(c.customer)) ? RESERVATION_IN_THE_PAST : DONE;
            if (result == DONE) c.state.resourceReservations.remove(reservation);
            results.add(Backend.m("ReservationId", q.ReservationId, "ResourceId", q.ResourceId, "Result", result));
        }
        return results;
    }

    private static Map<String, Object> slotJson(State.ResourceSlot slot) {
        return Backend.m("Id", slot.id, "Name", slot.name, "FormattedName", slot.name, "Start", slot.start, "End", slot.end);
    }

    /** The resource part of ConsolidatedData: resources, one slot reservation row per slot and day, free item counts. */
    static void fill(Map<String, Object> data, State state, State.Customer customer, State.User user) {
        List<Object> resources = new ArrayList<>(), rows = new ArrayList<>(), counts = new ArrayList<>();
        LocalDate today = State.today(customer);
        for (State.Resource resource : resourcesOf(state, customer)) {
            List<Object> reservations = new ArrayList<>();
            for (State.ResourceReservation r : mine(state, user, resource.id, null)) {
                State.ResourceSlot slot = resource.slots.stream().filter(s -> s.id.equals(r.slotId)).findFirst().orElse(null);
                if (slot != null) {
                    reservations.add(Backend.m("Id", r.id, "Name", slot.name, "ReservationDate", State.iso(r.day),
                            "IsAdminReservation", false, "Slot", slotJson(slot)));
                }
            }
            resources.add(Backend.m("Id", resource.id, "Name", resource.name, "AccessControlIds", resource.accessControlIds,
                    "AllowMultipleSlotSelection", resource.allowMultipleSlotSelection,
                    "Slots", resource.slots.stream().map(ResourceRoutes::slotJson).collect(Collectors.toList()),
                    "Reservations", reservations,
                    "Items", resource.items.stream().map(i -> Backend.m("Id", i.id, "Name", i.name, "IsAvailable", true)).collect(Collectors.toList()),
                    "SlotPattern", resource.slotPattern, "IsCapacityMode", resource.isCapacityMode, "ReservationLimit", resource.reservationLimit));
            for (LocalDate day : State.planningDays(customer)) {
                if (day.isBefore(today) || !State.workingDay(customer, day)) continue;
                for (State.ResourceSlot slot : resource.slots) {
                    int free = freeCount(state, resource, slot.id, day);
                    State.ResourceReservation held = mine(state, user, resource.id, day).stream()
                            .filter(r -> r.slotId.equals(slot.id)).findFirst().orElse(null);
                    rows.add(Backend.m("ReservationId", held == null ? null : held.id, "Id", rows.size(), "ResourceId", resource.id,
                            "SlotId", slot.id, "Name", slot.name, "ReservationDate", State.iso(day), "IsAdminReservation", false,
                            "FreeItemsCount", free, "IsEnabled", (free > 0 || held != null) && !tooLate(customer, resource, day),
                            "IsDisplayedInCard", held != null));
                    counts.add(Backend.m("ResourceId", resource.id, "SlotId", slot.id, "Date", State.iso(day), "ItemsCount", free));
                }
            }
        }
        data.put("myPlanningResources", resources);
        data.put("slotReservations", rows);
        data.put("resourceFreeItemsCounts", counts);
    }
}
