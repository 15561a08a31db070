// Stand-in for the app's backend (written from the client's calls): canteen slots. Reservations,
// cancellations, each slot's capacity per day and the canteen's daily limit time, and
// the canteen lists ConsolidatedData carries.
package stubs;

import com.google.gson.reflect.TypeToken;

import java.time.LocalDate;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class CanteenRoutes {
    private CanteenRoutes() {
    }

    static void register() {
        Backend.route("POST", "/api/parkingCanteens/UserReservations", CanteenRoutes::reserve);
        Backend.route("DELETE", "/api/parkingCanteens/UserReservations", CanteenRoutes::cancel);
    }

    /** One reservation, as CanteenModels.CanteenReservation sends it. */
    static final class Wanted {
        String SlotId, SpaceId, AdminReservationId, ReservationDate;
    }

    static List<State.Canteen> canteensOf(State state, State.Customer customer) {
        if (!customer.subscription.canteenManagement) return List.of();
        return state.canteens.stream().filter(k -> k.customer.equalsIgnoreCase(customer.name)).collect(Collectors.toList());
    }

    static State.Canteen canteenOfSlot(State state, State.Customer customer, String slotId) {
        return canteensOf(state, customer).stream().filter(k -> k.slots.stream().anyMatch(s -> s.id.equals(slotId))).findFirst().orElse(null);
    }

    static State.CanteenReservation reservation(State state, State.User user, String canteenId, LocalDate day) {
        return state.canteenReservations.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email)
                && r.canteenId.equals(canteenId) && r.day.equals(day)).findFirst().orElse(null);
    }

    static int freeCount(State state, State.CanteenSlot slot, LocalDate day) {
        long taken = state.canteenReservations.stream().filter(r -> r.slotId.equals(slot.id) && r.day.equals(day)).count();
        return (int) Math.max(0, slot.capacity - taken);
    }

    /** Past days, and today after the canteen's ReservationLimitTime, can no longer change. */
    static boolean closed(State.Customer customer, State.Canteen canteen, LocalDate day) {
        LocalDate today = State.today(customer);
        return day.isBefore(today) || day.equals(today)
                && State.now(customer).toLocalTime().isAfter(LocalTime.of(canteen.limitHour, canteen.limitMinute, 59));
    }

    /** Answers the dates that could not be booked (slot full, too late, unknown slot). */
    private static Object reserve(Backend.Call c) {
        State.User user = c.auth();
        List<Wanted> wanted = c.body(new TypeToken<List<Wanted>>() { }.getType());
        List<String> failed = new ArrayList<>();
        for (Wanted w : wanted) {
            State.Canteen canteen = canteenOfSlot(c.state, c.customer, w.SlotId);
            if (w.ReservationDate == null || w.ReservationDate.length() < 10 || canteen == null || !user.rights.canteen) {
                failed.add(w.ReservationDate);
                continue;
            }
            LocalDate day = State.day(w.ReservationDate);
            State.CanteenSlot slot = canteen.slots.stream().filter(s -> s.id.equals(w.SlotId)).findFirst().get();
            State.CanteenReservation mine = reservation(c.state, user, canteen.id, day);
            if (mine != null && mine.slotId.equals(slot.id)) continue;
            if (closed(c.customer, canteen, day) || !State.workingDay(c.customer, day) || freeCount(c.state, slot, day) == 0) {
                failed.add(w.ReservationDate);
                continue;
            }
            if (mine == null) {
                mine = new State.CanteenReservation();
                mine.id = c.state.newId();
                mine.customer = user.customer;
                mine.email = user.email;
                mine.canteenId = canteen.id;
                mine.day = day;
                c.state.canteenReservations.add(mine);
            }
            mine.slotId = slot.id;
            mine.createdAt = Backend.clock.instant();
        }
        return failed;
    }

    /** Cancels the user's reservation of the canteen on each date. */
    private static Object cancel(Backend.Call c) {
        State.User user = c.auth();
        State.Canteen canteen = canteensOf(c.state, c.customer).stream().filter(k -> k.id.equals(c.q("canteenId"))).findFirst().orElse(null);
        if (canteen == null) throw new Backend.Reply(404);
        for (String date : c.qs("dates")) {
            if (date.length() < 10) continue;
            LocalDate day = State.day(date);
            State.CanteenReservation mine = reservation(c.state, user, canteen.id, day);
            if (mine != null && !closed(c.customer, canteen, day)) c.state.canteenReservations.remove(mine);
        }
        return null;
    }

    private static Map<String, Object> time(int hour, int minute) {
        return Backend.m("Hour", hour, "Minute", minute, "Second", 0, "TotalSecond", hour * 3600 + minute * 60);
    }

    /** The canteen part of ConsolidatedData. */
    static void fill(Map<String, Object> data, State state, State.Customer customer, State.User user) {
        List<State.Canteen> canteens = canteensOf(state, customer);
        List<Object> list = new ArrayList<>(), slots = new ArrayList<>(), counts = new ArrayList<>(), mine = new ArrayList<>();
        for (State.Canteen canteen : canteens) {
            list.add(Backend.m("Id", canteen.id, "CustomerId", customer.name, "Name", canteen.name,
                    "ReservationLimitTime", time(canteen.limitHour, canteen.limitMinute)));
            for (State.CanteenSlot slot : canteen.slots) {
                slots.add(Backend.m("Id", slot.id, "CanteenId", canteen.id, "Name", slot.name, "Description", "", "StartTime", time(slot.hour, slot.minute)));
                for (LocalDate day : State.planningDays(customer)) {
                    counts.add(Backend.m("SlotId", slot.id, "Date", State.iso(day),
                            "FreeSpaceCount", State.workingDay(customer, day) ? freeCount(state, slot, day) : 0));
                }
            }
        }
        state.canteenReservations.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email)
                && canteens.stream().anyMatch(k -> k.id.equals(r.canteenId)))
                .forEach(r -> mine.add(Backend.m("SlotId", r.slotId, "UserId", user.id, "CreationDate", State.iso(r.createdAt),
                        "ReservationDate", State.iso(r.day))));
        data.put("canteens", list);
        data.put("canteenSlots", slots);
        data.put("canteenFreeSpaceCounts", counts);
        data.put("myCanteenReservations", mine);
    }

    static void describe(State state, State.User user, LocalDate day, StringBuilder body) {
        state.canteenReservations.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email) && r.day.equals(day))
                .forEach(r -> state.canteens.stream().filter(k -> k.id.equals(r.canteenId)).findFirst().ifPresent(k -> k.slots.stream()
                        .filter(s -> s.id.equals(r.slotId)).findFirst().ifPresent(s -> body.append("; ").append(k.name).append(' ')
                                .append(String.format("%02d:%02d", s.hour, s.minute)).append(' ').append(s.name))));
    }
}
