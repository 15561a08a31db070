// Stand-in for the app's backend (not its code): the in-memory state of the replacement server,
// written from the client's calls. Seeded from stubs/seed.json; every answer is computed from it.
package stubs;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonPrimitive;
import com.google.gson.JsonSerializer;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

public final class State {

    /** Type names in the order of the client's TypeOfParkingSpace (the codes of the parking request calls). */
    public static final List<String> TYPES = List.of("Standard", "Electric", "Disabled", "Bicycle", "Motorbike",
            "Small", "Large", "Carpooling", "ElectricBicycle", "ElectricDisability", "ElectricMotorbike");

    // ---- configuration (from the seed) ----
    public List<Customer> customers = new ArrayList<>();
    public List<User> users = new ArrayList<>();
    public List<Spot> spots = new ArrayList<>();
    public List<DeskType> deskTypes = new ArrayList<>();
    public List<Desk> desks = new ArrayList<>();
    public List<Canteen> canteens = new ArrayList<>();
    public List<Resource> resources = new ArrayList<>();
    public List<Gate> gates = new ArrayList<>();
    public List<Connector> connectors = new ArrayList<>();
    public List<IdentityProvider> identityProviders = new ArrayList<>();

    // ---- what the calls write ----
    public List<ParkingRequest> parkingRequests = new ArrayList<>();
    public List<Release> releases = new ArrayList<>();
    public List<DeskRequest> deskRequests = new ArrayList<>();
    public List<Release> deskReleases = new ArrayList<>();
    public List<CanteenReservation> canteenReservations = new ArrayList<>();
    public List<ResourceReservation> resourceReservations = new ArrayList<>();
    public List<GateOpening> gateOpenings = new ArrayList<>();
    public List<Incident> incidents = new ArrayList<>();
    public List<Mail> outbox = new ArrayList<>();
    public List<PushToken> pushTokens = new ArrayList<>();
    public List<String> resetTokens = new ArrayList<>();

    private long sequence = 0;

    public static class Customer {
        public String name;
        public List<Integer> workingDays = List.of(1, 2, 3, 4, 5); // ISO days, 1 = Monday
        public List<LocalDate> bankHolidays = new ArrayList<>();
        public int contractDaysLeft = 365;
        public String termsActivationDate;
        public String mapToken = "";
        public String deskMapToken = "";
        public Subscription subscription = new Subscription();
    }

    /** Field names are the client's carSpotSubscription names; ConsolidatedData sends them as they are. */
    public static class Subscription {
        public String timeZoneNameOlson = "Europe/Paris";
        public Integer additionalWeeks = 0;
        public Boolean useHalfDays = true;
        public Boolean officeManagement = false;
        public Boolean canteenManagement = false;
        public boolean resourceManagement = false;
        public Boolean chargingStationsManagement = false;
        public Boolean anonymousSpotAllocation = false;
        public Integer additionalBusinessDaysForAllocation = 1;
        public Boolean allowNoShowManagement = false;
        public Double reservationAmDeletionTime = 32400.0;
        public Double reservationPmDeletionTime = 50400.0;
        public Integer reservationGuaranteeTimeBeforeDeletion = 60;
        public Boolean carPlateMandatory = false;
        public Boolean usingCarPlates = false;
        public Integer numberOfCarPlates = 1;
        public Integer requiredPasswordLength = 8;
        public Integer requiredPasswordUppercases = 0;
        public Integer requiredPasswordSpecialCharacters = 0;
        public Integer requiredPasswordDigits = 0;
        public String contractType = "";
        public String contactName = "";
        public String contactEmail = "";
        public String contactPhone = "";
        public String copyAdminEmail = "";
        public String location = "";
        public Boolean mobileTokenExpires = false;
        public Integer mobileTokenDaysValidity = 30;
        public Boolean allowGateControl = false;
        public Boolean registrationApproval = false;
        public Integer passwordMonthValidity = 0;
    }

    public static class User {
        public String id;
        public String customer;
        public String email;
        public String name;
        public String passwordHash;
        public String language = "en-US";
        public String status = "active"; // active, locked, disabled, pending, expired
        public String vehicle = "Standard";
        public boolean administrator, priorityUser, vipUser, vipOfficeUser;
        public String deskTypeRequired = "Small";
        public List<String> allowedDeskTypes; // null = all desk types of the customer
        public Rights rights = new Rights();
        public boolean noWeeklyReminderEmail, noConfirmationEmail, noAllocationEmail;
        public String termsAcceptedAt;
        public List<String> delegations = new ArrayList<>();
        public List<Plate> plates = new ArrayList<>();
        public List<DayOff> daysOff = new ArrayList<>();
        public Credits parkingCredits;
    }

    public static class Rights {
        public boolean parking = true, office = true, canteen = true, resource = true;
    }

    public static class Plate {
        public String id, carPlate, carPlateCountry, carPlateDescription;
        transient Long addedAtNanos; // set when a save adds it, to know the client's retry
    }

    public static class DayOff {
        public LocalDate date;
        public boolean morning;
    }

    public static class Credits {
        public int periodicProfileParkingSpaceType;
        public double settingsDays;
    }

    public static class Spot {
        public String id, customer, name, type = "Standard", owner;
    }

    public static class DeskType {
        public String id, customer, type, name;
        public boolean isDefault;
    }

    public static class Desk {
        public String id, customer, name, typeId, owner, qrCode, comment = "";
        public int scanMode;
    }

    public static class Canteen {
        public String id, customer, name;
        public int limitHour, limitMinute;
        public List<CanteenSlot> slots = new ArrayList<>();
    }

    public static class CanteenSlot {
        public String id, name;
        public int hour, minute, capacity;
    }

    public static class Resource {
        public String id, customer, name, slotPattern = "{Name} {Start}-{End}";
        public Integer reservationLimit;
        public boolean allowMultipleSlotSelection = true, isCapacityMode;
        public List<String> accessControlIds = new ArrayList<>();
        public List<ResourceSlot> slots = new ArrayList<>();
        public List<ResourceItem> items = new ArrayList<>();
    }

    public static class ResourceSlot {
        public String id, name;
        public int start, end;
    }

    public static class ResourceItem {
        public String id, name;
    }

    public static class Gate {
        public String id, customer, name, alliasId = "";
        public int moduleType;
        public boolean online, onlyWorkingDays, ownerOnlyValidatedDays, geoLocationFiltering;
        public List<String> users; // null = every user of the customer
    }

    /** Field names are the client's ChargingStationModels.Connector names. */
    public static class Connector {
        public String customer;
        public String ChargerId, OwnerUserId, Name, ConnectorId, GroupIndex, Status = "Available";
        public String ChargingUserId = "000000000000000000000000";
        public float CurrentPower, CurrentChargedEnergy;
    }

    public static class IdentityProvider {
        public String domain, name;
    }

    public static class ParkingRequest {
        public String id, customer, email;
        public LocalDate day;
        public boolean morning;
        public int type;
        public boolean validated, parkingFull, noMoreCredits;
        public String spotId;
        public Instant createdAt, processedAt;
    }

    /** An owner's spot (or desk) given up for a half-day. */
    public static class Release {
        public String id;
        public LocalDate day;
        public boolean morning;
    }

    public static class DeskRequest {
        public String id, customer, email, deskTypeId, deskId;
        public LocalDate day;
        public boolean morning, full;
        public Instant createdAt;
    }

    public static class CanteenReservation {
        public String id, customer, email, canteenId, slotId;
        public LocalDate day;
        public Instant createdAt;
    }

    public static class ResourceReservation {
        public String id, customer, email, resourceId, slotId, itemId;
        public LocalDate day;
        public Instant createdAt;
    }

    public static class GateOpening {
        public String gateId, email, actor;
        public Double latitude, longitude;
        public Instant at;
    }

    public static class Incident {
        public String customer, email, title, description, pictureName, pictureBase64;
        public boolean requestNewSpot;
        public Instant at;
        transient long receivedNanos;
    }

    public static class Mail {
        public String to, kind, subject, body;
        public Instant at;
    }

    public static class PushToken {
        public String customer, email, token, deviceType, appVersion;
    }

    // ---- loading ----

    static final Gson SEED_GSON = new GsonBuilder()
            .registerTypeAdapter(LocalDate.class, (JsonDeserializer<LocalDate>) (json, type, context) -> LocalDate.parse(json.getAsString()))
            .registerTypeAdapter(LocalDate.class, (JsonSerializer<LocalDate>) (date, type, context) -> new JsonPrimitive(date.toString()))
            .registerTypeAdapter(Instant.class, (JsonDeserializer<Instant>) (json, type, context) -> Instant.parse(json.getAsString()))
            .registerTypeAdapter(Instant.class, (JsonSerializer<Instant>) (instant, type, context) -> new JsonPrimitive(instant.toString()))
            .create();

    static State load(Path seed) {
        try {
            State state = SEED_GSON.fromJson(Files.readString(seed, StandardCharsets.UTF_8), State.class);
            for (User user : state.users) {
                if (user.id == null) user.id = state.newId();
            }
            return state;
        } catch (IOException e) {
            throw new IllegalStateException("Cannot read the seed " + seed.toAbsolutePath(), e);
        }
    }

    synchronized String newId() {
        return String.format("%024x", ++sequence + 0x5e0000000000L);
    }

    // ---- look-ups ----

    public Customer customer(String name) {
        return customers.stream().filter(c -> c.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public User user(String customer, String email) {
        return users.stream().filter(u -> u.customer.equalsIgnoreCase(customer) && u.email.equalsIgnoreCase(email))
                .findFirst().orElse(null);
    }

    /** The first user with this e-mail, whatever the customer. */
    public User user(String email) {
        return users.stream().filter(u -> u.email.equalsIgnoreCase(email)).findFirst().orElse(null);
    }

    public Spot ownedSpot(User user) {
        return spots.stream().filter(s -> s.customer.equalsIgnoreCase(user.customer) && user.email.equalsIgnoreCase(s.owner))
                .findFirst().orElse(null);
    }

    public Desk ownedDesk(User user) {
        return desks.stream().filter(d -> d.customer.equalsIgnoreCase(user.customer) && user.email.equalsIgnoreCase(d.owner))
                .findFirst().orElse(null);
    }

    public <T> T byId(List<T> list, String id, java.util.function.Function<T, String> idOf) {
        return list.stream().filter(x -> idOf.apply(x).equals(id)).findFirst().orElse(null);
    }

    public List<ParkingRequest> requestsOf(String email) {
        return parkingRequests.stream().filter(r -> r.email.equalsIgnoreCase(email)).collect(Collectors.toList());
    }

    public List<Mail> mailsTo(String email) {
        return outbox.stream().filter(m -> m.to.equalsIgnoreCase(email)).collect(Collectors.toList());
    }

    public static int typeCode(String typeName) {
        int code = TYPES.indexOf(typeName);
        return code < 0 ? 0 : code;
    }

    // ---- days, in the customer's time zone; a day is sent as its UTC midnight ----

    public static ZoneId zone(Customer customer) {
        return ZoneId.of(customer.subscription.timeZoneNameOlson);
    }

    public static ZonedDateTime now(Customer customer) {
        return ZonedDateTime.now(Backend.clock).withZoneSameInstant(zone(customer));
    }

    public static LocalDate today(Customer customer) {
        return now(customer).toLocalDate();
    }

    public static boolean workingDay(Customer customer, LocalDate day) {
        return customer.workingDays.contains(day.getDayOfWeek().getValue()) && !customer.bankHolidays.contains(day);
    }

    /**
     * The working days (bank holidays included) of the weeks the app shows: this week and 1 + additionalWeeks more;
     * once the week's last working day is over, as the app does, from next week on.
     */
    public static List<LocalDate> planningDays(Customer customer) {
        LocalDate today = today(customer);
        LocalDate monday = today.with(DayOfWeek.MONDAY);
        if (today.getDayOfWeek().getValue() > customer.workingDays.stream().mapToInt(Integer::intValue).max().orElse(7)) {
            monday = monday.plusWeeks(1);
        }
        int weeks = 2 + (customer.subscription.additionalWeeks == null ? 0 : customer.subscription.additionalWeeks);
        List<LocalDate> days = new ArrayList<>();
        for (int i = 0; i < 7 * weeks; i++) {
            LocalDate day = monday.plusDays(i);
            if (customer.workingDays.contains(day.getDayOfWeek().getValue())) days.add(day);
        }
        return days;
    }

    /** Requests up to this day are allocated at once: today plus additionalBusinessDaysForAllocation working days. */
    public static LocalDate allocationWindowEnd(Customer customer) {
        LocalDate day = today(customer);
        int left = customer.subscription.additionalBusinessDaysForAllocation == null ? 0 : customer.subscription.additionalBusinessDaysForAllocation;
        for (int guard = 0; left > 0 && guard < 366; guard++) {
            day = day.plusDays(1);
            if (workingDay(customer, day)) left--;
        }
        return day;
    }

    public static String iso(LocalDate day) {
        return day + "T00:00:00Z";
    }

    public static String iso(Instant instant) {
        return instant.truncatedTo(ChronoUnit.MILLIS).toString();
    }

    /** The calendar day of a date the client sends ("2026-08-03T00:00:00.000Z", "2026-08-03", ...). */
    public static LocalDate day(String text) {
        return LocalDate.parse(text.trim().substring(0, 10));
    }
}
