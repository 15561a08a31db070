/*
 * Tracks a user's office desk bookings per half-day and turns them into card text, icons, colours
 * and enabled or selected button states for a calendar. Server periods in officeServerReservations
 * are matched to a day and half by formatting each period's Day with dateFormatISO and comparing
 * the result with the DateTime's string. Each period's integer State is then read through
 * officeResaState. Local toggles are kept in dateToReservationUpdate as OfficeRequest entries:
 * addOfficeReservation adds or removes them, and isSelectedAmOrPm weighs them against the server
 * state. Most queries look only at the first period found for a given day and half.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;

import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.TimeZone;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

/**
 * The superclass receives the same bank holidays, working profile, days off and half-day flag as
 * this class, plus the current day in the subscription's time zone.
 */
public class OfficeManager extends ButtonColorManager {
    /**
     * Local, not yet applied changes. addOfficeReservation keeps at most one entry per day and
     * half, because a second toggle removes the existing entry instead of adding another.
     */
    protected final List<OfficeRequest> dateToReservationUpdate = new ArrayList<>();

    protected final SharvyModel.carSpotUser myUser;
    protected final String MapToken;
    protected final Context context;

    /**
     * Server planning periods. Each one is matched on IsMorning and on its formatted Day.
     */
    protected final List<SharvyModel.UserOfficePlanningPeriod> officeServerReservations;
    protected final SharvyModel.parkingDeskType deskTypeRequiredByDefault;
    /**
     * Produces the UTC calendar day followed by a literal midnight time. The UTC zone is set in
     * the constructor.
     */
    final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd'T'00:00:00.00'Z'");
    protected final String customerTimeZone;
    protected final DateTime customerDateTime;
    protected final SharvyModel.parkingDesk ownedDesk;
    protected final boolean vip;
    protected final boolean anonymousSpotAllocation;
    protected final int businessDays;
    protected final List<SharvyModel.parkingDayOff> myDaysOff;
    protected final List<SharvyModel.parkingDeskType> allOfficeDeskType;
    protected final String additionalInfo;

    /**
     * Maps the server's integer State codes to officeEnum, with keys 0 to 12 following the enum's
     * declaration order. A code outside this range gives null, which equals no constant, so every
     * state check in this class is false for it.
     */
    protected final HashMap<Integer, officeEnum> officeResaState = new HashMap<Integer, officeEnum>() {
        {
            put(0, officeEnum.NOT_WORKING_DAY);
            put(1, officeEnum.DAY_IS_OVER);
            put(2, officeEnum.NEED_HIS_DESK);
            put(3, officeEnum.NEED_A_DESK);
            put(4, officeEnum.NEED_A_DESK_BY_TYPE);
            put(5, officeEnum.DOES_NOT_NEED_HIS_DESK_AND_CAN_LOOSE_IT);
            put(6, officeEnum.DOES_NOT_NEED_A_DESK);
            put(7, officeEnum.BUSY_BY_ANOTHER_USER);
            put(8, officeEnum.LOCKED);
            put(9, officeEnum.ALLOCATED);
            put(10, officeEnum.FULL);
            put(11, officeEnum.DAY_OFF);
            put(12, officeEnum.NO_MORE_CREDITS);
        }
    };

    protected enum officeEnum {
        NOT_WORKING_DAY, DAY_IS_OVER, NEED_HIS_DESK, NEED_A_DESK, NEED_A_DESK_BY_TYPE, DOES_NOT_NEED_HIS_DESK_AND_CAN_LOOSE_IT,
        DOES_NOT_NEED_A_DESK, BUSY_BY_ANOTHER_USER, LOCKED, ALLOCATED, FULL, DAY_OFF, NO_MORE_CREDITS
    }

    public OfficeManager(Context context,
                         SharvyModel.carSpotUser myUser,
                         List<SharvyModel.UserOfficePlanningPeriod> officeServerReservations,
                         SharvyModel.parkingDeskType deskTypeRequiredByDefault,
                         Date currentDay,
                         SharvyModel.carSpotSubscription subscription,
                         SharvyModel.parkingDesk ownedDesk,
                         List<Date> bankHolidays,
                         List<SharvyModel.parkingDeskType> allOfficeDeskType,
                         SharvyModel.workingDaysProfile workingDaysProfile,
                         List<SharvyModel.parkingDayOff> myDaysOff,
                         String additionalInfo,
                         String MapToken) {
        // The superclass date and customerDateTime are both built from currentDay in the zone
        // named by subscription.timeZoneNameOlson, so both sides see the same day.
        super(bankHolidays, new DateTime(currentDay, DateTimeZone.forID(subscription.timeZoneNameOlson)), workingDaysProfile, myDaysOff, subscription.useHalfDays);
        this.context = context;
        this.myUser = myUser;
        this.officeServerReservations = officeServerReservations;
        this.deskTypeRequiredByDefault = deskTypeRequiredByDefault;
        this.customerTimeZone = subscription.timeZoneNameOlson;
        this.customerDateTime = new DateTime(currentDay, DateTimeZone.forID(customerTimeZone));
        this.ownedDesk = ownedDesk;
        this.vip = myUser.vipOfficeUser;
        this.anonymousSpotAllocation = subscription.anonymousSpotAllocation;
        // Counts the allocation day itself plus the extra days. For example, 2 additional business
        // days give 3, which getOfficeCardMoreInformation shows in the pending text.
        this.businessDays = subscription.additionalBusinessDaysForAllocation + 1;
        this.myDaysOff = myDaysOff;
        this.allOfficeDeskType = allOfficeDeskType;
        this.additionalInfo = additionalInfo;
        this.MapToken = MapToken;

        // Without this line, the yyyy-MM-dd part would be computed in the device's default zone
        // rather than UTC.
        dateFormat.setTimeZone(TimeZone.getTimeZone("UTC"));

    }

    @Override
    public boolean hasServerReservationAmOrPm(DateTime day, boolean morning) {
        if (day == null) return false;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(day.toString()))
                .collect(Collectors.toList());
        if (!filteredList.isEmpty()) {
            return (officeResaState.get(filteredList.get(0).State) == officeEnum.ALLOCATED || (officeResaState.get(filteredList.get(0).State) == officeEnum.NEED_HIS_DESK && vip));
        }
        return false;
    }

    /**
     * True only when dayTime falls on the customer's current day and at least one period of that
     * day, morning or afternoon, has an allocated desk with a non-zero ScanMode.
     */
    public boolean hasScanEnabled(DateTime dayTime) {
        if (dayTime == null) return false;
        if (!DateHelper.AreDateEqual(dayTime, customerDateTime)) return false;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> DateHelper.AreDateEqual(new DateTime(o.Day), dayTime) && o.AllocatedDesk != null && o.AllocatedDesk.ScanMode != 0)
                .collect(Collectors.toList());
        return !filteredList.isEmpty();
    }

    /**
     * Looks only at the first period for the half. A NO_MORE_CREDITS state here also makes
     * hasErrorAmOrPm true.
     */
    public boolean noMoreCreditsAmOrPm(DateTime day, boolean morning) {
        if (day == null) return false;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(day.toString()))
                .collect(Collectors.toList());
        return !filteredList.isEmpty() && officeResaState.get(filteredList.get(0).State) == officeEnum.NO_MORE_CREDITS;
    }

    @Override
    public boolean hasPendingRequestAmOrPm(DateTime day, boolean morning) {
        if (day == null) return false;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(day.toString()))
                .collect(Collectors.toList());
        if (!filteredList.isEmpty()) {
            return (officeResaState.get(filteredList.get(0).State) == officeEnum.NEED_A_DESK
                    || officeResaState.get(filteredList.get(0).State) == officeEnum.NEED_HIS_DESK
                    || officeResaState.get(filteredList.get(0).State) == officeEnum.NEED_A_DESK_BY_TYPE);
        }
        return false;
    }

    @Override
    public boolean hasErrorAmOrPm(DateTime day, boolean morning) {
        if (day == null) return false;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(day.toString()))
                .collect(Collectors.toList());
        if (!filteredList.isEmpty()) {
            return (officeResaState.get(filteredList.get(0).State) == officeEnum.FULL
                    || officeResaState.get(filteredList.get(0).State) == officeEnum.LOCKED
                    || officeResaState.get(filteredList.get(0).State) == officeEnum.BUSY_BY_ANOTHER_USER
                    || officeResaState.get(filteredList.get(0).State) == officeEnum.NO_MORE_CREDITS);
        }
        return false;
    }

    @Override
    public boolean hasAReservationModification(DateTime currentDay, boolean morning) {
        if (currentDay == null) return false;
        return !dateToReservationUpdate.stream()
                .filter(o -> o.IsMorning == morning && o.Date.equals(currentDay.toString()))
                .collect(Collectors.toList()).isEmpty();
    }

    @Override
    public boolean isReservationModificationUsingSpace(DateTime currentDay, boolean morning) {
        if (currentDay == null) return false;
        List<OfficeRequest> filteredList = dateToReservationUpdate.stream()
                .filter(o -> o.IsMorning == morning && o.Date.equals(currentDay.toString()))
                .collect(Collectors.toList());
        if (!filteredList.isEmpty()) return filteredList.get(0).NeedADesk;
        return false;
    }

    /**
     * True when either the morning or the afternoon is reserved.
     */
    protected boolean hasAServerReservation(DateTime currentDay) {
        if (currentDay == null) return false;
        return (hasServerReservationAmOrPm(currentDay, true) || hasServerReservationAmOrPm(currentDay,
                false));
    }

    /**
     * True when either half-day has a pending request.
     */
    protected boolean hasAPendingRequest(DateTime currentDay) {
        if (currentDay == null) return false;
        return (hasPendingRequestAmOrPm(currentDay, true) || hasPendingRequestAmOrPm(currentDay, false));
    }

    /**
     * The branch order matters. A reservation wins, then no credits, then a pending request
     * without error, then errors, then a day off, then the default. For example, a NO_MORE_CREDITS
     * period is both an error and a no-credits case, and the second branch shows NoMoreCredits
     * before the error branch is reached.
     */
    protected String getOfficeCardDescription(DateTime currentDay, boolean morning) {
        if (currentDay == null) return "";
        boolean hasOwnedDesk = ownedDesk != null;
        boolean hasServerReservationAmOrPm = hasServerReservationAmOrPm(currentDay, morning);
        boolean hasPendingRequestAmOrPm = hasPendingRequestAmOrPm(currentDay, morning);
        boolean hasErrorAmOrPm = hasErrorAmOrPm(currentDay, morning);
        boolean noMoreCreditsAmOrPm = noMoreCreditsAmOrPm(currentDay, morning);
        boolean userIsOff = userIsOff(currentDay, morning);
        if (hasServerReservationAmOrPm) return getReservationOfficeSpace(currentDay, morning);
        else if (noMoreCreditsAmOrPm) {
            return context.getResources().getString(R.string.NoMoreCredits);
        } else if (hasPendingRequestAmOrPm && !hasErrorAmOrPm) {
            return context.getResources().getString(R.string.pending);
        } else if (hasErrorAmOrPm) {
            // For a desk owner, an error state still shows the allocated text. Users without a
            // desk see officeFull instead.
            if (hasOwnedDesk)
                return context.getResources().getString(R.string.allocated);
            else
                return context.getResources().getString(R.string.officeFull);
        } else if (userIsOff) {

            return context.getResources().getString(R.string.OutOfOffice);
        } else {
            // With no server state and no day off, owners see their desk as free, and others see
            // that no request was made.
            if (hasOwnedDesk)
                return context.getResources().getString(R.string.freeParkingPlace);
            else {
                return context.getResources().getString(R.string.NoRequest);
            }
        }
    }

    /**
     * Builds extra lines, each wrapped in newlines, from the half-day's period. For a reservation
     * it adds the golden-user carpooling text, the desk owner's name when allocation is not
     * anonymous, an unchecked desk comment, and the admin lock notice. A pending request adds the
     * allocation delay. An owner in error gets the lock notice and the other user's name.
     */
    protected String getOfficeCardMoreInformation(DateTime currentDay, boolean morning, boolean goldenUser, String carpoolingTextDescription) {
        if (currentDay == null) return "";
        String moreInformation = "";
        boolean hasOwnedDesk = ownedDesk != null;
        boolean hasServerReservationAmOrPm = hasServerReservationAmOrPm(currentDay, morning);
        boolean hasPendingRequestAmOrPm = hasPendingRequestAmOrPm(currentDay, morning);
        boolean hasErrorAmOrPm = hasErrorAmOrPm(currentDay, morning);

        // Index -1 means no period for this half-day. Nothing is returned then, not even
        // additionalInfo.
        int index = getOfficeResaIndex(currentDay, morning);
        if (index != -1) {
            SharvyModel.UserOfficePlanningPeriod officePeriod = officeServerReservations.get(index);
            if (officePeriod != null) {
                if (hasServerReservationAmOrPm) {
                    // Assigns rather than appends, so the carpooling text always comes first.
                    if (goldenUser) moreInformation = "\n" + carpoolingTextDescription + "\n";
                    if (!hasOwnedDesk) {
                        if (!anonymousSpotAllocation && officePeriod.AllocatedDeskOwner != null && officePeriod.AllocatedDeskOwner.Name != null)
                            moreInformation = moreInformation + "\n" + context.getString(R.string.spotOwner) + "\n" + officePeriod.AllocatedDeskOwner.Name + "\n";
                        // Assumes the allocated desk and its comment are non-null whenever the
                        // half-day counts as reserved.
                        if (!officePeriod.AllocatedDesk.DeskCommentChecked && !officePeriod.AllocatedDesk.DeskComment.isEmpty()) {
                            moreInformation = moreInformation + "\n" + officePeriod.AllocatedDesk.DeskComment + "\n";
                        }
                        if ((officePeriod.AdminLocked != null) && officePeriod.AdminLocked)
                            moreInformation = moreInformation + "\n" + context.getString(R.string.adminLock) + "\n";
                    } else if (!ownedDesk.DeskCommentChecked && !ownedDesk.DeskComment.isEmpty())
                        moreInformation = moreInformation + "\n" + ownedDesk.DeskComment + "\n";
                } else if (hasPendingRequestAmOrPm && !hasErrorAmOrPm) {
                    // With businessDays equal to 3, this reads allocatedPlaces1, then "3", then
                    // allocatedPlaces2.
                    moreInformation = "\n" + context.getString(R.string.allocatedPlaces1) + businessDays + context.getString(R.string.allocatedPlaces2) + "\n";

                } else if (hasErrorAmOrPm && hasOwnedDesk) {

                    // The lock notice replaces the empty text, and the next line appends the other
                    // user's name after it.
                    if ((officePeriod.AdminLocked != null) && officePeriod.AdminLocked)
                        moreInformation = "\n" + context.getString(R.string.adminLock) + "\n";
                    if ((officePeriod.BusyByAnotherUser != null) && officePeriod.BusyByAnotherUser.Name != null && !anonymousSpotAllocation)
                        moreInformation = moreInformation + "\n" + context.getString(R.string.spotAllocatedTo) + "\n" + officePeriod.BusyByAnotherUser.Name + "\n";
                }

            }

            // additionalInfo must be non-null here.
            if (!additionalInfo.isEmpty()) {
                moreInformation = moreInformation + "\n" + additionalInfo + "\n";
            }
        }
        return moreInformation;
    }

    /**
     * Returns the position of the first period for the day and half, or -1. The filtered list is
     * checked first so that getAsInt, which throws on an empty result, runs only when the same
     * predicate is known to match.
     */
    private int getOfficeResaIndex(DateTime currentDay, boolean morning) {
        if (currentDay == null) return -1;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(currentDay.toString()))
                .collect(Collectors.toList());
        if (filteredList.isEmpty()) return -1;
        else {
            return IntStream.range(0, officeServerReservations.size())
                    .filter(i -> officeServerReservations.get(i).IsMorning ==
                            morning && dateFormatISO.format(officeServerReservations.get(i).Day).equals(currentDay.toString()))
                    .findFirst().getAsInt();
        }
    }

    /**
     * Gives the desk label for a reserved half-day, using the owned desk if there is one and
     * otherwise the first period's allocated desk. When DeskCommentChecked is set, the comment
     * replaces the name, and an empty comment falls back to the chooseSpot text. If there is no
     * period, the result is empty.
     */
    private String getReservationOfficeSpace(DateTime currentDay, boolean morning) {
        if (currentDay == null) return "";
        String officeSpace = "";
        if (ownedDesk != null) {
            if (ownedDesk.DeskCommentChecked) {
                if (!ownedDesk.DeskComment.isEmpty()) return ownedDesk.DeskComment;
                else return context.getString(R.string.chooseSpot);
            } else return ownedDesk.Name;
        } else {
            List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                    .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(currentDay.toString()))
                    .collect(Collectors.toList());
            if (!filteredList.isEmpty()) {
                if (filteredList.get(0).AllocatedDesk.DeskCommentChecked) {
                    if (!filteredList.get(0).AllocatedDesk.DeskComment.isEmpty())
                        return filteredList.get(0).AllocatedDesk.DeskComment;
                    else return context.getString(R.string.chooseSpot);
                } else return filteredList.get(0).AllocatedDesk.Name;
            }
        }
        return officeSpace;
    }

    /**
     * For a user without an owned desk, exactly one matching period is needed for the period
     * token. Two periods for the same half fall through to MapToken unless the day is past.
     */
    protected String getReservationOfficeSpaceMapToken(DateTime dateTime, boolean morning) {
        if (dateTime == null) return "";
        boolean hasOwnedDesk = ownedDesk != null;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList;
        filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(dateTime.toString()))
                .collect(Collectors.toList());
        // A past day with a period, or a single period for a user without an owned desk, takes the
        // period's own token. Otherwise the manager-wide MapToken is used, or an empty string.
        if ((!hasOwnedDesk && filteredList.size() == 1) || (!filteredList.isEmpty() && Utils.isInThePast(customerDateTime, dateTime, false, false)))
            return filteredList.get(0).MapToken;
        else if (MapToken != null && !MapToken.isEmpty())
            return MapToken;
        else
            return "";
    }

    /**
     * True only when the first period for the half has the DOES_NOT_NEED_HIS_DESK_AND_CAN_LOOSE_IT
     * state.
     */
    public boolean isAnOwnerBusinessDay(DateTime dateTime, boolean morning) {
        if (dateTime == null) return false;
        List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(dateTime.toString()))
                .collect(Collectors.toList());
        return !filteredList.isEmpty() && officeResaState.get(filteredList.get(0).State) == officeEnum.DOES_NOT_NEED_HIS_DESK_AND_CAN_LOOSE_IT;
    }

    /**
     * True when either half-day is in an error state.
     */
    protected boolean hasError(DateTime dateTime) {
        if (dateTime == null) return false;
        return hasErrorAmOrPm(dateTime, true) || hasErrorAmOrPm(dateTime, false);
    }

    /**
     * Past half-days, judged against customerDateTime, are disabled first, then bank holidays,
     * then non-working half-days, then the user's days off.
     */
    protected boolean isOfficeButtonEnabledAmOrPm(DateTime dateTime, boolean morning) {
        if (dateTime == null) return false;
        if (Utils.isInThePast(customerDateTime, dateTime, true, morning) || bankHolidays.contains(DateHelper.DateTimeConverter(dateTime)) || !isWorking(dateTime, morning))
            return false;
        else {
            if (userIsOff(dateTime, morning)) return false;
            if (!isWorking(dateTime, morning)) return false;
            boolean ownDesk = ownedDesk != null;
            List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                    .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(dateTime.toString()))
                    .collect(Collectors.toList());
            // No period, or a period whose AdminLocked is null, leaves the button enabled. Owners
            // are also blocked while their desk is BUSY_BY_ANOTHER_USER.
            if (!filteredList.isEmpty() && filteredList.get(0).AdminLocked != null) {
                if (ownDesk) {
                    return !filteredList.get(0).AdminLocked && (officeResaState.get(filteredList.get(0).State) != officeEnum.BUSY_BY_ANOTHER_USER);
                } else {
                    return !filteredList.get(0).AdminLocked;
                }

            } else return true;
        }

    }

    /**
     * A null day-off list means the user has no days off. Every caller in this class checks
     * dateTime for null first.
     */
    private boolean userIsOff(DateTime dateTime, boolean morning) {
        if (myDaysOff == null) return false;
        return myDaysOff.stream()
                .anyMatch(o -> o.Morning == morning && dateFormatISO.format(o.Date).equals(dateTime.toString()));
    }

    /**
     * Acts as an exclusive or of server state and local toggle. A booked half-day with a pending
     * toggle shows unselected, and a free half-day with a toggle shows selected. A null dateTime
     * gives false, because every check returns false for it.
     */
    protected boolean isSelectedAmOrPm(DateTime dateTime, boolean morning) {
        boolean serverOfficeRequest = hasServerReservationAmOrPm(dateTime, morning);
        boolean pendingOfficeRequest = hasPendingRequestAmOrPm(dateTime, morning);
        boolean errorOfficeRequest = hasErrorAmOrPm(dateTime, morning);
        boolean anyOfficeServerRequest = serverOfficeRequest || pendingOfficeRequest || errorOfficeRequest;
        boolean modification = hasAReservationModification(dateTime, morning);
        return (anyOfficeServerRequest && !modification) || (!anyOfficeServerRequest && modification);
    }

    /**
     * Only enabled half-days can change. A second call for the same day and half removes the
     * stored change and returns to the server state.
     */
    protected void addOfficeReservation(DateTime currentDay, boolean morning) {
        if (currentDay == null) return;
        if (isOfficeButtonEnabledAmOrPm(currentDay, morning)) {
            if (hasAReservationModification(currentDay, morning)) {
                // findFirst always finds a match here, because hasAReservationModification has
                // just used the same predicate.
                int index = IntStream.range(0, dateToReservationUpdate.size()
                ).filter(i -> dateToReservationUpdate.get(i).IsMorning == morning && dateToReservationUpdate.get(i).Date.equals(currentDay.toString())).findFirst().getAsInt();
                dateToReservationUpdate.remove(index);
            } else {
                OfficeRequest office = new OfficeRequest();
                office.Date = currentDay.toString();
                office.IsMorning = morning;

                // Without a pending request or error, a free half-day requests a desk (true) and a
                // reserved one releases it (false). A pending or error half-day is cleared with
                // false.
                if (!hasPendingRequestAmOrPm(currentDay, morning) && !hasErrorAmOrPm(currentDay, morning))
                    office.NeedADesk = !hasServerReservationAmOrPm(currentDay, morning);
                else
                    office.NeedADesk = false;
                // Users without an owned desk ask for the default desk type, so
                // deskTypeRequiredByDefault must be non-null for them. Owners send an empty id.
                if (ownedDesk == null) office.DeskTypeId = deskTypeRequiredByDefault.Id;
                else {
                    office.DeskTypeId = "";
                }
                dateToReservationUpdate.add(office);
            }
        }
    }

    /**
     * Returns a drawable id: the dark icon on a grey or white centre colour, the white icon
     * otherwise, and -1 for a null day.
     */
    protected int getOfficeIconColor(DateTime dateTime) {
        if (dateTime == null) return -1;
        SharvyModel.INTERFACE_COLOR buttonAmOrPmColor = getButtonCenterColor(dateTime);
        if (buttonAmOrPmColor == SharvyModel.INTERFACE_COLOR.COLOR_GREY || buttonAmOrPmColor == SharvyModel.INTERFACE_COLOR.COLOR_WHITE) {
            return R.drawable.ic_monitor;
        } else {
            return R.drawable.ic_monitor_white;
        }

    }

    /**
     * The desk type starts as the user's required type, is replaced by the owned desk's TypeId,
     * and then by the period's RequestedDeskTypeId when the half has a reservation, a pending
     * request or an error.
     */
    protected String getOfficeTypeIcon(DateTime dateTime, boolean morning) {
        if (dateTime == null) return "";
        String deskType = myUser.deskTypeRequired;
        if (ownedDesk != null)
            deskType = ownedDesk.TypeId;
        boolean serverOfficeRequest = hasServerReservationAmOrPm(dateTime, morning);
        boolean pendingOfficeRequest = hasPendingRequestAmOrPm(dateTime, morning);
        boolean errorOfficeRequest = hasErrorAmOrPm(dateTime, morning);
        if (serverOfficeRequest || pendingOfficeRequest || errorOfficeRequest) {
            List<SharvyModel.UserOfficePlanningPeriod> filteredList = officeServerReservations.stream()
                    .filter(o -> o.IsMorning == morning && dateFormatISO.format(o.Day).equals(dateTime.toString()))
                    .collect(Collectors.toList());
            if (!filteredList.isEmpty()) {
                deskType = filteredList.get(0).RequestedDeskTypeId;
            }
        }
        if (deskType == null || deskType.isEmpty()) return "";
        // With no owned desk and no server state, the value is the user's deskTypeRequired,
        // compared by name: "Large" gives XL and "Small" gives S.
        if (ownedDesk == null && !serverOfficeRequest && !pendingOfficeRequest && !errorOfficeRequest) {
            switch (deskType) {
                case "Large":
                    return "XL";
                case "Small":
                    return "S";
                default:
                    return "";
            }
        } else {
            // Otherwise the value is an id looked up in allOfficeDeskType. A Type of "1" shows S
            // and "3" shows XL. An unknown id or any other Type gives an empty string.
            for (SharvyModel.parkingDeskType tempDeskType : allOfficeDeskType) {
                if (deskType.equals(tempDeskType.Id)) {
                    switch (tempDeskType.Type) {
                        case "1":
                            return "S";
                        case "3":
                            return "XL";
                        default:
                            return "";
                    }
                }
            }
            return "";
        }
    }

    /**
     * Returns a colour resource id: black text on a grey or white half-day button, white text
     * otherwise, and -1 for a null day.
     */
    protected int getOfficeAmPmTextColor(DateTime currentDay, boolean morning) {
        if (currentDay == null) return -1;
        SharvyModel.INTERFACE_COLOR buttonAmOrPmColor = getButtonCenterColorAmOrPm(currentDay, morning);
        if (buttonAmOrPmColor == SharvyModel.INTERFACE_COLOR.COLOR_GREY || buttonAmOrPmColor == SharvyModel.INTERFACE_COLOR.COLOR_WHITE) {
            return R.color.colorTextBlack;
        } else {
            return R.color.colorWhite;
        }
    }

    @Override
    public boolean isThirdPartyCarpoolingAmOrPm(DateTime currentDay, boolean morning) {
        return false;
    }

    /**
     * One local change for a day and half. Date holds the day's DateTime.toString(), NeedADesk
     * separates a request from a release, and DeskTypeId is empty for desk owners.
     */
    public static class OfficeRequest {
        String DeskTypeId;
        boolean NeedADesk;
        boolean IsMorning;
        String Date;
    }
}
