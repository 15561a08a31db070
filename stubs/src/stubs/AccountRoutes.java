// Stand-in for the app's backend (written from the client's calls): the user's account. Language,
// profile and password, deletion, terms acceptance, mail preferences, push tokens, car plates and
// incident reports.
package stubs;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class AccountRoutes {
    // Enumerations.CarPlateError
    static final int PLATE_NOT_SET = -1, MAXIMUM_REACHED = -3, DUPLICATE = -4, COUNTRY_MISSING = -6, UNAUTHORIZED_WITH_EMAIL = -10;
    private static final long RETRY_NANOS = 30_000_000_000L;

    private AccountRoutes() {
    }

    static void register() {
        Backend.route("POST", "/api/ParkingUsers/SetUserLanguage", c -> {
            c.auth().language = c.body(String.class);
            return null;
        });
        Backend.route("POST", "/api/parking/User", AccountRoutes::updateUser);
        Backend.route("DELETE", "/api/parking/User", AccountRoutes::deleteUser);
        Backend.route("POST", "/api/parking/TermsOfUseUserAcceptance", c -> {
            c.auth().termsAcceptedAt = State.iso(Backend.clock.instant());
            return null;
        });
        Backend.route("POST", "/api/ParkingUsers/UpdateEmailPreferences", c -> {
            State.User user = c.auth();
            user.noWeeklyReminderEmail = c.flag("noWeeklyReminder");
            user.noConfirmationEmail = c.flag("noConfirmationEmail");
            user.noAllocationEmail = c.flag("noAllocationEmail");
            return null;
        });
        Backend.route("GET", "/api/parking/AndroidTokenID", AccountRoutes::registerToken);
        Backend.route("DELETE", "/api/parking/AndroidTokenID", c -> {
            State.User user = c.auth();
            c.state.pushTokens.removeIf(t -> t.token.equals(c.q("tokenID")) && t.email.equalsIgnoreCase(user.email));
            return null;
        });
        Backend.route("GET", "/api/parking/CarPlates", c -> platesJson(c.state, ownPlatesUser(c)));
        Backend.route("POST", "/api/parking/CarPlate", AccountRoutes::addPlate);
        Backend.route("DELETE", "/api/parking/CarPlate", c -> {
            State.User user = ownPlatesUser(c);
            user.plates.removeIf(p -> normalized(p.carPlate).equals(normalized(c.q("carPlate")))
                    && p.carPlateCountry.equalsIgnoreCase(String.valueOf(c.q("carPlateCountry"))));
            return null;
        });
        Backend.route("POST", "/api/parking/ReportIncident", AccountRoutes::reportIncident);
    }

    /** ConsolidatedData.myUser and the profile update's answer: the client's carSpotUser. */
    static Map<String, Object> userJson(State state, State.User user) {
        State.Spot own = state.ownedSpot(user);
        int type = State.typeCode(user.vehicle);
        return Backend.m("Id", user.id, "customerName", state.customer(user.customer).name, "email", user.email,
                "passwordHash", user.passwordHash, "language", user.language, "name", user.name,
                "parkingSpace", own == null ? "" : own.name, "parkingSpaceComment", "", "useCommentRatherThanID", false,
                "administrator", user.administrator, "readOnlyAdministrator", false, "priorityUser", user.priorityUser,
                "vipUser", user.vipUser, "vipOfficeUser", user.vipOfficeUser,
                "electricVehicle", type == 1, "electricSpotNotMandatory", false, "disabilitySpot", type == 2, "disabilitySpotNotMandatory", false,
                "bicycle", type == 3, "motorbike", type == 4, "smallVehicle", type == 5, "bigVehicle", type == 6, "carpoolVehicle", type == 7,
                "electricBicycle", type == 8, "electricDisability", type == 9, "electricMotorbike", type == 10,
                "nonAffectedSpot", false, "SortingWeight", 0, "userLock", user.status.equals("locked"),
                "pendingApproval", user.status.equals("pending"), "disabledAccount", user.status.equals("disabled"),
                "deskTypeRequired", user.deskTypeRequired, "sensorId", "", "authenticationErrorCount", 0, "workingTime", 1.0, "shiftWork", false,
                "noWeeklyReminderEmail", user.noWeeklyReminderEmail, "noConfirmationEmail", user.noConfirmationEmail,
                "noAllocationEmail", user.noAllocationEmail);
    }

    /** The profile update's body: UserModels.UpdatedUser, or UpdatedUserWithTypeOfSpace with the vehicle flags. */
    static final class UpdatedUser {
        String UserEmail, UserName, Spot, Language, PasswordHash;
        Boolean HasPriority, IsAdmin, noWeeklyReminder, noConfirmationEmail, noAllocationEmail;
        Boolean electricVehicle, disabilitySpot, bicycle, motorbike, smallVehicle, bigVehicle, carpoolVehicle,
                electricBicycle, electricDisability, electricMotorbike;
    }

    private static Object updateUser(Backend.Call c) {
        State.User user = c.auth();
        UpdatedUser update = c.body(UpdatedUser.class);
        if (!user.email.equalsIgnoreCase(String.valueOf(update.UserEmail))) throw new Backend.Reply(403);
        if (update.UserName == null || update.UserName.isBlank()) throw new Backend.Reply(400);
        Boolean[] flags = {null, update.electricVehicle, update.disabilitySpot, update.bicycle, update.motorbike, update.smallVehicle,
                update.bigVehicle, update.carpoolVehicle, update.electricBicycle, update.electricDisability, update.electricMotorbike};
        List<Integer> chosen = java.util.stream.IntStream.range(1, flags.length).filter(i -> Boolean.TRUE.equals(flags[i])).boxed()
                .collect(Collectors.toList());
        if (chosen.size() > 1) throw new Backend.Reply(400);
        if (update.electricVehicle != null) user.vehicle = State.TYPES.get(chosen.isEmpty() ? 0 : chosen.get(0));
        user.name = update.UserName.trim();
        if (update.Language != null && !update.Language.isEmpty()) user.language = update.Language;
        if (update.noWeeklyReminder != null) user.noWeeklyReminderEmail = update.noWeeklyReminder;
        if (update.noConfirmationEmail != null) user.noConfirmationEmail = update.noConfirmationEmail;
        if (update.noAllocationEmail != null) user.noAllocationEmail = update.noAllocationEmail;
        if (update.PasswordHash != null && update.PasswordHash.matches("[0-9a-fA-F]{40}")) {
            LoginRoutes.setPassword(c.state, user.email, update.PasswordHash.toLowerCase());
        }
        return userJson(c.state, user);
    }

    /** The user leaves this customer; what they held is freed. */
    private static Object deleteUser(Backend.Call c) {
        State.User caller = c.auth();
        String email = String.valueOf(c.q("UserEmailToDelete"));
        State.User user = c.state.user(caller.customer, email);
        if (user == null) throw new Backend.Reply(404);
        if (user != caller && !caller.administrator) throw new Backend.Reply(403);
        State state = c.state;
        state.users.remove(user);
        state.parkingRequests.removeIf(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(email));
        state.deskRequests.removeIf(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(email));
        state.canteenReservations.removeIf(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(email));
        state.resourceReservations.removeIf(r -> r.customer.equalsIgnoreCase(user.customer) && r.email.equalsIgnoreCase(email));
        state.pushTokens.removeIf(t -> t.customer.equalsIgnoreCase(user.customer) && t.email.equalsIgnoreCase(email));
        state.spots.stream().filter(s -> s.customer.equalsIgnoreCase(user.customer) && email.equalsIgnoreCase(s.owner)).forEach(s -> s.owner = null);
        state.desks.stream().filter(d -> d.customer.equalsIgnoreCase(user.customer) && email.equalsIgnoreCase(d.owner)).forEach(d -> d.owner = null);
        return null;
    }

    private static Object registerToken(Backend.Call c) {
        State.User user = c.auth();
        String token = c.q("tokenID");
        if (token == null || token.isEmpty()) throw new Backend.Reply(400);
        c.state.pushTokens.removeIf(t -> t.token.equals(token));
        State.PushToken push = new State.PushToken();
        push.customer = user.customer;
        push.email = user.email;
        push.token = token;
        push.deviceType = c.q("deviceType");
        push.appVersion = c.q("appVersion");
        c.state.pushTokens.add(push);
        return null;
    }

    /** The plate calls name the user by userEmail: only the signed-in user's own plates. */
    private static State.User ownPlatesUser(Backend.Call c) {
        State.User user = c.auth();
        if (!user.email.equalsIgnoreCase(String.valueOf(c.q("userEmail")))) throw new Backend.Reply(403);
        return user;
    }

    static List<Map<String, Object>> platesJson(State state, State.User user) {
        return user.plates.stream().map(p -> Backend.m("Id", p.id, "customer", state.customer(user.customer).name, "userEmail", user.email,
                "permanentAccess", false, "carPlate", p.carPlate, "carPlateCountry", p.carPlateCountry,
                "carPlateDescription", p.carPlateDescription)).collect(Collectors.toList());
    }

    static String normalized(String plate) {
        return plate == null ? "" : plate.toUpperCase().replaceAll("[\\s-]", "");
    }

    private static Object plateResult(int code) {
        return code == 0 ? Backend.m("IsSuccess", true, "IsFailure", false)
                : Backend.m("IsSuccess", false, "IsFailure", true, "Error", Backend.m("Code", code, "Description", "Car plate refused"));
    }

    /** A plate per customer once, at most numberOfCarPlates per user; the same save repeated at once is the client's retry. */
    private static Object addPlate(Backend.Call c) {
        State.User user = c.auth();
        if (!user.email.equalsIgnoreCase(String.valueOf(c.q("userEmail")))) return plateResult(UNAUTHORIZED_WITH_EMAIL);
        String plate = normalized(c.q("carPlate"));
        String country = c.q("carPlateCountry");
        if (plate.isEmpty()) return plateResult(PLATE_NOT_SET);
        if (country == null || country.isBlank()) return plateResult(COUNTRY_MISSING);
        State.Plate retried = user.plates.stream().filter(p -> normalized(p.carPlate).equals(plate)
                && p.addedAtNanos != null && System.nanoTime() - p.addedAtNanos < RETRY_NANOS).findFirst().orElse(null);
        if (retried != null) return plateResult(0);
        boolean taken = c.state.users.stream().filter(u -> u.customer.equalsIgnoreCase(user.customer))
                .flatMap(u -> u.plates.stream()).anyMatch(p -> normalized(p.carPlate).equals(plate));
        if (taken) return plateResult(DUPLICATE);
        if (user.plates.size() >= c.customer.subscription.numberOfCarPlates) return plateResult(MAXIMUM_REACHED);
        State.Plate added = new State.Plate();
        added.id = c.state.newId();
        added.carPlate = c.q("carPlate").trim().toUpperCase();
        added.carPlateCountry = country;
        added.carPlateDescription = c.q("carPlateDescription") == null ? "" : c.q("carPlateDescription");
        added.addedAtNanos = System.nanoTime();
        user.plates.add(added);
        return plateResult(0);
    }

    static final class IncidentBody {
        String incidentTitle, incidentDescription, incidentPictureName, incidentPictureBase64;
        Boolean requestNewSpot;
    }

    private static Object reportIncident(Backend.Call c) {
        State.User user = c.auth();
        IncidentBody body = c.body(IncidentBody.class);
        if (body.incidentTitle == null || body.incidentTitle.isBlank() || body.incidentDescription == null || body.incidentDescription.isBlank()) {
            throw new Backend.Reply(400);
        }
        boolean retried = c.state.incidents.stream().anyMatch(i -> i.email.equalsIgnoreCase(user.email) && i.title.equals(body.incidentTitle)
                && i.description.equals(body.incidentDescription) && System.nanoTime() - i.receivedNanos < RETRY_NANOS);
        if (retried) return null;
        State.Incident incident = new State.Incident();
        incident.customer = user.customer;
        incident.email = user.email;
        incident.title = body.incidentTitle;
        incident.description = body.incidentDescription;
        incident.pictureName = body.incidentPictureName == null ? "" : body.incidentPictureName;
        incident.pictureBase64 = body.incidentPictureBase64 == null ? "" : body.incidentPictureBase64.replaceAll("\\s", "");
        incident.requestNewSpot = Boolean.TRUE.equals(body.requestNewSpot);
        incident.at = Backend.clock.instant();
        incident.receivedNanos = System.nanoTime();
        c.state.incidents.add(incident);
        return null;
    }
}
