// Stand-in for the app's backend (written from the client's calls): office desks. Bookings and
// releases, their allocation by desk type, free desks, the QR check-in and the
// planning periods ConsolidatedData carries (states as OfficeManager reads them).
package stubs;

import com.google.gson.reflect.TypeToken;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.Collectors;

final class OfficeRoutes {
    // OfficeManager's states
    static final int NOT_WORKING_DAY = 0, DAY_IS_OVER = 1, NEED_A_DESK = 3, NEED_A_DESK_BY_TYPE = 4,
            DOES_NOT_NEED_HIS_DESK = 5, DOES_NOT_NEED_A_DESK = 6, BUSY_BY_ANOTHER_USER = 7, ALLOCATED = 9, FULL = 10, DAY_OFF = 11;

    private OfficeRoutes() {
    }

    static void register() {
        Backend.route("PUT", "/api/parkingOffices/UpdatePlanning", OfficeRoutes::updatePlanning);
        Backend.route("GET", "/api/parkingOffices/SiteAvailabilities", OfficeRoutes::availabilities);
        Backend.route("GET", "/api/parkingOffices/CheckQRCode", OfficeRoutes::checkQRCode);
    }

    /** One booked or released half-day, as OfficeManager.OfficeRequest sends it. */
    static final class OfficeRequest {
        String DeskTypeId, Date;
        boolean NeedADesk, IsMorning;
    }

    private static Object updatePlanning(Backend.Call c) {
        State.User user = c.auth();
        if (!user.rights.office || !c.customer.subscription.officeManagement) throw new Backend.Reply(403);
        List<OfficeRequest> changes = c.body(new TypeToken<List<OfficeRequest>>() { }.getType());
        State state = c.state;
        State.Desk own = state.ownedDesk(user);
        LocalDate today = State.today(c.customer);
        int inserted = 0, updated = 0, deleted = 0;
        List<State.DeskRequest> touched = new ArrayList<>();
        for (OfficeRequest change : changes) {
            LocalDate day = State.day(change.Date);
            if (day.isBefore(today) || !State.workingDay(c.customer, day)) continue;
            if (own != null) {
                State.Release release = PlanningRoutes.release(state.deskReleases, own.id, day, change.IsMorning);
                if (!change.NeedADesk && release == null) {
                    state.deskReleases.add(PlanningRoutes.newRelease(own.id, day, change.IsMorning));
                    deleted++;
                } else if (change.NeedADesk && release != null && holder(state, own.id, day, change.IsMorning) == null) {
                    state.deskReleases.remove(release);
                    updated++;
                }
                continue;
            }
            State.DeskRequest request = request(state, user, day, change.IsMorning);
            String type = change.DeskTypeId == null || change.DeskTypeId.isEmpty() ? defaultDeskType(state, user).id : change.DeskTypeId;
            if (!change.NeedADesk) {
                if (request != null) {
                    state.deskRequests.remove(request);
                    deleted++;
                }
            } else if (request == null) {
                request = new State.DeskRequest();
                request.id = state.newId();
                request.customer = user.customer;
                request.email = user.email;
                request.day = day;
                request.morning = change.IsMorning;
                request.deskTypeId = type;
                request.createdAt = Backend.clock.instant();
                state.deskRequests.add(request);
                touched.add(request);
                inserted++;
            } else if (!type.equals(request.deskTypeId)) {
                request.deskTypeId = type;
                request.deskId = null;
                touched.add(request);
                updated++;
            }
        }
        allocate(state, c.customer);
        return Backend.m("InserteRequestCount", inserted, "UpdatedRequestCount", updated,
                "InsertedAllocationsCount", touched.stream().filter(r -> r.deskId != null).count(), "DeletedAllocationsCount", deleted);
    }

    static State.DeskRequest request(State state, State.User user, LocalDate day, boolean morning) {
        return state.deskRequests.stream().filter(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(user.email)
                && r.day.equals(day) && r.morning == morning).findFirst().orElse(null);
    }

    static State.DeskRequest holder(State state, String deskId, LocalDate day, boolean morning) {
        return state.deskRequests.stream().filter(r -> deskId.equals(r.deskId) && r.day.equals(day) && r.morning == morning)
                .findFirst().orElse(null);
    }

    static List<State.DeskType> allowedTypes(State state, State.User user) {
        return state.deskTypes.stream().filter(t -> t.customer.equalsIgnoreCase(user.customer)
                && (user.allowedDeskTypes == null || user.allowedDeskTypes.contains(t.id))).collect(Collectors.toList());
    }

    /** The type named by the user's deskTypeRequired ("Small", "Large"), else the customer's default. */
    static State.DeskType defaultDeskType(State state, State.User user) {
        List<State.DeskType> allowed = allowedTypes(state, user);
        return allowed.stream().filter(t -> t.name.equalsIgnoreCase(String.valueOf(user.deskTypeRequired))).findFirst()
                .or(() -> allowed.stream().filter(t -> t.isDefault).findFirst())
                .or(() -> allowed.stream().findFirst())
                .orElse(null);
    }

    static List<State.Desk> freeDesks(State state, State.Customer customer, LocalDate day, boolean morning, String typeId) {
        return state.desks.stream()
                .filter(d -> d.customer.equalsIgnoreCase(customer.name) && (typeId == null || typeId.equals(d.typeId)))
                .filter(d -> d.owner == null || PlanningRoutes.release(state.deskReleases, d.id, day, morning) != null)
                .filter(d -> holder(state, d.id, day, morning) == null)
                .sorted(Comparator.comparing(d -> d.owner == null))
                .collect(Collectors.toList());
    }

    /** As for parking: requests in the allocation window get a free desk of their (allowed) type, VIPs first. */
    static void allocate(State state, State.Customer customer) {
        LocalDate today = State.today(customer), end = State.allocationWindowEnd(customer);
        List<State.DeskRequest> open = state.deskRequests.stream()
                .filter(r -> r.customer.equalsIgnoreCase(customer.name) && r.deskId == null && !r.day.isBefore(today))
                .sorted(Comparator.comparing((State.DeskRequest r) -> {
                    State.User user = state.user(r.customer, r.email);
                    return user == null || !user.vipOfficeUser;
                }).thenComparing(r -> r.createdAt))
                .collect(Collectors.toList());
        for (State.DeskRequest request : open) {
            request.full = false;
            if (request.day.isAfter(end)) continue;
            State.User user = state.user(request.customer, request.email);
            boolean allowed = user != null && allowedTypes(state, user).stream().anyMatch(t -> t.id.equals(request.deskTypeId));
            List<State.Desk> free = allowed ? freeDesks(state, customer, request.day, request.morning, request.deskTypeId) : List.of();
            if (free.isEmpty()) {
                request.full = true;
            } else {
                request.deskId = free.get(0).id;
            }
        }
    }

    static Map<String, Object> deskJson(State state, State.Desk desk) {
        if (desk == null) return null;
        State.User owner = desk.owner == null ? null : state.user(desk.customer, desk.owner);
        return Backend.m("Id", desk.id, "CustomerId", desk.customer, "Name", desk.name, "Description", "", "TypeId", desk.typeId,
                "OwnerId", owner == null ? null : owner.id, "Usable", true, "DeskComment", Objects.requireNonNullElse(desk.comment, ""),
                "DeskCommentChecked", false, "ScanMode", desk.scanMode);
    }

    private static Map<String, Object> person(State.User user) {
        return user == null ? null : Backend.m("Id", user.id, "Email", user.email, "Name", user.name);
    }

    /** ConsolidatedData.myOfficeReservations: one period per working half-day of the planning weeks. */
    static Map<String, Object> planning(State state, State.Customer customer, State.User user) {
        allocate(state, customer);
        State.Desk own = state.ownedDesk(user);
        LocalDate today = State.today(customer);
        List<Object> periods = new ArrayList<>();
        List<LocalDate> days = State.planningDays(customer);
        for (LocalDate day : days) {
            for (boolean morning : new boolean[] {true, false}) {
                Map<String, Object> period = Backend.m("Day", State.iso(day), "IsMorning", morning, "IsDefaultNeed", own != null,
                        "AdminLocked", false, "MapToken", customer.deskMapToken);
                periods.add(period);
                boolean off = user.daysOff.stream().anyMatch(d -> d.date.equals(day) && d.morning == morning);
                if (customer.bankHolidays.contains(day)) {
                    period.put("State", NOT_WORKING_DAY);
                } else if (off) {
                    period.put("State", DAY_OFF);
                } else if (own != null) {
                    period.put("RequestedDeskTypeId", own.typeId);
                    State.DeskRequest holder = holder(state, own.id, day, morning);
                    if (PlanningRoutes.release(state.deskReleases, own.id, day, morning) == null) {
                        period.put("State", ALLOCATED);
                        period.put("AllocatedDesk", deskJson(state, own));
                    } else if (holder != null) {
                        period.put("State", BUSY_BY_ANOTHER_USER);
                        period.put("BusyByAnotherUser", person(state.user(holder.customer, holder.email)));
                    } else {
                        period.put("State", day.isBefore(today) ? DAY_IS_OVER : DOES_NOT_NEED_HIS_DESK);
                    }
                } else {
                    State.DeskRequest request = request(state, user, day, morning);
                    if (request == null) {
                        period.put("State", day.isBefore(today) ? DAY_IS_OVER : DOES_NOT_NEED_A_DESK);
                        continue;
                    }
                    period.put("RequestedDeskTypeId", request.deskTypeId);
                    if (request.deskId != null) {
                        State.Desk desk = state.byId(state.desks, request.deskId, d -> d.id);
                        period.put("State", ALLOCATED);
                        period.put("AllocatedDesk", deskJson(state, desk));
                        if (desk.owner != null) period.put("AllocatedDeskOwner", person(state.user(desk.customer, desk.owner)));
                    } else {
                        period.put("State", request.full ? FULL : request.deskTypeId == null ? NEED_A_DESK : NEED_A_DESK_BY_TYPE);
                    }
                }
            }
        }
        return Backend.m("UserId", user.id, "FromDay", days.isEmpty() ? null : State.iso(days.get(0)),
                "ToDay", days.isEmpty() ? null : State.iso(days.get(days.size() - 1)), "OwnedDesk", deskJson(state, own), "Periods", periods);
    }

    static int freeCount(State state, State.Customer customer, LocalDate day, boolean morning) {
        if (!State.workingDay(customer, day)) return 0;
        long waiting = state.deskRequests.stream().filter(r -> r.customer.equalsIgnoreCase(customer.name) && r.day.equals(day)
                && r.morning == morning && r.deskId == null && !r.full).count();
        return (int) Math.max(0, freeDesks(state, customer, day, morning, null).size() - waiting);
    }

    private static Object availabilities(Backend.Call c) {
        c.auth();
        allocate(c.state, c.customer);
        LocalDate from = State.day(Objects.requireNonNullElse(c.q("fromDate"), State.today(c.customer).toString()));
        LocalDate to = State.day(Objects.requireNonNullElse(c.q("toDate"), from.toString()));
        List<Object> answer = new ArrayList<>();
        for (LocalDate day = from; !day.isAfter(to) && answer.size() < 400; day = day.plusDays(1)) {
            if (!c.customer.workingDays.contains(day.getDayOfWeek().getValue())) continue;
            answer.add(Backend.m("reservationDate", State.iso(day), "FreeSpaces_AM", freeCount(c.state, c.customer, day, true),
                    "FreeSpaces_PM", freeCount(c.state, c.customer, day, false)));
        }
        return answer;
    }

    /** The desks the user holds today (either half). */
    static List<State.Desk> todaysDesks(State state, State.Customer customer, State.User user) {
        LocalDate today = State.today(customer);
        State.Desk own = state.ownedDesk(user);
        List<State.Desk> desks = new ArrayList<>();
        for (boolean morning : new boolean[] {true, false}) {
            if (own != null && PlanningRoutes.release(state.deskReleases, own.id, today, morning) == null) desks.add(own);
            State.DeskRequest request = request(state, user, today, morning);
            if (request != null && request.deskId != null) desks.add(state.byId(state.desks, request.deskId, d -> d.id));
        }
        return desks;
    }

    /** The QR check-in: true only for the code of a desk the user holds today. */
    private static Object checkQRCode(Backend.Call c) {
        State.User user = c.auth();
        String data = Objects.requireNonNullElse(c.q("QRCodeData"), "").trim();
        return todaysDesks(c.state, c.customer, user).stream()
                .anyMatch(d -> Objects.requireNonNullElse(d.qrCode, d.id).equals(data));
    }

    static void describe(State state, State.User user, LocalDate day, StringBuilder body) {
        if (state.desks.stream().noneMatch(d -> d.customer.equalsIgnoreCase(user.customer))) return;
        State.Desk own = state.ownedDesk(user);
        for (boolean morning : new boolean[] {true, false}) {
            String text;
            if (own != null) {
                text = PlanningRoutes.release(state.deskReleases, own.id, day, morning) == null ? "your desk " + own.name : "your desk released";
            } else {
                State.DeskRequest request = request(state, user, day, morning);
                text = request == null ? "none" : request.deskId != null ? "desk " + state.byId(state.desks, request.deskId, d -> d.id).name
                        : request.full ? "office full" : "pending";
            }
            body.append(morning ? "; desk morning " : ", afternoon ").append(text);
        }
    }
}
