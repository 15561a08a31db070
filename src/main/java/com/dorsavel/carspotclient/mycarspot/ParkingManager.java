/*
 * Decides, for a calendar day and its morning or afternoon half, how the parking screen shows the
 * user's booking state. That covers whether a spot is held, whether a request is pending or
 * failed, whether the booking button is active, and which label, icon, map token and notes to
 * display. Most per-half queries find their record the same way: each request, reservation, day
 * off or bank holiday date is formatted with one UTC pattern, the text is compared with the day's
 * toString(), and only the first match is read. Requests are consulted before reservations, and
 * reservations before the VIP fallback. The two maps of saved and locally edited bookings are not
 * filled by the constructor and must be supplied through their setters before the lookups that
 * read them.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;

import com.dorsavel.carspotclient.mycarspot.Requests.reservationDate;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.carSpotRequest;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.carSpotReservation;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.carSpotSubscription;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.carSpotUser;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.parkingDayOff;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.spotCharacteristic;
import com.dorsavel.carspotclient.mycarspot.SharvyModel.workingDaysProfile;
import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.models.ReservationDetails;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.SortedMap;
import java.util.TimeZone;
import java.util.stream.Collectors;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

public class ParkingManager extends ButtonColorManager {

    /**
     * The time part is quoted literally, so any Date renders as its calendar day followed by a
     * fixed midnight-and-Z suffix. A record matches a day only when this text equals the day's
     * toString() exactly, so callers must pass days whose string form has that shape.
     */
    final SimpleDateFormat dateFormatISO = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.000'Z'");
    final carSpotSubscription mySubscription;
    /**
     * Saved bookings keyed by the day's toString() plus "_AM" or "_PM"; null until
     * setDateToReservation is called.
     */
    private SortedMap<String, reservationDate> dateToReservation;
    /**
     * Pending local edits keyed the same way; hasAReservationModification accepts a null map,
     * while getReservationModification and isReservationModificationUsingSpace expect it to be
     * set.
     */
    private HashMap<String, reservationDate> dateToReservationUpdate;
    protected final Context context;
    protected final carSpotUser myUser;
    protected final spotCharacteristic mySpotCharacteristic;
    protected final List<Date> bankHolidays;
    /**
     * The customer's current clock in their own time zone; isTooLate reads its calendar day and
     * hour.
     */
    protected final DateTime customerDateTime;
    protected final String additionalInfo;
    /**
     * Fallback token returned by getParkingSpaceMapToken when no request matches the half.
     */
    protected String MapToken;
    /**
     * Read from the user once; lets hasServerReservationAmOrPm treat a half with no matching
     * reservation as held.
     */
    protected final boolean vipOwner;
    protected final List<carSpotRequest> allRequests;
    protected final List<carSpotReservation> allReservations;
    protected final List<parkingDayOff> myDaysOff;

    public ParkingManager(Context _context,
                          Date customerDate,
                          String customerTimeZone,
                          List<Date> bankHolidays,
                          List<carSpotRequest> allRequests,
                          List<carSpotReservation> allReservations,
                          carSpotUser myUser,
                          spotCharacteristic mySpotCharacteristic,
                          carSpotSubscription mySubscription,
                          workingDaysProfile myWorkingDaysProfile,
                          List<parkingDayOff> myDaysOff,
                          String additionalInfo,
                          String MapToken) {

        // The same customer instant and zone go to the superclass with the working-day profile,
        // days off and half-day setting, and are rebuilt below for this class's own fields.
        super(bankHolidays,
                new DateTime(customerDate, DateTimeZone.forID(customerTimeZone)),
                myWorkingDaysProfile,
                myDaysOff,
                mySubscription.useHalfDays);

        this.context = _context;
        this.customerDateTime = new DateTime(customerDate, DateTimeZone.forID(customerTimeZone));
        this.bankHolidays = bankHolidays;
        this.myDaysOff = myDaysOff;
        this.additionalInfo = additionalInfo;
        this.MapToken = MapToken;
        this.allRequests = allRequests;
        this.allReservations = allReservations;
        this.myUser = myUser;

        this.vipOwner = myUser.vipUser;

        this.mySpotCharacteristic = mySpotCharacteristic;

        // A null anonymous-allocation flag is replaced by false on the passed subscription object
        // itself, so getReservationDetails can read it as a plain boolean; the caller's object
        // sees the change.
        if(mySubscription.anonymousSpotAllocation == null){
            mySubscription.anonymousSpotAllocation = false;
        }

        this.mySubscription = mySubscription;

        // Must run before any lookup. Without it the pattern would print the calendar day in the
        // device's default zone, which can differ from the UTC day of the same instant.
        dateFormatISO.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    /**
     * A matching request decides alone: validated means held, unvalidated means not, whatever
     * reservations exist. Without one, the first matching reservation counts as held when it uses
     * the space, is not admin-locked and has an empty affectedToEmail. Failing that, a VIP owner
     * is held only when no reservation matches at all, so a VIP with a matching admin-locked
     * reservation gets false.
     */
    @Override
    public boolean hasServerReservationAmOrPm(DateTime _day, boolean isAM) {
        if (_day == null) return false;

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == isAM && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());

        if (!filteredRequests.isEmpty()) {
            return filteredRequests.get(0).validated;
        }

        List<carSpotReservation> filteredReservations = allReservations.stream()
                .filter(x -> x.morning == isAM && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());

        boolean isEmpty = filteredReservations.isEmpty();

        if (!isEmpty && filteredReservations.get(0).usingSpace && !filteredReservations.get(0).adminLock && filteredReservations.get(0).affectedToEmail.isEmpty()) {
            return true;
        }

        return vipOwner && isEmpty;
    }

    /**
     * True only when the first matching request is validated and its ThirdPartyCarpooling flag is
     * true; a null flag counts as false.
     */
    @Override
    public boolean isThirdPartyCarpoolingAmOrPm(DateTime _day, boolean morning) {
        if (_day == null) return false;

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        return !filteredRequests.isEmpty() && filteredRequests.get(0).validated && filteredRequests.get(0).ThirdPartyCarpooling != null && filteredRequests.get(0).ThirdPartyCarpooling;
    }

    /**
     * Pending means the first matching request exists and is not yet validated; reservations are
     * never consulted.
     */
    @Override
    public boolean hasPendingRequestAmOrPm(DateTime _day, boolean morning) {
        if (_day == null) return false;

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        if (!filteredRequests.isEmpty()) {
            return filteredRequests.get(0).validated == false;
        }
        return false;
    }

    /**
     * For a matching request, an error is a full parking or exhausted credits, with a null credit
     * flag counting as false. Otherwise a reservation the user holds freely is no error, and any
     * other matching reservation is one only when it is admin-locked or assigned to an email. A
     * reservation that is unused, unlocked and unassigned therefore gives false.
     */
    @Override
    public boolean hasErrorAmOrPm(DateTime _day, boolean morning) {
        if (_day == null) return false;

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        if (!filteredRequests.isEmpty()) {
            if (filteredRequests.get(0).parkingFull)
                return true;
            return filteredRequests.get(0).noMoreParkingCredits != null && filteredRequests.get(0).noMoreParkingCredits;
        }

        List<carSpotReservation> filteredReservations = allReservations.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());

        if (!filteredReservations.isEmpty() && filteredReservations.get(0).usingSpace && !filteredReservations.get(0).adminLock && filteredReservations.get(0).affectedToEmail.isEmpty())
            return false;
        else if (!filteredReservations.isEmpty())
            return filteredReservations.get(0).adminLock || !filteredReservations.get(0).affectedToEmail.isEmpty();
        return false;
    }

    /**
     * Same credit test as hasErrorAmOrPm without the parking-full case; getParkingCardText uses it
     * to choose the credit message.
     */
    public boolean noMoreCreditsAmOrPm(DateTime _day, boolean morning) {
        if (_day == null) return false;

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());

        return !filteredRequests.isEmpty() && filteredRequests.get(0).noMoreParkingCredits != null && filteredRequests.get(0).noMoreParkingCredits;
    }

    /**
     * Keys join the day's string form with "_AM" or "_PM", the same scheme both maps use.
     */
    @Override
    public boolean hasAReservationModification(DateTime _day, boolean isAM) {
        if (_day == null) return false;

        String key = _day.toString() + (isAM ? "_AM" : "_PM");
        return dateToReservationUpdate != null && dateToReservationUpdate.containsKey(key);
    }

    /**
     * Returns null when no edit is stored under the key.
     */
    public reservationDate getReservationModification(DateTime _day, boolean isAM) {
        if (_day == null) return null;

        String key = _day.toString() + (isAM ? "_AM" : "_PM");
        return dateToReservationUpdate.getOrDefault(key, null);
    }

    /**
     * Returns null when no saved booking exists for the half.
     */
    public reservationDate getReservationForDate(DateTime _day, boolean isAM) {
        if (_day == null) return null;

        String key = _day.toString() + (isAM ? "_AM" : "_PM");
        return dateToReservation.getOrDefault(key, null);
    }

    /**
     * Needs a non-null day; an edit stored under the key as null counts as not using the space.
     */
    @Override
    public boolean isReservationModificationUsingSpace(DateTime _day, boolean morning) {
        String key = _day.toString() + (morning ? "_AM" : "_PM");
        if (dateToReservationUpdate.containsKey(key)) {
            reservationDate checkReservation = dateToReservationUpdate.get(key);
            if (checkReservation != null && checkReservation.usingSpace) {
                return true;
            }
        }
        return false;
    }

    /**
     * Keeps the caller's map itself, so later changes the caller makes to it are seen here.
     */
    public void setDateToReservation(SortedMap<String, reservationDate> _dateToReservation) {
        dateToReservation = _dateToReservation;
    }

    /**
     * Same for the map of pending edits.
     */
    public void setDateToReservationUpdate(HashMap<String, reservationDate> _dateToReservationUpdate) {
        dateToReservationUpdate = _dateToReservationUpdate;
    }

    /**
     * Only half-day subscriptions have a cutoff. When the given day shares the customer's current
     * year, month and day, it is too late once the customer's hour exceeds 12: at 12:59 the hour
     * is 12 and booking is still allowed, at 13:00 it is 13 and it is refused. Any other day
     * returns false.
     */
    public boolean isTooLate(DateTime validityDate) {
        DateTime date = new DateTime(validityDate);

        if(!mySubscription.useHalfDays) return false;

        if(    date.getYear() == customerDateTime.getYear()
            && date.getMonthOfYear() == customerDateTime.getMonthOfYear()
            && date.getDayOfMonth() == customerDateTime.getDayOfMonth()) {
            // Past noon
            return (customerDateTime.getHourOfDay() > 12);
        }
        return false;
    }

    /**
     * Day-level views OR the two halves, so one half is enough to make the whole day count.
     */
    public boolean hasPendingRequest(DateTime _day) {
        boolean morning = hasPendingRequestAmOrPm(_day, true);
        boolean afternoon = hasPendingRequestAmOrPm(_day, false);

        return morning || afternoon;
    }

    /**
     * A day is held if either half is held, including through the VIP fallback.
     */
    public boolean hasServerReservation(DateTime _day) {
        boolean morning = hasServerReservationAmOrPm(_day, true);
        boolean afternoon = hasServerReservationAmOrPm(_day, false);

        return morning || afternoon;
    }

    /**
     * An error on either half marks the whole day.
     */
    public boolean hasError(DateTime _day) {
        boolean morning = hasErrorAmOrPm(_day, true);
        boolean afternoon = hasErrorAmOrPm(_day, false);

        return morning || afternoon;
    }

    /**
     * The button is off for a null day, for a half the user has taken off, or for a half locked by
     * an admin. Otherwise it depends on the bank-holiday list and the inherited isPassed and
     * isWorking checks, plus, for the morning only, the same-day noon cutoff of isTooLate.
     */
    public boolean isParkingButtonEnabled(DateTime _day, boolean morning) {
        if (_day == null)
            return false;

        if (userIsOff(_day, morning) || adminLocked(_day, morning)) return false;

        final DateTime day = _day;

        // Bank holidays use the same UTC text match as every other record, so a holiday entry must
        // render to exactly the day's string form.
        boolean isBankHoliday = bankHolidays.stream().anyMatch(x -> (dateFormatISO.format(x).equals(day.toString())));

        // the too-late rule only applies to AM
        if (morning) {
            return !isTooLate(_day) && !isPassed(_day) && !isBankHoliday && isWorking(_day, true);
        }

        // test only for PM
        return !isPassed(_day) && !isBankHoliday && isWorking(_day, false);
    }

    /**
     * A null days-off list means no days off; an entry's Morning flag must match the half asked
     * about.
     */
    private boolean userIsOff(DateTime _day, boolean morning) {
        if (myDaysOff == null) return false;
        return myDaysOff.stream().anyMatch(x -> x.Morning == morning && dateFormatISO.format(x.Date).equals(_day.toString()));
    }

    /**
     * Owners of a spot are never reported as locked. For other users a lock counts only on a half
     * that hasServerReservationAmOrPm reports as held. The first matching request's lockedByAdmin
     * flag is read, with null counting as false, and otherwise the first matching reservation's
     * adminLock.
     */
    public boolean adminLocked(DateTime _day, boolean morning) {
        if (!myUser.parkingSpace.isEmpty()) return false;

        if (hasServerReservationAmOrPm(_day, morning)) {
            List<carSpotRequest> filteredRequests = allRequests.stream()
                    .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                    .collect(Collectors.toList());
            if (!filteredRequests.isEmpty()) {
                return filteredRequests.get(0).lockedByAdmin != null && filteredRequests.get(0).lockedByAdmin;
            }

            List<carSpotReservation> filteredReservations = allReservations.stream()
                    .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                    .collect(Collectors.toList());
            if (!filteredReservations.isEmpty()) {
                return filteredReservations.get(0).adminLock;
            }
        }
        return false;
    }

    /**
     * Picks one label in priority order: held spot, pending, no credits, error, out of office,
     * free own spot, no request. Pending wins only without an error, and the credit check runs
     * before the general error branch, which would otherwise also catch exhausted credits.
     */
    protected String getParkingCardText(DateTime _day, boolean morning) {
        if (_day == null) return "";

        final boolean parkingSpaceOwnerIsEmpty = myUser.parkingSpace.isEmpty();
        boolean hasReservation = hasServerReservationAmOrPm(_day, morning);
        boolean hasPendingRequest = hasPendingRequestAmOrPm(_day, morning);
        boolean hasError = hasErrorAmOrPm(_day, morning);
        boolean noMoreCredits = noMoreCreditsAmOrPm(_day, morning);
        boolean userIsOff = userIsOff(_day, morning);

        // Held halves show the spot identifier or comment from getReservationParkingSpace instead
        // of a status word.
        if (hasReservation) return getReservationParkingSpace(_day, morning);

        if (hasPendingRequest && !hasError)
            return context.getResources().getString(R.string.pending);

        // check credit first
        if (noMoreCredits)
            return context.getResources().getString(R.string.NoMoreCredits);

        // For a user without a spot, an error always reads as parking full. A spot owner whose
        // error comes with no pending request sees the allocated label instead; with a pending
        // request, parking full.
        if (hasError) {
            return parkingSpaceOwnerIsEmpty ?
                context.getResources().getString(R.string.ParkingFull) :
                    (!hasPendingRequest) ?
                        context.getResources().getString(R.string.allocated) :
                        context.getResources().getString(R.string.ParkingFull);
        }

        // then user off
        if (userIsOff)
            return context.getResources().getString(R.string.OutOfOffice);

        // spot owner without reservation --> free spot
        if (!parkingSpaceOwnerIsEmpty)
            return context.getResources().getString(R.string.freeParkingPlace);

        return context.getResources().getString(R.string.NoRequest);
    }

    /**
     * A matching request's own token wins even when it is null or empty. Otherwise the manager's
     * token is used when it has text, else an empty string.
     */
    protected String getParkingSpaceMapToken(DateTime _day, boolean morning) {
        if (_day == null) return "";

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        if (!filteredRequests.isEmpty()) {
            return filteredRequests.get(0).MapToken;
        }

        if (MapToken != null && !MapToken.isEmpty()) {
            return MapToken;
        }

        return "";
    }

    /**
     * Overflow applies only to users without a spot whose half is held. It reads the first
     * matching request's AssignedWithOverflow, with null counting as false, so a half held through
     * a reservation alone reports no overflow.
     */
    protected Boolean isOverflow(DateTime _day, boolean isMorning) {
        Boolean overflow = false;
        if (_day == null) return overflow;

        final boolean parkingSpaceOwnerIsEmpty = myUser.parkingSpace.isEmpty();
        boolean hasReservation = hasServerReservationAmOrPm(_day, isMorning);

        if (hasReservation && parkingSpaceOwnerIsEmpty) {
            List<carSpotRequest> filteredRequests = allRequests.stream()
                    .filter(x -> x.morning == isMorning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                    .collect(Collectors.toList());
            if (!filteredRequests.isEmpty()) {
                overflow = (filteredRequests.get(0).AssignedWithOverflow != null && filteredRequests.get(0).AssignedWithOverflow);
            }
        }
        return overflow;
    }

    /**
     * Fills information and important message lists in three exclusive cases: a held half, a
     * pending request without error, or an error with a matching reservation. The first matching
     * request is preferred over the first matching reservation. For any non-null day
     * additionalInfo is appended last, so it must not be null, and an empty value adds nothing.
     */
    protected ReservationDetails getReservationDetails(DateTime _day, boolean morning, boolean includeInitialInformation, String initialTextViewInformation) {
        if (_day == null) return new ReservationDetails();

        ReservationDetails result = new ReservationDetails();

        boolean hasServerReservationAmOrPm = hasServerReservationAmOrPm(_day, morning);
        boolean hasPendingRequestAmOrPm = hasPendingRequestAmOrPm(_day, morning);
        boolean hasErrorAmOrPm = hasErrorAmOrPm(_day, morning);

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        carSpotRequest ownerRequest = filteredRequests.isEmpty() ? null : filteredRequests.get(0);

        List<carSpotReservation> filteredReservations = allReservations.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        carSpotReservation otherReservation = filteredReservations.isEmpty() ? null : filteredReservations.get(0);

        if (hasServerReservationAmOrPm) {
            if (includeInitialInformation)
                result.informationMessages.add(initialTextViewInformation);

            // A null no-show setting counts as disabled.
            boolean noShowManagementEnabled = mySubscription.allowNoShowManagement != null ? mySubscription.allowNoShowManagement : false;

            if (ownerRequest != null) {
                // do not display the owner if we are in anonymous mode. Meaning either subscription is anonymous or the spot has not been allocated yet (just requested)
                if(!mySubscription.anonymousSpotAllocation && !ownerRequest.parkingSpaceOwnerName.isEmpty() && !ownerRequest.parkingSpaceUnallocated){
                    result.informationMessages.add(context.getString(R.string.spotOwner) + "\n" + ownerRequest.parkingSpaceOwnerName);
                }

                // The comment is listed only when the card is not already showing it as the spot
                // label.
                if (!ownerRequest.useCommentRatherThanID && !ownerRequest.parkingSpaceComment.isEmpty()) {
                    result.informationMessages.add(ownerRequest.parkingSpaceComment);
                }

                // An admin lock is explained either as a third-party carpool allocation or as a
                // plain admin lock, never both.
                if (ownerRequest.lockedByAdmin != null && ownerRequest.lockedByAdmin) {
                    if(ownerRequest.ThirdPartyCarpooling != null && ownerRequest.ThirdPartyCarpooling){
                        result.informationMessages.add(context.getString(R.string.AllocatedByThirdPartyCarpooling));
                    } else {
                        result.informationMessages.add(context.getString(R.string.adminLock));
                    }
                }

                // The filter on !morning looks at the other half of the same day. In the afternoon,
                // any morning request suppresses the warning; in the morning the warning is always
                // shown.
                if(noShowManagementEnabled) {
                    // Any request on the other half counts, validated or not.
                    Optional<carSpotRequest> otherHalfRequest = allRequests.stream()
                            .filter(x -> x.morning == !morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                            .findFirst();
                    boolean showWarning = (!morning && !otherHalfRequest.isEmpty()) ? false : true;
                    if(showWarning) {
                        // The request's processingDate is compared against the guarantee window
                        // inside getNoShowWarning.
                        result.importantMessages.add(getNoShowWarning(_day, new DateTime(ownerRequest.processingDate), morning));
                    }
                }

                // A null Locked flag counts as unlocked.
                boolean isReservationLocked = ownerRequest.Locked != null ? ownerRequest.Locked : false;
                if(isReservationLocked){
                    result.informationMessages.add(context.getString(R.string.ReservationLocked));
                }

                // warn the user that the allocated spot type differs from the requested one
                if(ownerRequest.parkingSpaceType != ownerRequest.TypeOfParkingSpaceRequested){
                    result.importantMessages.add(context.getString(R.string.AllocatedSpaceTypeDifferentFromRequested));
                }

                // ownerRequest.morning always equals the half asked about, because the request was
                // filtered on it.
                if (isOverflow(_day, ownerRequest.morning)){
                    result.importantMessages.add(context.getString(R.string.overflowWarning));
                }

            } else if (otherReservation != null) {
                // Reservation-only holds show the user's own spot comment, under the same
                // comment-versus-identifier rule as requests.
                if (!myUser.useCommentRatherThanID && !myUser.parkingSpaceComment.isEmpty())
                    result.informationMessages.add(myUser.parkingSpaceComment);

                if(noShowManagementEnabled) {
                    Optional<carSpotReservation> otherHalfReservation = allReservations.stream()
                            .filter(x -> x.morning == !morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                            .findFirst();
                    // Unlike the request case, the afternoon warning is suppressed only when the
                    // morning reservation actually uses the space; mornings always get the
                    // warning.
                    boolean otherHalfInUse = (!morning && !otherHalfReservation.isEmpty() && otherHalfReservation.get().usingSpace) ? true : false;
                    if(!otherHalfInUse) {
                        result.importantMessages.add(getNoShowWarning(_day, new DateTime(otherReservation.processingDate), morning));
                    }
                }

                boolean isReservationLocked = otherReservation.Locked != null ? otherReservation.Locked : false;
                if(isReservationLocked){
                    result.informationMessages.add(context.getString(R.string.ReservationLocked));
                }
            }
        } else if (hasPendingRequestAmOrPm && !hasErrorAmOrPm) {
            // The wait shown is one more than the extra business days: with 2 additional days the
            // message reads 3.
            int days = mySubscription.additionalBusinessDaysForAllocation + 1;
            result.informationMessages.add(context.getString(R.string.allocatedPlaces1) + days + context.getString(R.string.allocatedPlaces2));
        } else if (hasErrorAmOrPm && otherReservation != null) {
            if (otherReservation.adminLock)
                result.informationMessages.add(context.getString(R.string.adminLock));

            // The assignee's name is hidden in anonymous mode.
            if (!otherReservation.affectedToName.isEmpty() && !mySubscription.anonymousSpotAllocation)
                result.informationMessages.add(context.getString(R.string.spotAllocatedTo) + "\n" + otherReservation.affectedToName);
        }

        if (!additionalInfo.isEmpty())
            result.informationMessages.add(additionalInfo);

        return result;
    }

    /**
     * Reinterprets the day's local fields in the subscription's zone and adds the AM or PM
     * deletion offset, in seconds, to get the auto-release time. The guarantee window, in minutes,
     * is then subtracted from it. Example: an AM offset of 32400 seconds gives 09:00 local, and a
     * 30-minute guarantee gives 08:30.
     */
    private String getNoShowWarning(DateTime _day, DateTime processingDate, boolean isMorning) {

        DateTime date = _day.withZoneRetainFields(DateTimeZone.forID(mySubscription.timeZoneNameOlson));
        DateTime autoreleaseTime = isMorning ? date.plusSeconds(mySubscription.reservationAmDeletionTime.intValue()) : date.plusSeconds(mySubscription.reservationPmDeletionTime.intValue());
        DateTime processingDateTime = new DateTime(processingDate, DateTimeZone.forID(mySubscription.timeZoneNameOlson));
        DateTime guaranteeTime = autoreleaseTime.minusMinutes(mySubscription.reservationGuaranteeTimeBeforeDeletion);

        // if the processing date is before the guarantee time: display the deletion time
        // just after: display the deletion time after adding the grace time
        boolean guaranteeTimeNotYet = (processingDateTime.isBefore(guaranteeTime) || processingDateTime.isEqual(guaranteeTime));

        // Follows the device's 12- or 24-hour setting, and getBestDateTimePattern lets the locale
        // reorder the fields.
        String hourFormat = android.text.format.DateFormat.is24HourFormat(context) ? "HH:mm" : "h:mm a";
        String format = android.text.format.DateFormat.getBestDateTimePattern(Locale.getDefault(), hourFormat);

        // At or before the guarantee time the auto-release time is shown; after it, the processing
        // time plus the guarantee minutes. With the numbers above, processing at 08:00 shows 09:00
        // and processing at 08:50 shows 09:20.
        String timeEndGuarantee = guaranteeTimeNotYet ?
                DateHelper.FormatDateTime(format, DateHelper.DateTimeConverter(autoreleaseTime)) :
                DateHelper.FormatDateTime(format, DateHelper.DateTimeConverter(processingDateTime.plusMinutes(mySubscription.reservationGuaranteeTimeBeforeDeletion)));

        return String.format(context.getString(R.string.HourLimitWarning), timeEndGuarantee);
    }

    /**
     * Resolves the card's spot label from the first matching request, else the user's own spot,
     * else an empty string. With useCommentRatherThanID the comment is shown, or a choose-spot
     * prompt when it is empty; otherwise the spot identifier is shown.
     */
    private String getReservationParkingSpace(DateTime _day, boolean morning) {
        if (_day == null) return "";

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        if (!filteredRequests.isEmpty()) {
            if (filteredRequests.get(0).useCommentRatherThanID) {
                return filteredRequests.get(0).parkingSpaceComment.isEmpty() ?
                        context.getResources().getString(R.string.chooseSpot) :
                        filteredRequests.get(0).parkingSpaceComment;
            } else {
                return filteredRequests.get(0).allocatedSpot;
            }
        } else if (!myUser.parkingSpace.isEmpty()) {
            if (myUser.useCommentRatherThanID) {
                return myUser.parkingSpaceComment.isEmpty() ?
                        context.getResources().getString(R.string.chooseSpot) :
                        myUser.parkingSpaceComment;
            } else {
                return myUser.parkingSpace;
            }
        }

        return "";
    }

    /**
     * Icon precedence starts with the first matching request's allocated type, then the type
     * requested in a local edit, then the one in the saved booking. Next come the vehicle flags
     * for users without a spot, or the spot's characteristics for owners, and finally the generic
     * car. Needs a non-null day, and a set dateToReservation whenever no edit exists for the half.
     */
    protected int getParkingTypeIcon(DateTime _day, boolean morning) {
        final boolean parkingSpaceOwnerIsEmpty = myUser.parkingSpace.isEmpty();
        // -1 means no type was requested, so the flag checks below run instead of findTypeOfSpace.
        Integer spotRequested = -1;

        List<carSpotRequest> filteredRequests = allRequests.stream()
                .filter(x -> x.morning == morning && dateFormatISO.format(x.reservationDate).equals(_day.toString()))
                .collect(Collectors.toList());
        if (!filteredRequests.isEmpty()) {
            return findTypeOfSpace(filteredRequests.get(0).parkingSpaceType);
        }

        // check if requested space
        if (hasAReservationModification(_day, morning)) {
            spotRequested = getReservationModification(_day, morning).spotTypeRequested;
        } else {
            reservationDate reservationForDate = getReservationForDate(_day, morning);
            if (reservationForDate != null) {
                spotRequested = reservationForDate.spotTypeRequested;
            }
        }

        if (spotRequested != -1) {
            return findTypeOfSpace(spotRequested);
        }

        // Flags are tested in a fixed order and the first true one wins, so a user flagged both
        // electric and disabled gets the electric icon.
        if (parkingSpaceOwnerIsEmpty) {
            if (myUser.electricVehicle) return R.drawable.ic_electric_car;
            if (myUser.disabilitySpot) return R.drawable.ic_disabled;
            if (myUser.motorbike) return R.drawable.ic_motorcycle;
            if (myUser.bicycle) return R.drawable.ic_bicycle;
            if (myUser.smallVehicle) return R.drawable.ic_small_car;
            if (myUser.bigVehicle) return R.drawable.ic_large_car;
            if (myUser.carpoolVehicle) return R.drawable.ic_carpooling;
            if (myUser.electricBicycle) return R.drawable.ic_electric_bicycle;
            if (myUser.electricDisability) return R.drawable.ic_electric_disability;
            if (myUser.electricMotorbike) return R.drawable.ic_electric_motorbike;
        } else {
            // An owner with a null characteristic goes straight to the generic car.
            if (mySpotCharacteristic != null) {
                if (mySpotCharacteristic.electricSpot) return R.drawable.ic_electric_car;
                if (mySpotCharacteristic.disabilitySpot) return R.drawable.ic_disabled;
                if (mySpotCharacteristic.motorbike) return R.drawable.ic_motorcycle;
                if (mySpotCharacteristic.bicycle) return R.drawable.ic_bicycle;
                if (mySpotCharacteristic.smallVehicle) return R.drawable.ic_small_car;
                if (mySpotCharacteristic.bigVehicle) return R.drawable.ic_large_car;
                if (mySpotCharacteristic.carpooling) return R.drawable.ic_carpooling;
                if (mySpotCharacteristic.electricBicycle) return R.drawable.ic_electric_bicycle;
                if (mySpotCharacteristic.electricDisability) return R.drawable.ic_electric_disability;
                if (mySpotCharacteristic.electricMotorbike) return R.drawable.ic_electric_motorbike;
            }
        }

        return R.drawable.ic_car;
    }

    /**
     * Codes 1 to 10 each map to one icon; any other code, including 0 and negative numbers, gives
     * the generic car.
     */
    private int findTypeOfSpace(int _spotType) {
        if (_spotType == 1) return R.drawable.ic_electric_car;
        if (_spotType == 2) return R.drawable.ic_disabled;
        if (_spotType == 3) return R.drawable.ic_bicycle;
        if (_spotType == 4) return R.drawable.ic_motorcycle;
        if (_spotType == 5) return R.drawable.ic_small_car;
        if (_spotType == 6) return R.drawable.ic_large_car;
        if (_spotType == 7) return R.drawable.ic_carpooling;
        if (_spotType == 8) return R.drawable.ic_electric_bicycle;
        if (_spotType == 9) return R.drawable.ic_electric_disability;
        if (_spotType == 10) return R.drawable.ic_electric_motorbike;
        return R.drawable.ic_car;
    }
}
