// Stand-in for the app's backend (written from the client's calls): ConsolidatedData, the
// whole picture the app builds its screens from, computed from the state for the signed-in user
// (or the colleague named by onbehalfof).
package stubs;

import com.google.gson.JsonObject;

import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

final class ConsolidatedData {
    private static final List<String> COUNT_NAMES = List.of("standardSpaces", "electricSpaces", "disabilitySpaces", "bicycleSpaces",
            "motorbikeSpaces", "smallSpaces", "bigSpaces", "carpoolingSpaces", "electricBicycleSpaces", "electricDisabilitySpaces",
            "electricMotorbikeSpaces");
    private static final List<String> SPOT_FLAGS = List.of("", "electricSpot", "disabilitySpot", "bicycle", "motorbike", "smallVehicle",
            "bigVehicle", "carpooling", "electricBicycle", "electricDisability", "electricMotorbike");
    private static final List<String> DAY_NAMES = List.of("monday", "tuesday", "wednesday", "thursday", "friday", "saturday", "sunday");

    private ConsolidatedData() {
    }

    static void register() {
        Backend.route("GET", "/api/parking/ConsolidatedData", ConsolidatedData::get);
    }

    private static Object get(Backend.Call c) {
        State.User user = c.auth();
        State state = c.state;
        State.Customer customer = c.customer;
        PlanningRoutes.allocate(state, customer);
        Map<String, Object> data = new LinkedHashMap<>();
        data.put("customerDateTime", State.iso(Backend.clock.instant()));
        Map<String, Object> me = AccountRoutes.userJson(state, user);
        if (user != c.caller) me.put("passwordHash", "");
        data.put("myUser", me);
        data.put("mySubscription", subscription(customer));
        data.put("myRights", Backend.m("ParkingApplication", user.rights.parking, "OfficeApplication", user.rights.office,
                "CanteenApplication", user.rights.canteen, "ResourceApplication", user.rights.resource));
        Map<String, Object> workingDays = new LinkedHashMap<>();
        for (int i = 0; i < 7; i++) workingDays.put(DAY_NAMES.get(i), customer.workingDays.contains(i + 1));
        data.put("myWorkingDays", workingDays);
        int[] profile = customer.workingDays.stream().mapToInt(d -> d % 7).sorted().toArray();
        data.put("myWorkingDaysProfile", Backend.m("ProfileName", "Default", "WorkingMorningsOddWeeks", profile,
                "WorkingAfternoonsOddWeeks", profile, "WorkingMorningsEvenWeeks", profile, "WorkingAfternoonsEvenWeeks", profile));
        data.put("bankHolidays", customer.bankHolidays.stream().map(State::iso).collect(Collectors.toList()));
        data.put("myDaysOff", user.daysOff.stream().map(d -> Backend.m("Customer", customer.name, "Email", user.email,
                "Date", State.iso(d.date), "Morning", d.morning)).collect(Collectors.toList()));
        Map<String, Object> counts = Backend.m("customerName", customer.name);
        List<State.Spot> spots = state.spots.stream().filter(s -> s.customer.equalsIgnoreCase(customer.name)).collect(Collectors.toList());
        for (int type = 0; type < COUNT_NAMES.size(); type++) {
            int code = type;
            counts.put(COUNT_NAMES.get(type), spots.stream().filter(s -> State.typeCode(s.type) == code).count());
        }
        data.put("countTypeOfSpots", counts);
        State.Spot own = state.ownedSpot(user);
        if (own != null) {
            Map<String, Object> characteristics = Backend.m("Id", own.id, "customer", customer.name, "userID", user.id,
                    "userEmail", user.email, "groupSpot", "");
            for (int type = 1; type < SPOT_FLAGS.size(); type++) characteristics.put(SPOT_FLAGS.get(type), State.typeCode(own.type) == type);
            data.put("myParkingSpotCharacteristics", characteristics);
        }
        if (user.parkingCredits != null) data.put("parkingCredits", credits(state, customer, user));
        data.put("myParkingRequests", requests(state, customer, user));
        data.put("myParkingReservations", own == null ? List.of() : reservations(state, customer, user, own));
        data.put("mapToken", customer.mapToken);
        boolean office = customer.subscription.officeManagement && state.desks.stream().anyMatch(d -> d.customer.equalsIgnoreCase(customer.name));
        data.put("isOfficeInitialized", office);
        if (office) {
            data.put("myOfficeReservations", OfficeRoutes.planning(state, customer, user));
            data.put("deskTypeRequiredByDefault", deskTypeJson(OfficeRoutes.defaultDeskType(state, user)));
            data.put("myAllowedDeskTypes", OfficeRoutes.allowedTypes(state, user).stream().map(ConsolidatedData::deskTypeJson)
                    .collect(Collectors.toList()));
            data.put("deskMapToken", customer.deskMapToken);
        }
        CanteenRoutes.fill(data, state, customer, user);
        ResourceRoutes.fill(data, state, customer, user);
        data.put("chargingStations", Boolean.TRUE.equals(customer.subscription.chargingStationsManagement)
                ? state.connectors.stream().filter(k -> k.customer.equalsIgnoreCase(customer.name)).collect(Collectors.toList()) : List.of());
        data.put("allowedGates", GateRoutes.gatesJson(state, customer, user));
        data.put("mySites", LoginRoutes.customersOf(state, c.caller.email, c.caller.passwordHash));
        data.put("userDelegations", c.caller.delegations.stream().map(email -> state.user(customer.name, email)).filter(Objects::nonNull)
                .map(u -> Backend.m("name", u.name, "email", u.email)).collect(Collectors.toList()));
        data.put("myCarPlates", AccountRoutes.platesJson(state, user));
        data.put("myUserTermsAcceptanceDate", user.termsAcceptedAt);
        data.put("globalNotifications", List.of());
        return data;
    }

    private static JsonObject subscription(State.Customer customer) {
        JsonObject json = Backend.GSON.toJsonTree(customer.subscription).getAsJsonObject();
        json.addProperty("customerName", customer.name);
        json.addProperty("timeZoneName", customer.subscription.timeZoneNameOlson);
        json.addProperty("timeZoneDifference", State.now(customer).getOffset().getTotalSeconds() / 3600);
        json.addProperty("workingDays", customer.workingDays.size());
        json.addProperty("registrationDomains", "");
        json.addProperty("identityProvider", "");
        json.addProperty("userCanRegister", false);
        json.addProperty("allowWorkingdaysManagement", false);
        json.addProperty("contractExpirationDate", State.iso(State.today(customer).plusDays(customer.contractDaysLeft)));
        if (customer.termsActivationDate != null) {
            json.add("termsOfUse", Backend.GSON.toJsonTree(Backend.m("Id", customer.name + "-terms", "Customer", customer.name,
                    "Language", "en", "ActivationDate", customer.termsActivationDate, "FileName", "terms.pdf",
                    "UploadDate", customer.termsActivationDate)));
        }
        return json;
    }

    private static Map<String, Object> credits(State state, State.Customer customer, State.User user) {
        LocalDate today = State.today(customer);
        return Backend.m("periodSettings", Backend.m("PeriodType", 2, "PeriodQuantity", 1),
                "periodicProfileParkingSpaceType", user.parkingCredits.periodicProfileParkingSpaceType,
                "settingsDays", user.parkingCredits.settingsDays, "currentPeriodDays", PlanningRoutes.usedCredits(state, user, today),
                "currentPeriodStart", State.iso(today.withDayOfMonth(1)),
                "currentPeriodStop", State.iso(today.with(TemporalAdjusters.lastDayOfMonth())));
    }

    private static List<Object> requests(State state, State.Customer customer, State.User user) {
        LocalDate first = State.today(customer).with(java.time.DayOfWeek.MONDAY);
        List<Object> list = new ArrayList<>();
        PlanningRoutes.requestsOf(state, user).filter(r -> !r.day.isBefore(first))
                .sorted(Comparator.comparing((State.ParkingRequest r) -> r.day).thenComparing(r -> !r.morning))
                .forEach(r -> {
                    State.Spot spot = r.spotId == null ? null : state.byId(state.spots, r.spotId, s -> s.id);
                    State.User owner = spot == null || spot.owner == null ? null : state.user(customer.name, spot.owner);
                    list.add(Backend.m("reservationDate", State.iso(r.day), "morning", r.morning, "validated", r.validated,
                            "parkingFull", r.parkingFull, "noMoreParkingCredits", r.noMoreCredits,
                            "parkingSpaceType", spot == null ? r.type : State.typeCode(spot.type), "TypeOfParkingSpaceRequested", r.type,
                            "allocatedSpot", spot == null ? "" : spot.name, "allocatedSpotId", spot == null ? "" : spot.id,
                            "parkingSpaceComment", "", "useCommentRatherThanID", false,
                            "parkingSpaceOwnerName", owner == null ? "" : owner.name, "parkingSpaceOwnerEmail", owner == null ? "" : owner.email,
                            "parkingSpaceUnallocated", false, "lockedByAdmin", false, "ThirdPartyCarpooling", false, "Locked", false,
                            "AssignedWithOverflow", false, "processingDate", State.iso(Objects.requireNonNullElse(r.processedAt, r.createdAt)),
                            "MapToken", customer.mapToken));
                });
        return list;
    }

    /** An owner's spot, one entry per working half-day of the planning weeks. */
    private static List<Object> reservations(State state, State.Customer customer, State.User user, State.Spot own) {
        List<Object> list = new ArrayList<>();
        for (LocalDate day : State.planningDays(customer)) {
            if (customer.bankHolidays.contains(day)) continue;
            for (boolean morning : new boolean[] {true, false}) {
                State.ParkingRequest holder = PlanningRoutes.holder(state, own.id, day, morning);
                State.User taker = holder == null ? null : state.user(customer.name, holder.email);
                list.add(Backend.m("ID", own.id + "-" + day + (morning ? "-AM" : "-PM"), "userID", user.id,
                        "processingDate", State.iso(day.atStartOfDay(State.zone(customer)).toInstant()),
                        "reservationDate", State.iso(day), "morning", morning,
                        "usingSpace", PlanningRoutes.release(state.releases, own.id, day, morning) == null,
                        "affectedToEmail", holder == null ? "" : holder.email, "affectedToName", taker == null ? "" : taker.name,
                        "customerName", customer.name, "adminLock", false, "ssoAuthentication", false, "Locked", false));
            }
        }
        return list;
    }

    private static Map<String, Object> deskTypeJson(State.DeskType type) {
        return type == null ? null : Backend.m("Id", type.id, "CustomerId", type.customer, "IsDefault", type.isDefault, "Type", type.type,
                "Name", type.name, "NeedsUserApproval", false);
    }
}
