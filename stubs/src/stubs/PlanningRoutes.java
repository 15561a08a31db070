// Stand-in for the app's backend (written from the client's calls): parking requests and releases,
// their allocation to spots, free counts, the space-type footnote and the confirmation and
// cancellation mails.
package stubs;

import com.google.gson.reflect.TypeToken;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;
import java.util.stream.Stream;

final class PlanningRoutes {
    private PlanningRoutes() {
    }

    static void register() {
        Backend.route("PUT", "/api/parking/UpdateParkingRequests", PlanningRoutes::updateRequests);
        Backend.route("GET", "/api/parking/PlanningAllTypes", PlanningRoutes::planning);
        Backend.route("GET", "/api/Translation/SelectParkingSpaceType", PlanningRoutes::translations);
        Backend.route("GET", "/api/ParkingUsers/UserReservationsEmail", PlanningRoutes::confirmationMail);
        Backend.route("POST", "/api/parkingUsers/UserCancelationEmail", PlanningRoutes::cancellationMail);
    }

    /** One requested half-day, as Requests.reservationDate sends it. */
    static final class Change {
        String date;
        boolean morning, usingSpace;
        int spotTypeRequested = -1;
    }

    /** Requesters ask for or cancel a half-day; owners release or take back their spot. Answers the count changed. */
    private static Object updateRequests(Backend.Call c) {
        State.User user = c.auth();
        if (!user.rights.parking) throw new Backend.Reply(403);
        List<Change> changes = c.body(new TypeToken<List<Change>>() { }.getType());
        State state = c.state;
        State.Spot own = state.ownedSpot(user);
        LocalDate today = State.today(c.customer);
        int changed = 0;
        for (Change change : changes) {
            LocalDate day = State.day(change.date);
            if (day.isBefore(today) || !State.workingDay(c.customer, day)) continue;
            if (own != null) {
                State.Release release = release(state.releases, own.id, day, change.morning);
                if (!change.usingSpace && release == null) {
                    state.releases.add(newRelease(own.id, day, change.morning));
                    changed++;
                } else if (change.usingSpace && release != null && holder(state, own.id, day, change.morning) == null) {
                    state.releases.remove(release);
                    changed++;
                }
                continue;
            }
            State.ParkingRequest request = request(state, user, day, change.morning);
            int type = change.spotTypeRequested >= 0 && change.spotTypeRequested < State.TYPES.size()
                    ? change.spotTypeRequested : State.typeCode(user.vehicle);
            if (!change.usingSpace) {
                if (request != null) {
                    state.parkingRequests.remove(request);
                    changed++;
                }
            } else if (request == null) {
                request = new State.ParkingRequest();
                request.id = state.newId();
                request.customer = user.customer;
                request.email = user.email;
                request.day = day;
                request.morning = change.morning;
                request.type = type;
                request.createdAt = Backend.clock.instant();
                state.parkingRequests.add(request);
                changed++;
            } else if (request.type != type) {
                request.type = type;
                request.spotId = null;
                request.validated = false;
                changed++;
            }
        }
        allocate(state, c.customer);
        return changed;
    }

    static State.Release release(List<State.Release> releases, String id, LocalDate day, boolean morning) {
        return releases.stream().filter(r -> r.id.equals(id) && r.day.equals(day) && r.morning == morning).findFirst().orElse(null);
    }

    static State.Release newRelease(String id, LocalDate day, boolean morning) {
        State.Release release = new State.Release();
        release.id = id;
        release.day = day;
        release.morning = morning;
        return release;
    }

    static State.ParkingRequest request(State state, State.User user, LocalDate day, boolean morning) {
        return state.parkingRequests.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email)
                && r.day.equals(day) && r.morning == morning).findFirst().orElse(null);
    }

    /** The request that holds this spot for the half-day, if any. */
    static State.ParkingRequest holder(State state, String spotId, LocalDate day, boolean morning) {
        return state.parkingRequests.stream().filter(r -> spotId.equals(r.spotId) && r.day.equals(day) && r.morning == morning)
                .findFirst().orElse(null);
    }

    /** Spots of the type free for the half-day: owners' released spots first, then unowned ones. */
    static List<State.Spot> freeSpots(State state, State.Customer customer, LocalDate day, boolean morning, int type) {
        return state.spots.stream()
                .filter(s -> s.customer.equalsIgnoreCase(customer.name) && State.typeCode(s.type) == type)
                .filter(s -> s.owner == null || release(state.releases, s.id, day, morning) != null)
                .filter(s -> holder(state, s.id, day, morning) == null)
                .sorted(Comparator.comparing(s -> s.owner == null))
                .collect(Collectors.toList());
    }

    /**
     * Gives the open requests of the allocation window (today .. today + additionalBusinessDaysForAllocation
     * working days) a free spot of their type, priority users first, else marks them full or out of credits;
     * later requests stay pending.
     */
    static void allocate(State state, State.Customer customer) {
        LocalDate today = State.today(customer), end = State.allocationWindowEnd(customer);
        List<State.ParkingRequest> open = state.parkingRequests.stream()
                .filter(r -> r.customer.equalsIgnoreCase(customer.name) && r.spotId == null && !r.day.isBefore(today))
                .sorted(Comparator.comparing((State.ParkingRequest r) -> !priority(state, r)).thenComparing(r -> r.createdAt))
                .collect(Collectors.toList());
        for (State.ParkingRequest request : open) {
            request.validated = false;
            request.parkingFull = false;
            request.noMoreCredits = false;
            if (request.day.isAfter(end)) continue;
            request.processedAt = Backend.clock.instant();
            if (creditsExhausted(state, customer, request)) {
                request.noMoreCredits = true;
                continue;
            }
            List<State.Spot> free = freeSpots(state, customer, request.day, request.morning, request.type);
            if (free.isEmpty()) {
                request.parkingFull = true;
            } else {
                request.spotId = free.get(0).id;
                request.validated = true;
            }
        }
    }

    private static boolean priority(State state, State.ParkingRequest request) {
        State.User user = state.user(request.customer, request.email);
        return user != null && (user.priorityUser || user.vipUser);
    }

    /** Space types a credit profile covers (the client's SpaceTypeHelper), as type codes. */
    static Set<Integer> creditTypes(int profile) {
        switch (profile) {
            case 1: return Set.of(0, 5, 6);
            case 2: return Set.of(1);
            case 4: return Set.of(3);
            case 8: return Set.of(8);
            case 16: return Set.of(4);
            case 32: return Set.of(10);
            default: return Set.of(0, 5, 6, 1, 3, 8, 4, 10);
        }
    }

    /** Days used in the calendar month of the day: half a day for each allocated half-day of a covered type. */
    static double usedCredits(State state, State.User user, LocalDate day) {
        Set<Integer> covered = creditTypes(user.parkingCredits.periodicProfileParkingSpaceType);
        return 0.5 * state.parkingRequests.stream().filter(r -> r.email.equalsIgnoreCase(user.email) && r.customer.equalsIgnoreCase(user.customer)
                && r.validated && covered.contains(r.type) && r.day.getYear() == day.getYear() && r.day.getMonth() == day.getMonth()).count();
    }

    private static boolean creditsExhausted(State state, State.Customer customer, State.ParkingRequest request) {
        State.User user = state.user(customer.name, request.email);
        if (user == null || user.parkingCredits == null || !creditTypes(user.parkingCredits.periodicProfileParkingSpaceType).contains(request.type)) {
            return false;
        }
        return usedCredits(state, user, request.day) + 0.5 > user.parkingCredits.settingsDays;
    }

    /** Free spaces of a type for a half-day: free spots less the requests still waiting for that type. */
    static int freeCount(State state, State.Customer customer, LocalDate day, boolean morning, int type) {
        if (customer.bankHolidays.contains(day)) return 0;
        long waiting = state.parkingRequests.stream().filter(r -> r.customer.equalsIgnoreCase(customer.name) && r.day.equals(day)
                && r.morning == morning && r.type == type && r.spotId == null && !r.parkingFull && !r.noMoreCredits).count();
        return (int) Math.max(0, freeSpots(state, customer, day, morning, type).size() - waiting);
    }

    /** The free counts' typeOfSpace is the index in Availabilities' list, where Motorbike (3) and Bicycle (4) swap places. */
    static int typeOfE18Index(int index) {
        return index == 3 ? 4 : index == 4 ? 3 : index;
    }

    private static Object planning(Backend.Call c) {
        c.auth();
        allocate(c.state, c.customer);
        List<Object> answer = new ArrayList<>();
        for (LocalDate day : State.planningDays(c.customer)) {
            for (int index = 0; index < State.TYPES.size(); index++) {
                int type = typeOfE18Index(index);
                answer.add(Backend.m("reservationDate", State.iso(day), "freeSpacesAM", freeCount(c.state, c.customer, day, true, type),
                        "freeSpacesPM", freeCount(c.state, c.customer, day, false, type), "typeOfSpace", index));
            }
        }
        return answer;
    }

    private static Object translations(Backend.Call c) {
        State.User user = c.auth();
        if (user.parkingCredits == null) return List.of();
        String text = user.language.toLowerCase().startsWith("fr") ? "Soumis aux règles de crédits" : "Subject to credit rules";
        return List.of(Backend.m("Key", "SubjectToCreditRules", "Translation", text));
    }

    /** What the user holds on a half-day, in words, for the mails. */
    static String parkingText(State state, State.User user, LocalDate day, boolean morning) {
        State.Spot own = state.ownedSpot(user);
        if (own != null) {
            if (release(state.releases, own.id, day, morning) == null) return "your space " + own.name;
            State.ParkingRequest holder = holder(state, own.id, day, morning);
            return holder == null ? "your space " + own.name + " released" : "your space " + own.name + " given to " + holder.email;
        }
        State.ParkingRequest request = request(state, user, day, morning);
        if (request == null) return "no request";
        if (request.validated) return "space " + state.byId(state.spots, request.spotId, s -> s.id).name;
        return request.parkingFull ? "parking full" : request.noMoreCredits ? "no more credits" : "pending";
    }

    private static Object confirmationMail(Backend.Call c) {
        State.User user = c.auth();
        Set<LocalDate> days = c.qs("dates").stream().filter(d -> d.length() >= 10).map(State::day).collect(Collectors.toCollection(TreeSet::new));
        if (user.noConfirmationEmail || days.isEmpty()) return null;
        StringBuilder body = new StringBuilder("Your reservations:\n");
        for (LocalDate day : days) {
            body.append(day).append(": parking morning ").append(parkingText(c.state, user, day, true))
                    .append(", afternoon ").append(parkingText(c.state, user, day, false));
            OfficeRoutes.describe(c.state, user, day, body);
            CanteenRoutes.describe(c.state, user, day, body);
            body.append('\n');
        }
        Backend.mail(user.email, "confirmation", "Your reservations", body.toString());
        return null;
    }

    static final class CancelledHalfDay {
        String CancelationDate;
        boolean Morning;
    }

    static final class CancelledResource {
        String Id, Name, ReservationDate;
    }

    static final class Cancellations {
        List<CancelledHalfDay> ParkingDates, CanteenDates, OfficeDates;
        List<CancelledResource> ResourceReservations;
    }

    private static Object cancellationMail(Backend.Call c) {
        State.User user = c.auth();
        Cancellations lists = c.body(Cancellations.class);
        if (user.noConfirmationEmail) return null;
        StringBuilder body = new StringBuilder();
        Map<String, List<CancelledHalfDay>> halfDays = new LinkedHashMap<>();
        halfDays.put("Parking", lists.ParkingDates);
        halfDays.put("Office", lists.OfficeDates);
        halfDays.put("Canteen", lists.CanteenDates);
        halfDays.forEach((kind, list) -> {
            for (CancelledHalfDay half : Objects.requireNonNullElse(list, List.<CancelledHalfDay>of())) {
                if (half.CancelationDate == null || half.CancelationDate.length() < 10) continue;
                body.append(kind).append(' ').append(State.day(half.CancelationDate))
                        .append(kind.equals("Canteen") ? "" : half.Morning ? " morning" : " afternoon").append('\n');
            }
        });
        for (CancelledResource resource : Objects.requireNonNullElse(lists.ResourceReservations, List.<CancelledResource>of())) {
            body.append("Resource ").append(Objects.requireNonNullElse(resource.Name, resource.Id)).append(' ')
                    .append(Objects.requireNonNullElse(resource.ReservationDate, "")).append('\n');
        }
        if (body.length() > 0) Backend.mail(user.email, "cancellation", "Your cancellations", "Cancelled:\n" + body);
        return null;
    }

    static Stream<State.ParkingRequest> requestsOf(State state, State.User user) {
        return state.parkingRequests.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email));
    }
}
