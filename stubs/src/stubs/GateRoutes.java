// Stand-in for the app's backend (written from the client's calls): parking gates. The gates a
// user may open (their list and ConsolidatedData.allowedGates) and the opening itself, checked and
// logged.
package stubs;

import java.time.Instant;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class GateRoutes {
    private GateRoutes() {
    }

    static void register() {
        Backend.route("GET", "/api/ParkingGates/GetAllowed", c -> {
            State.User user = c.auth();
            return gatesJson(c.state, c.customer, user);
        });
        Backend.route("POST", "/api/parkingGates/Open", GateRoutes::open);
    }

    static List<State.Gate> allowed(State state, State.Customer customer, State.User user) {
        if (!Boolean.TRUE.equals(customer.subscription.allowGateControl) || !user.rights.parking) return List.of();
        return state.gates.stream().filter(g -> g.customer.equalsIgnoreCase(customer.name)
                && (g.users == null || g.users.stream().anyMatch(u -> u.equalsIgnoreCase(user.email)))).collect(Collectors.toList());
    }

    /** LastKeepAlive follows the real time, as the app compares it with the device's clock. */
    static List<Map<String, Object>> gatesJson(State state, State.Customer customer, State.User user) {
        return allowed(state, customer, user).stream().map(g -> Backend.m("Id", g.id, "Customer", customer.name, "AlliasId", g.alliasId,
                "Name", g.name, "ModuleType", g.moduleType, "Relay", 1, "RelayDuration", 1,
                "LastKeepAlive", State.iso(Instant.now().minusSeconds(g.online ? 10 : 3600)),
                "OnlyWorkingDays", g.onlyWorkingDays, "OwnerOnlyValidatedDays", g.ownerOnlyValidatedDays,
                "GeoLocationFiltering", g.geoLocationFiltering)).collect(Collectors.toList());
    }

    /** True when the user holds a space today: an own spot not released, or an allocated request. */
    static boolean holdsSpaceToday(State state, State.Customer customer, State.User user) {
        LocalDate today = State.today(customer);
        State.Spot own = state.ownedSpot(user);
        for (boolean morning : new boolean[] {true, false}) {
            if (own != null && PlanningRoutes.release(state.releases, own.id, today, morning) == null) return true;
            State.ParkingRequest request = PlanningRoutes.request(state, user, today, morning);
            if (request != null && request.validated) return true;
        }
        return false;
    }

    private static Object open(Backend.Call c) {
        State.User user = c.auth();
        State.Gate gate = allowed(c.state, c.customer, user).stream().filter(g -> g.id.equals(c.q("gateId"))).findFirst().orElse(null);
        LocalDate today = State.today(c.customer);
        if (gate == null) throw new Backend.Reply(403);
        if (gate.onlyWorkingDays && (!State.workingDay(c.customer, today) || user.daysOff.stream().anyMatch(d -> d.date.equals(today)))) {
            throw new Backend.Reply(403);
        }
        if (gate.ownerOnlyValidatedDays) {
            PlanningRoutes.allocate(c.state, c.customer);
            if (!holdsSpaceToday(c.state, c.customer, user)) throw new Backend.Reply(403);
        }
        State.GateOpening opening = new State.GateOpening();
        opening.gateId = gate.id;
        opening.email = user.email;
        opening.actor = c.caller.email;
        opening.at = Backend.clock.instant();
        if (c.q("latitude") != null && c.q("longitude") != null) {
            opening.latitude = Double.valueOf(c.q("latitude"));
            opening.longitude = Double.valueOf(c.q("longitude"));
        }
        c.state.gateOpenings.add(opening);
        return null;
    }
}
