/*
 * Builds one card per date in a scrolling list of days, showing that day's parking, canteen,
 * resource-slot and office (desk) sections. Which sections appear depends on the rights in the
 * shared consolidated data, and the per-day state comes from managers held by the hosting Requests
 * activity. onCreateViewHolder sizes each card from the number of enabled sections.
 * onBindViewHolder stores the holder being bound in a field and then calls a chain of private
 * state methods, each of which reads the date at the position and writes into that stored holder.
 * Clicks are sent back to the activity, which opens popups, slot selection or reservation actions.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.dorsavel.carspotclient.mycarspot.SharvyModel.INTERFACE_COLOR;
import com.dorsavel.carspotclient.mycarspot.constants.CardRequestsConstants;
import com.dorsavel.carspotclient.mycarspot.constants.TechnicalConstants;
import com.dorsavel.carspotclient.mycarspot.helpers.DateHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.managers.RightManager;
import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotValidState;
import com.dorsavel.carspotclient.mycarspot.models.CanteenModels;
import com.dorsavel.carspotclient.mycarspot.models.ChargingStationModels;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations.ConnectorStatus;
import com.dorsavel.carspotclient.mycarspot.models.ReservationDetails;
import com.dorsavel.carspotclient.mycarspot.models.ResourceModels;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Objects;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.joda.time.format.DateTimeFormat;

/**
 * The context is cast to Requests in almost every method, so the adapter only works when created
 * with that activity as its context.
 */
public class RequestsRecyclerViewAdapter
        extends RecyclerView.Adapter<RequestsRecyclerViewAdapter.StringViewHolder> {

    /**
     * Used for inflation, resources and colors, and as the Requests activity whose managers hold
     * the per-day reservation state.
     */
    private final Context context;

    /**
     * Holds the list of dates, one per card, plus the consolidated data every visibility rule
     * reads; it must hold consolidated data before the first card is created or bound.
     */
    private final Model model;

    /**
     * The holder most recently passed to onBindViewHolder. Every state method writes into this
     * field rather than taking a holder, so it must be assigned before any of them run, and a
     * public method called outside binding acts on whichever card was bound last.
     */
    private StringViewHolder stringViewHolder;

    /**
     * Stores both references as given; nothing is computed until RecyclerView asks for holders.
     */
    public RequestsRecyclerViewAdapter(Context context, Model model) {
        this.context = context;
        this.model = model;
    }


    /**
     * Inflates one day card and sets a fixed pixel height scaled to the screen density and to how
     * many sections the card will show.
     */
    @NonNull
    @Override
    public StringViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        // Passing the parent with attachToRoot false lets the inflated root take layout params
        // suited to the RecyclerView without adding it to the parent yet, which RecyclerView does
        // itself.
        View rootView = LayoutInflater.from(context).inflate(R.layout.requests_card, parent, false);

        ViewGroup.LayoutParams parentParams = parent.getLayoutParams();

        ViewGroup.LayoutParams cardViewParams;
        // These params are changed in place below and then set back on the root view so the new
        // height takes effect.
        cardViewParams = rootView.getLayoutParams();

        // Get the screen's density scale
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The display metrics are read through the window manager so densityDpi reflects the
        // actual display.
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        windowManager.getDefaultDisplay().getMetrics(displayMetrics);
        double densityDpi = displayMetrics.densityDpi;
        // Turns the screen density into a divisor. At densityDpi 440 the divisor is 1.0, so a
        // one-section card is 650 pixels tall; at densityDpi 220 it becomes 2.0 and the same card
        // is 325 pixels.
        densityDpi = 440 / densityDpi;
        // Card height depends on how many components it shows
        int numberOfComponentsInCard = model.getNumberOfComponentsInCard();
        // One section uses 650, two use 900, and any other count, including zero, three or four,
        // uses 1000, each divided by the density ratio and truncated to int.
        if (numberOfComponentsInCard == 1) {
            cardViewParams.height = (int) (650 / densityDpi);
        } else if (numberOfComponentsInCard == 2) {
            cardViewParams.height = (int) (900 / densityDpi);
        } else
            cardViewParams.height = (int) (1000 / densityDpi);
        // Applies the changed height; the parent keeps the params it already had.
        rootView.setLayoutParams(cardViewParams);
        parent.setLayoutParams(parentParams);
        return new StringViewHolder(rootView);
    }

    /**
     * Colors, enables and wires the four parking buttons for the date at the position. The all-day
     * and half-day rows share the same morning and afternoon drawables so whichever row
     * stateParkingText makes visible already looks right.
     */
    private void stateParkingButton(int position) {
        if (model.dateList.size() <= position)
            return;
        // Positions past the end of the date list are skipped by the guard above, so nothing is
        // drawn for them.
        DateTime currentDate = model.dateList.get(position);
        boolean noOwnSpace = ((Requests) context).parkingManager.myUser.parkingSpace.isEmpty();
        boolean vipUser = ((Requests) context).parkingManager.myUser.vipUser;
        // Border and center colors are asked separately for the morning (true) and afternoon
        // (false) half of the day.
        INTERFACE_COLOR colorBorderMorning = ((Requests) context).parkingManager.getButtonBorderColorAmOrPm(currentDate, true);
        INTERFACE_COLOR colorCenterMorning = ((Requests) context).parkingManager.getButtonCenterColorAmOrPm(currentDate, true);
        INTERFACE_COLOR colorBorderAfterNoon = ((Requests) context).parkingManager.getButtonBorderColorAmOrPm(currentDate, false);
        INTERFACE_COLOR colorCenterAfterNoon = ((Requests) context).parkingManager.getButtonCenterColorAmOrPm(currentDate, false);
        // Whether the morning and afternoon count as owner business days feeds the drawable choice
        // together with the VIP flag and whether the user has no parking space.
        boolean isOwnerBusinessDayMorning = ((Requests) context).ownerBusinessDay(currentDate, true);
        boolean isOwnerBusinessDayAfterNoon = ((Requests) context).ownerBusinessDay(currentDate, false);

        // One drawable id per half-day, chosen by the activity from the two colors and the three
        // flags.
        int idResourceMorning = ((Requests) context).getParkingCardDrawableForColors(colorBorderMorning, colorCenterMorning, isOwnerBusinessDayMorning, vipUser, noOwnSpace);
        int idResourceAfterNoon = ((Requests) context).getParkingCardDrawableForColors(colorBorderAfterNoon, colorCenterAfterNoon, isOwnerBusinessDayAfterNoon, vipUser, noOwnSpace);

        stringViewHolder.vParkingButtonAmAllDay.setBackgroundResource(idResourceMorning);
        stringViewHolder.vParkingButtonAmHalfDay.setBackgroundResource(idResourceMorning);
        // White or grey button centers get black text, every other center color gets white text,
        // so text stays readable on light and dark backgrounds.
        int color = colorCenterMorning == INTERFACE_COLOR.COLOR_WHITE || colorCenterMorning == INTERFACE_COLOR.COLOR_GREY ? ContextCompat.getColor(context, R.color.colorTextBlack) : ContextCompat.getColor(context, R.color.colorWhite);
        stringViewHolder.vParkingButtonAmAllDay.setTextColor(color);
        stringViewHolder.vParkingButtonAmHalfDay.setTextColor(color);
        stringViewHolder.vParkingButtonPmAllDay.setBackgroundResource(idResourceAfterNoon);
        stringViewHolder.vParkingButtonPmHalfDay.setBackgroundResource(idResourceAfterNoon);
        color = colorCenterAfterNoon == INTERFACE_COLOR.COLOR_WHITE || colorCenterAfterNoon == INTERFACE_COLOR.COLOR_GREY ? ContextCompat.getColor(context, R.color.colorTextBlack) : ContextCompat.getColor(context, R.color.colorWhite);
        stringViewHolder.vParkingButtonPmAllDay.setTextColor(color);
        stringViewHolder.vParkingButtonPmHalfDay.setTextColor(color);

        // Enabled state also differs by half-day; the morning value applies to both morning
        // buttons and the afternoon value to both afternoon buttons.
        boolean isEnable = ((Requests) context).parkingManager.isParkingButtonEnabled(currentDate, true);
        boolean isEnableAfterNoon = ((Requests) context).parkingManager.isParkingButtonEnabled(currentDate, false);

        stringViewHolder.vParkingButtonAmAllDay.setEnabled(isEnable);
        stringViewHolder.vParkingButtonAmHalfDay.setEnabled(isEnable);
        stringViewHolder.vParkingButtonPmAllDay.setEnabled(isEnableAfterNoon);
        stringViewHolder.vParkingButtonPmHalfDay.setEnabled(isEnableAfterNoon);

        // All four buttons share one listener; the activity receives the clicked view and works
        // out from it which half-day and date were pressed.
        View.OnClickListener onClickCardParking = v -> ((Requests) context).onClickCardParking(v);

        stringViewHolder.vParkingButtonAmAllDay.setOnClickListener(onClickCardParking);
        stringViewHolder.vParkingButtonAmHalfDay.setOnClickListener(onClickCardParking);
        stringViewHolder.vParkingButtonPmAllDay.setOnClickListener(onClickCardParking);
        stringViewHolder.vParkingButtonPmHalfDay.setOnClickListener(onClickCardParking);
    }

    /**
     * Writes the morning and afternoon parking descriptions, shows an info or warning icon when
     * there are reservation messages, and picks between the single all-day row and the split
     * half-day row.
     */
    private void stateParkingText(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        // Text and icon type are fetched for both halves first because they decide below whether
        // the two halves can be merged into one row.
        String morningText = ((Requests) context).parkingManager.getParkingCardText(currentDate, true);
        stringViewHolder.vParkingTextAm.setText(morningText);
        int morningIconType = ((Requests) context).parkingManager.getParkingTypeIcon(currentDate, true);
        String afternoonText = ((Requests) context).parkingManager.getParkingCardText(currentDate, false);
        stringViewHolder.vParkingTextPm.setText(afternoonText);
        int afternoonIconType = ((Requests) context).parkingManager.getParkingTypeIcon(currentDate, false);

        // The card text of each half is passed along so the reservation details are built from the
        // same text shown on the card.
        ReservationDetails morningReservationDetails = ((Requests) context).parkingManager.getReservationDetails(currentDate, true, false, morningText);
        ReservationDetails afternoonReservationDetails = ((Requests) context).parkingManager.getReservationDetails(currentDate, false, false, afternoonText);

        // The icon shows if there is at least one message of either kind. Important messages win:
        // with one important and three information messages, the warning drawable is used.
        if (!morningReservationDetails.informationMessages.isEmpty() ||
                !morningReservationDetails.importantMessages.isEmpty()) {
            stringViewHolder.vInfoPlaceAM.setVisibility(View.VISIBLE);
            if (!morningReservationDetails.importantMessages.isEmpty()) {
                stringViewHolder.vInfoPlaceAM.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_warning));
            } else {
                stringViewHolder.vInfoPlaceAM.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_info));
            }
            // shouldNotRefresh is called before the popup opens, and the popup receives both
            // message lists for this half-day; the lists are captured at bind time, so a click
            // shows the messages that were current when the card was bound.
            stringViewHolder.vInfoPlaceAM.setOnClickListener(v -> {
                ((Requests) context).shouldNotRefresh();
                ((Requests) context).showReservationDetailsPopup(morningReservationDetails.importantMessages, morningReservationDetails.informationMessages);
            });
        } else {
            stringViewHolder.vInfoPlaceAM.setVisibility(View.GONE);
        }

        if (!afternoonReservationDetails.informationMessages.isEmpty() ||
                !afternoonReservationDetails.importantMessages.isEmpty()) {
            stringViewHolder.vInfoPlacePM.setVisibility(View.VISIBLE);
            if (!afternoonReservationDetails.importantMessages.isEmpty()) {
                stringViewHolder.vInfoPlacePM.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_warning));
            } else {
                stringViewHolder.vInfoPlacePM.setBackground(ContextCompat.getDrawable(context, R.drawable.ic_info));
            }
            stringViewHolder.vInfoPlacePM.setOnClickListener(v -> {
                ((Requests) context).shouldNotRefresh();
                ((Requests) context).showReservationDetailsPopup(afternoonReservationDetails.importantMessages, afternoonReservationDetails.informationMessages);
            });
        } else {
            stringViewHolder.vInfoPlacePM.setVisibility(View.GONE);
        }

        // Halves are merged only when both the text and the icon type match. Same text but a
        // different icon still gives the split row and the separate afternoon text line.
        if (morningText.equals(afternoonText) &&
                morningIconType == afternoonIconType) {
            stringViewHolder.vParkingButtonPlaceHalfDay.setVisibility(View.GONE);
            stringViewHolder.vParkingButtonPlaceAllDay.setVisibility(View.VISIBLE);
            stringViewHolder.vParkingTextPMLayout.setVisibility(View.GONE);
        } else {
            stringViewHolder.vParkingButtonPlaceHalfDay.setVisibility(View.VISIBLE);
            stringViewHolder.vParkingButtonPlaceAllDay.setVisibility(View.GONE);
            stringViewHolder.vParkingTextPMLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the parking map button row only when isMapParkingVisible allows it for this date.
     */
    private void stateParkingMap(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        boolean mapIsVisible = isMapParkingVisible(currentDate);
        stringViewHolder.vParkingMapLayout.setVisibility(mapIsVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * The map is shown when the user works in at least one half of the day and either holds a
     * server reservation or is an administrator and the date is the customer's current date. An
     * administrator with no reservation sees it for today only; a user with a reservation sees it
     * on any working day.
     */
    private boolean isMapParkingVisible(DateTime currentDate) {
        boolean isCurrentDate = DateHelper.AreDateEqual(currentDate, new DateTime(model.consolidatedData.customerDateTime));
        boolean isWorkingMorning = ((Requests) context).IsWorking(currentDate, true);
        boolean isWorkingAfternoon = ((Requests) context).IsWorking(currentDate, false);
        boolean isWorking = isWorkingMorning || isWorkingAfternoon;
        boolean hasAServerReservation = ((Requests) context).parkingManager.hasServerReservation(currentDate);
        // The name says admin, but a server reservation alone is also enough here.
        boolean adminCanDisplay = hasAServerReservation || (model.consolidatedData.myUser.administrator && isCurrentDate);
        return isWorking && adminCanDisplay;
    }

    /**
     * The gate button needs all four of: the date is today, the user works in at least one half,
     * the allowed gate list is not null and not empty, and the user qualifies.
     */
    private boolean isGateParkingVisible(DateTime currentDate) {
        boolean isCurrentDate = DateHelper.AreDateEqual(currentDate, new DateTime(model.consolidatedData.customerDateTime));
        boolean hasAServerReservation = ((Requests) context).parkingManager.hasServerReservation(currentDate);
        // Counts as working on parking only with the ParkingApplication right and no server
        // reservation for the date.
        boolean workOnParking = (model.consolidatedData.myRights.ParkingApplication && !hasAServerReservation);
        boolean hasAllowedGates = (model.consolidatedData.allowedGates != null && !model.consolidatedData.allowedGates.isEmpty());
        boolean isWorkingMorning = ((Requests) context).IsWorking(currentDate, true);
        boolean isWorkingAfternoon = ((Requests) context).IsWorking(currentDate, false);
        boolean isWorking = isWorkingMorning || isWorkingAfternoon;
        // True when the user's parkingSpace is empty, meaning the user has no space of their own.
        boolean noOwnSpace = ((Requests) context).parkingManager.myUser.parkingSpace.isEmpty();
        // A non-administrator qualifies by having their own space while working on parking, or by
        // holding a server reservation. For example, a user with a space and the right but no
        // reservation qualifies; a user with no space and no reservation does not.
        boolean userCanDisplay = (!noOwnSpace && workOnParking) || hasAServerReservation;
        boolean adminCanDisplay = model.consolidatedData.myUser.administrator || userCanDisplay;
        // Even an administrator gets no gate button on a past or future date, on a non-working
        // day, or when no gates are allowed.
        return isCurrentDate && isWorking && hasAllowedGates && adminCanDisplay;
    }

    /**
     * The resource map needs a valid resource state for the date, the ParkingApplication right, a
     * server parking reservation, and a date that is today or later.
     */
    private boolean isMapResourceVisible(DateTime currentDate) {
        boolean isCurrentDate = DateHelper.AreDateEqual(currentDate, new DateTime(model.consolidatedData.customerDateTime));
        boolean isFutureDate = DateHelper.IsGreaterThan(currentDate, new DateTime(model.consolidatedData.customerDateTime));
        boolean canDisplay = ((Requests) context).resourceManager.hasValidStateForDate(DateHelper.DateTimeConverter(currentDate));
        boolean workOnParking = model.consolidatedData.myRights.ParkingApplication;
        // Without the right, the server reservation is not even queried and the result is false.
        boolean hasAServerReservation = workOnParking && ((Requests) context).parkingManager.hasServerReservation(currentDate);
        return canDisplay && hasAServerReservation && (isCurrentDate || isFutureDate);
    }

    /**
     * The resource access-control button is shown only for today, and then if either the resource
     * path or the parking path allows it.
     */
    private boolean isGateResourceVisible(DateTime currentDate) {
        boolean isCurrentDate = DateHelper.AreDateEqual(currentDate, new DateTime(model.consolidatedData.customerDateTime));
        boolean parkingIsAvailable = RightManager.isParkingManagementAvailable(model.consolidatedData, false);
        boolean hasAServerReservation = parkingIsAvailable && ((Requests) context).parkingManager.hasServerReservation(currentDate);
        boolean canDisplay = ((Requests) context).resourceManager.hasValidStateForDate(DateHelper.DateTimeConverter(currentDate));
        // True when at least one planning resource carries a non-null, non-empty list of access
        // control ids.
        boolean resourceWithGates = model.consolidatedData.myPlanningResources.stream().anyMatch(resource -> resource.AccessControlIds != null && !resource.AccessControlIds.isEmpty());
        boolean hasAllowedGates = (model.consolidatedData.allowedGates != null && !model.consolidatedData.allowedGates.isEmpty());
        // Resource path: some resource has gates, the allowed gate list is not empty, and either
        // the date's resource state is valid or the user is an administrator while parking
        // management is unavailable.
        boolean resourceCanDisplay = resourceWithGates && hasAllowedGates && (canDisplay || (model.consolidatedData.myUser.administrator && !parkingIsAvailable));
        // Parking path: parking management is available, there is a server reservation, and the
        // resource state for the date is valid.
        boolean parkingCanDisplay = hasAServerReservation && canDisplay;
        return isCurrentDate && (resourceCanDisplay || parkingCanDisplay);
    }

    /**
     * The office map button shows only when the office manager reports a server reservation for
     * the date.
     */
    private void stateOfficeMap(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        boolean hasAServerReservation = ((Requests) context).officeManager.hasAServerReservation(currentDate);
        stringViewHolder.vOfficeMapLayout.setVisibility(hasAServerReservation ? View.VISIBLE : View.GONE);
    }

    /**
     * The scan button can only appear on a day with an office server reservation; the scan check
     * then runs on the date expressed in the subscription time zone.
     */
    private void stateOfficeScan(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        boolean hasAServerReservation = ((Requests) context).officeManager.hasAServerReservation(currentDate);
        if (hasAServerReservation) {
            // withZone keeps the same instant and only changes the zone in which its fields are
            // read, so the day the scan check sees matches the subscription's local calendar.
            currentDate = currentDate.withZone(DateTimeZone.forID(model.consolidatedData.mySubscription.timeZoneNameOlson));
            boolean hasScanEnabled = ((Requests) context).officeManager.hasScanEnabled(currentDate);
            stringViewHolder.vScanLayout.setVisibility(hasScanEnabled ? View.VISIBLE : View.GONE);
        } else {
            stringViewHolder.vScanLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Gate visibility is written here before stateParkingCharge runs, because stateParkingCharge
     * reads it from the view.
     */
    private void stateParkingGate(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        boolean gateIsVisible = isGateParkingVisible(currentDate);
        stringViewHolder.vGateLayout.setVisibility(gateIsVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the resource button row when the date has a slot reservation in a valid state, then
     * sets the access-control and map buttons inside it.
     */
    private void stateResourceButtons(DateTime currentDate, StringViewHolder holder) {
        Date finalCurrentDate = DateHelper.DateTimeConverter(currentDate);
        LinearLayout resButtons = holder.resourceComponentContainer.findViewById(R.id.resourceButtonsLayout);
        // Matches reservations by comparing their date with the Date converted from the card's
        // DateTime, so both must come from the same DateHelper conversion for equals to succeed.
        boolean canShowButtons = ((Requests) context).resourceManager.globalSlotReservations.stream().anyMatch(globalSlotReservation ->
                globalSlotReservation.SlotContext.getState() instanceof SlotValidState &&
                        globalSlotReservation.ReservationDate.equals(finalCurrentDate));
        if (canShowButtons) {
            resButtons.setVisibility(View.VISIBLE);
            boolean gateIsVisible = isGateResourceVisible(currentDate);
            // These two layouts are written through the shared holder field while the row itself
            // comes from the holder argument; during binding both refer to the same card.
            stringViewHolder.vResourceAccessControlLayout.setVisibility(gateIsVisible ? View.VISIBLE : View.GONE);
            boolean isMapResVisible = isMapResourceVisible(currentDate);
            stringViewHolder.vResourceMapLayout.setVisibility(isMapResVisible ? View.VISIBLE : View.GONE);
        } else {
            resButtons.setVisibility(View.GONE);
        }
    }

    /**
     * Shows the charging button for today when the user has their own space, a server reservation,
     * or a tie to a connector, and sets the button's state from the connector status; otherwise it
     * hides charging and widens the map and gate buttons.
     */
    private void stateParkingCharge(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        boolean isCurrentDate = DateHelper.AreDateEqual(currentDate, new DateTime(model.consolidatedData.customerDateTime));
        boolean noOwnSpace = ((Requests) context).parkingManager.myUser.parkingSpace.isEmpty();
        boolean hasAServerReservation = ((Requests) context).parkingManager.hasServerReservation(currentDate);
        List<ChargingStationModels.Connector> connectors = ((Requests) context).chargingStationManager.getConnectors();
        ChargingStationModels.Connector userConnector = ((Requests) context).chargingStationManager.getUserConnector(model.consolidatedData.myUser.Id);
        boolean userOwnsConnector = userConnector != null;
        boolean consolidatedDataOwnsConnector = connectors.stream().anyMatch(connector -> Objects.equals(connector.OwnerUserId, model.consolidatedData.myUser.Id));
        // All conditions require today. A user with no space and no reservation still sees
        // charging if getUserConnector returns a connector or any connector's OwnerUserId equals
        // the user's id.
        if (isCurrentDate && (!noOwnSpace || hasAServerReservation || userOwnsConnector || consolidatedDataOwnsConnector)) {
            stringViewHolder.vChargingButtonLayout.setVisibility(View.VISIBLE);
            // INVISIBLE rather than GONE keeps the info layout's space in the row.
            stringViewHolder.vChargingInfoLayout.setVisibility(View.INVISIBLE);
            TextView chargingButton = stringViewHolder.vChargingButtonLayout.findViewById(R.id.chargingButton);
            // The manager is told whether the gate button is visible, read from the view as set
            // earlier in this bind.
            boolean gateIsVisible = stringViewHolder.vGateLayout.getVisibility() == View.VISIBLE;
            ((Requests) context).chargingStationManager.initProperties(chargingButton, gateIsVisible);
            // Reads as: exactly one connector that is free (charging user is the empty id) or
            // charged by this user, or else the user has their own connector. With two connectors
            // and no user connector, the else branch shows Available.
            if (connectors.size() == 1 && (Objects.equals(connectors.get(0).ChargingUserId, TechnicalConstants.ObjectIdEmpty) ||
                    Objects.equals(connectors.get(0).ChargingUserId, model.consolidatedData.myUser.Id)) || userConnector != null) {
                // The user's own connector, when present, takes precedence over the single
                // connector's status.
                ConnectorStatus status = userConnector != null ? ConnectorStatus.valueOf(userConnector.Status) : ConnectorStatus.valueOf(connectors.get(0).Status);
                ((Requests) context).chargingStationManager.updateParkingActionButtons(status, false);

            } else {
                ((Requests) context).chargingStationManager.updateParkingActionButtons(ConnectorStatus.Available, false);
            }
        } else {
            // Without charging, the map and gate buttons are widened to fill the row and their
            // text labels are shown.
            stringViewHolder.vChargingButtonLayout.setVisibility(View.GONE);
            stringViewHolder.vChargingInfoLayout.setVisibility(View.INVISIBLE);

            maximizeParkingButtons(stringViewHolder.vParkingMapLayout, R.id.mapButton);
            maximizeParkingButtons(stringViewHolder.vGateLayout, R.id.gateButton);
        }
    }

    /**
     * Sets the parking type icon for each half-day and tags both views with the position so a
     * click on them can be traced back to its date.
     */
    private void stateParkingIconType(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        int idResourceAm = ((Requests) context).parkingManager.getParkingTypeIcon(currentDate, true);
        int idResourcePm = ((Requests) context).parkingManager.getParkingTypeIcon(currentDate, false);
        stringViewHolder.vTypePlaceAM.setBackgroundResource(idResourceAm);
        stringViewHolder.vTypePlaceAM.setTag(position);
        stringViewHolder.vTypePlacePM.setBackgroundResource(idResourcePm);
        stringViewHolder.vTypePlacePM.setTag(position);
    }

    /**
     * Office counterpart of stateParkingButton: same drawable choice through the activity, with
     * the owned desk and the office VIP flag in place of the parking space and parking VIP flag.
     */
    private void stateOfficeButton(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        INTERFACE_COLOR colorBorderMorning = ((Requests) context).officeManager.getButtonBorderColorAmOrPm(currentDate, true);
        INTERFACE_COLOR colorCenterMorning = ((Requests) context).officeManager.getButtonCenterColorAmOrPm(currentDate, true);
        INTERFACE_COLOR colorBorderAfterNoon = ((Requests) context).officeManager.getButtonBorderColorAmOrPm(currentDate, false);
        INTERFACE_COLOR colorCenterAfterNoon = ((Requests) context).officeManager.getButtonCenterColorAmOrPm(currentDate, false);
        boolean isOwnerBusinessDayMorning = ((Requests) context).officeManager.isAnOwnerBusinessDay(currentDate, true);
        boolean isOwnerBusinessDayAfterNoon = ((Requests) context).officeManager.isAnOwnerBusinessDay(currentDate, false);
        // No owned desk plays the role of no own parking space when choosing the drawable.
        boolean noOwnDesk = (((Requests) context).officeManager.ownedDesk == null);
        boolean vipUser = ((Requests) context).officeManager.vip;


        int idResourceMorning = ((Requests) context).getParkingCardDrawableForColors(colorBorderMorning, colorCenterMorning, isOwnerBusinessDayMorning, vipUser, noOwnDesk);
        int idResourceAfterNoon = ((Requests) context).getParkingCardDrawableForColors(colorBorderAfterNoon, colorCenterAfterNoon, isOwnerBusinessDayAfterNoon, vipUser, noOwnDesk);

        stringViewHolder.vOfficeButtonAmAllDay.setBackgroundResource(idResourceMorning);
        stringViewHolder.vOfficeButtonAmHalfDay.setBackgroundResource(idResourceMorning);

        // A value of -1 means the manager gave no color, so the buttons keep the text color they
        // already had, which for a recycled card may come from an earlier date.
        int amTextColor = ((Requests) context).officeManager.getOfficeAmPmTextColor(currentDate, true);
        if (amTextColor != -1) {
            stringViewHolder.vOfficeButtonAmAllDay.setTextColor(ContextCompat.getColor(context, amTextColor));
            stringViewHolder.vOfficeButtonAmHalfDay.setTextColor(ContextCompat.getColor(context, amTextColor));
        }

        stringViewHolder.vOfficeButtonPmAllDay.setBackgroundResource(idResourceAfterNoon);
        stringViewHolder.vOfficeButtonPmHalfDay.setBackgroundResource(idResourceAfterNoon);

        int pmTextColor = ((Requests) context).officeManager.getOfficeAmPmTextColor(currentDate, false);
        if (pmTextColor != -1) {
            stringViewHolder.vOfficeButtonPmAllDay.setTextColor(ContextCompat.getColor(context, pmTextColor));
            stringViewHolder.vOfficeButtonPmHalfDay.setTextColor(ContextCompat.getColor(context, pmTextColor));
        }

        // Enabled state per half-day, applied to both the all-day and half-day button of that
        // half.
        boolean isEnable = ((Requests) context).officeManager.isOfficeButtonEnabledAmOrPm(currentDate, true);
        boolean isEnableAfterNoon = ((Requests) context).officeManager.isOfficeButtonEnabledAmOrPm(currentDate, false);

        stringViewHolder.vOfficeButtonAmAllDay.setEnabled(isEnable);
        stringViewHolder.vOfficeButtonAmHalfDay.setEnabled(isEnable);
        stringViewHolder.vOfficeButtonPmAllDay.setEnabled(isEnableAfterNoon);
        stringViewHolder.vOfficeButtonPmHalfDay.setEnabled(isEnableAfterNoon);

        View.OnClickListener onClickCardOffice = v -> ((Requests) context).onClickCardOffice(v);

        stringViewHolder.vOfficeButtonAmAllDay.setOnClickListener(onClickCardOffice);
        stringViewHolder.vOfficeButtonAmHalfDay.setOnClickListener(onClickCardOffice);
        stringViewHolder.vOfficeButtonPmAllDay.setOnClickListener(onClickCardOffice);
        stringViewHolder.vOfficeButtonPmHalfDay.setOnClickListener(onClickCardOffice);
    }

    /**
     * Writes the office descriptions, shows an info icon for any half that has extra information,
     * and merges the two halves into the all-day row when their texts match.
     */
    private void stateOfficeText(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        String morningText = ((Requests) context).officeManager.getOfficeCardDescription(currentDate, true);
        stringViewHolder.vOfficeTextAm.setText(morningText);
        String afternoonText = ((Requests) context).officeManager.getOfficeCardDescription(currentDate, false);
        stringViewHolder.vOfficeTextPm.setText(afternoonText);

        // Each half's description is passed in so the extra information matches the text on the
        // card; an empty result hides that half's icon.
        String moreInformationAm = ((Requests) context).officeManager.getOfficeCardMoreInformation(currentDate, true, false, morningText);
        String moreInformationPm = ((Requests) context).officeManager.getOfficeCardMoreInformation(currentDate, false, false, afternoonText);
        // The text is captured when the card is bound, so the popup shows the information current
        // at that time.
        if (!moreInformationAm.isEmpty()) {
            stringViewHolder.vInfoOfficeAM.setVisibility(View.VISIBLE);
            stringViewHolder.vInfoOfficeAM.setOnClickListener(v -> {
                ((Requests) context).shouldNotRefresh();

                ((Requests) context).showInformationPopup(false, moreInformationAm);
            });
        } else {
            stringViewHolder.vInfoOfficeAM.setVisibility(View.GONE);
        }

        if (!moreInformationPm.isEmpty()) {
            stringViewHolder.vInfoOfficePM.setVisibility(View.VISIBLE);
            stringViewHolder.vInfoOfficePM.setOnClickListener(v -> {
                ((Requests) context).shouldNotRefresh();

                ((Requests) context).showInformationPopup(false, moreInformationPm);
            });
        } else {
            stringViewHolder.vInfoOfficePM.setVisibility(View.GONE);
        }

        // Unlike parking, only the texts are compared here; icon type does not affect the choice
        // of row.
        if (morningText.equals(afternoonText)) {
            stringViewHolder.vOfficeButtonPlaceHalfDay.setVisibility(View.GONE);
            stringViewHolder.vOfficeButtonPlaceAllDay.setVisibility(View.VISIBLE);
            stringViewHolder.vOfficeTextPMLayout.setVisibility(View.GONE);
        } else {
            stringViewHolder.vOfficeButtonPlaceHalfDay.setVisibility(View.VISIBLE);
            stringViewHolder.vOfficeButtonPlaceAllDay.setVisibility(View.GONE);
            stringViewHolder.vOfficeTextPMLayout.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Shows the desk size label for each half only when the office manager returns a non-empty
     * string, and hides it otherwise.
     */
    private void stateOfficeIconType(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        String desksizeAm = ((Requests) context).officeManager.getOfficeTypeIcon(currentDate, true);
        String desksizePm = ((Requests) context).officeManager.getOfficeTypeIcon(currentDate, false);

        if (desksizeAm.isEmpty()) {
            stringViewHolder.vDeskSizeAM.setVisibility(View.GONE);
        } else {
            stringViewHolder.vDeskSizeAM.setText(desksizeAm);
            stringViewHolder.vDeskSizeAM.setVisibility(View.VISIBLE);
        }
        if (desksizePm.isEmpty()) {
            stringViewHolder.vDeskSizePM.setVisibility(View.GONE);
        } else {
            stringViewHolder.vDeskSizePM.setText(desksizePm);
            stringViewHolder.vDeskSizePM.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Public and bound to the last bound holder. Colors, labels and enables the canteen button
     * from the canteen manager, passing whether the user works in either half of the day.
     */
    public void stateCanteenButton(int position) {
        if (model.dateList.size() <= position)
            return;
        DateTime currentDate = model.dateList.get(position);
        boolean isWorkingAM = ((Requests) context).IsWorking(currentDate, true);
        boolean isWorkingPM = ((Requests) context).IsWorking(currentDate, false);
        // A day counts as working if either half is; the canteen manager gets this one flag rather
        // than separate halves.
        boolean isWorking = isWorkingAM || isWorkingPM;
        INTERFACE_COLOR colorCanteenBorder = ((Requests) context).canteenManager.GetCanteenButtonBorderColor(currentDate, isWorking);
        INTERFACE_COLOR colorCanteenCenter = ((Requests) context).canteenManager.GetCanteenButtonCenterColor(currentDate, isWorking);
        int idResource = GetCanteenDrawableForColors(colorCanteenBorder, colorCanteenCenter);
        stringViewHolder.vCanteenButton.setBackgroundResource(idResource);
        // Only a white center gets black text here; a grey center gets white text, unlike the
        // parking buttons.
        stringViewHolder.vCanteenButton.setTextColor(ContextCompat.getColor(this.context, colorCanteenCenter == INTERFACE_COLOR.COLOR_WHITE ? R.color.colorTextBlack : R.color.colorWhite));
        stringViewHolder.vCanteenButton.setText(((Requests) context).canteenManager.GetCardButtonText(currentDate));
        boolean isEnable = ((Requests) context).canteenManager.IsCanteenButtonEnabled(currentDate, isWorking);
        stringViewHolder.vCanteenButton.setEnabled(isEnable);
    }

    /**
     * Maps the border color, refined by the center color, to a button drawable. For example a
     * green border with a green center gives the valid drawable, a green border with any other
     * center gives the unselected-valid one, and any border not listed gives the unselected
     * drawable.
     */
    private int GetCanteenDrawableForColors(INTERFACE_COLOR colorBorder, INTERFACE_COLOR colorCenter) {
        switch (colorBorder) {
            case COLOR_GREY:
                // A grey border with a grey center is the passed look; a grey border with another
                // center is unselected.
                return (colorCenter == INTERFACE_COLOR.COLOR_GREY) ? R.drawable.am_pm_passed : R.drawable.am_pm_unselected;
            case COLOR_BLUE:
                return R.drawable.am_pm_selected;
            case COLOR_RED:
                return R.drawable.am_pm_canceled;
            case COLOR_GREEN:
                return (colorCenter == INTERFACE_COLOR.COLOR_GREEN) ? R.drawable.am_pm_valid : R.drawable.am_pm_unselected_valid;
            case COLOR_PURPLE:
                return (colorCenter == INTERFACE_COLOR.COLOR_PURPLE) ? R.drawable.am_pm_valid_thirdpartycarpooling : R.drawable.am_pm_unselected_valid_thirdpartycarpooling;
            default:
                return R.drawable.am_pm_unselected;
        }
    }

    /**
     * Binds the date header, then either the message layout for past or non-working days or the
     * full content with each section the user has rights for. Last come the header color and
     * day-selection wiring.
     */
    @Override
    public void onBindViewHolder(@NonNull StringViewHolder stringViewHolder, int position) {
        // Must come first: every state method below writes into this field.
        this.stringViewHolder = stringViewHolder;

        DateTime currentDate = null;
        // When the position is past the end of the list, currentDate stays null and the date text
        // is left as it was.
        if (this.model.dateList.size() > position) {
            currentDate = this.model.dateList.get(position);

            String text = currentDate.toString(DateTimeFormat.fullDate());
            // Upper-cases only the first character of the locale's full date text and keeps the
            // rest unchanged.
            stringViewHolder.vDate.setText(String.format("%s%s", text.substring(0, 1).toUpperCase(), text.substring(1)));
        } else {
            currentDate = null;
        }
        // The header date view carries the DateTime as its tag.
        stringViewHolder.vDate.setTag(model.dateList.get(position));

        LinearLayout vcardHeader = stringViewHolder.vcardHeader;
        TextView vDate = stringViewHolder.vDate;
        LinearLayout card;

        // Compares the card date with the customer's current time taken in the subscription time
        // zone.
        boolean isPassedCard =
                Utils.isInThePast(new DateTime(model.consolidatedData.customerDateTime, DateTimeZone.forID(model.consolidatedData.mySubscription.timeZoneNameOlson)),
                        currentDate, false, false);


        boolean isWorkingMorning = ((Requests) context).IsWorking(currentDate, true);
        boolean isWorkingAfternoon = ((Requests) context).IsWorking(currentDate, false);
        boolean isWorking = isWorkingMorning || isWorkingAfternoon;

        boolean hasParkingRights = RightManager.isParkingManagementAvailable(model.consolidatedData, false);
        // A past day or a day not worked in either half shows only the message layout. This uses
        // the second button stub, whose map, gate and charging layouts all start hidden here.
        if (isPassedCard || !isWorking) {
            stringViewHolder.vCardMessageLayout.setVisibility(View.VISIBLE);
            View outParkingButtonsViewStubInflated;
            // Looks for the view an earlier bind left after inflating this stub; only if it is
            // absent is the stub inflated now, because a ViewStub can be inflated only once.
            outParkingButtonsViewStubInflated = stringViewHolder.itemView.findViewById(R.id.outParkingButtonsViewStubInflated);
            if (outParkingButtonsViewStubInflated == null) {
                outParkingButtonsViewStubInflated = ((ViewStub) stringViewHolder.itemView.findViewById(R.id.outParkingButtonsViewStub)).inflate();
            }
            // The holder's four button layout fields are repointed on every bind, since a recycled
            // card may have used the other stub last time.
            stringViewHolder.vParkingMapLayout = outParkingButtonsViewStubInflated.findViewById(R.id.mapButtonLayout);
            stringViewHolder.vGateLayout = outParkingButtonsViewStubInflated.findViewById(R.id.gateButtonLayout);
            stringViewHolder.vChargingButtonLayout = outParkingButtonsViewStubInflated.findViewById(R.id.chargingButtonLayout);
            stringViewHolder.vChargingInfoLayout = outParkingButtonsViewStubInflated.findViewById(R.id.chargingInfoLayout);
            card = stringViewHolder.vCardContent;
            card.setVisibility(View.GONE);
            stringViewHolder.vGateLayout.setVisibility(View.GONE);
            stringViewHolder.vParkingMapLayout.setVisibility(View.GONE);
            stringViewHolder.vChargingButtonLayout.setVisibility(View.GONE);
            // INVISIBLE keeps the charging info's space; the other three are fully removed.
            stringViewHolder.vChargingInfoLayout.setVisibility(View.INVISIBLE);
            if (isPassedCard) {
                stringViewHolder.vCardMessageWhenEmpty.setText(R.string.passedCard);
            } else if (!isWorking) {
                stringViewHolder.vCardMessageWhenEmpty.setText(R.string.bankHoliday);
            }
            // A non-working day that is not in the past can still show charging when parking and
            // charging station management are available.
            if (!isPassedCard && hasParkingRights && RightManager.isChargingStationManagementAvailable(model.consolidatedData)) {
                stateParkingCharge(position);
            }
        } else {
            stringViewHolder.vCardMessageLayout.setVisibility(View.GONE);

            // Same once-only inflation as above, for the stub used by working days.
            View parkingButtonsViewStubInflated = stringViewHolder.itemView.findViewById(R.id.parkingButtonsViewStubInflated);
            if (parkingButtonsViewStubInflated == null) {
                parkingButtonsViewStubInflated = ((ViewStub) stringViewHolder.itemView.findViewById(R.id.parkingButtonsViewStub)).inflate();
            }
            stringViewHolder.vParkingMapLayout = parkingButtonsViewStubInflated.findViewById(R.id.mapButtonLayout);
            stringViewHolder.vGateLayout = parkingButtonsViewStubInflated.findViewById(R.id.gateButtonLayout);
            stringViewHolder.vChargingButtonLayout = parkingButtonsViewStubInflated.findViewById(R.id.chargingButtonLayout);
            stringViewHolder.vChargingInfoLayout = parkingButtonsViewStubInflated.findViewById(R.id.chargingInfoLayout);
            card = stringViewHolder.vCardContent;
            card.setVisibility(View.VISIBLE);

            // Order matters: gate visibility is set by stateParkingGate before stateParkingCharge
            // reads it.
            if (hasParkingRights) {
                RelativeLayout parkingContent = stringViewHolder.parkingContent;
                parkingContent.setVisibility(View.VISIBLE);
                stateParkingButton(position);
                stateParkingText(position);
                stateParkingMap(position);
                stateParkingGate(position);
                stateParkingIconType(position);
                // Without charging station management, charging is hidden and the map and gate
                // buttons are widened, as in the else branch of stateParkingCharge.
                if (RightManager.isChargingStationManagementAvailable(model.consolidatedData)) {
                    stateParkingCharge(position);
                } else {
                    stringViewHolder.vChargingButtonLayout.setVisibility(View.GONE);
                    stringViewHolder.vChargingInfoLayout.setVisibility(View.INVISIBLE);

                    maximizeParkingButtons(stringViewHolder.vParkingMapLayout, R.id.mapButton);
                    maximizeParkingButtons(stringViewHolder.vGateLayout, R.id.gateButton);
                }
            } else {
                RelativeLayout parkingContent = stringViewHolder.parkingContent;
                parkingContent.setVisibility(View.GONE);
            }

            // The canteen title is the canteen's name when there is exactly one, and the generic
            // title string for none or several.
            if (RightManager.isCanteenManagementAvailable(model.consolidatedData, false)) {
                RelativeLayout canteenContent = stringViewHolder.canteenContent;
                canteenContent.setVisibility(View.VISIBLE);
                List<CanteenModels.parkingCanteen> parkingCanteens = model.consolidatedData.canteens;
                TextView canteenTitle = canteenContent.findViewById(R.id.canteenText);
                // This dereferences the canteen list, so canteen rights are expected to come with
                // a non-null list.
                if (parkingCanteens.size() == 1) {
                    canteenTitle.setText(parkingCanteens.get(0).Name);
                } else {
                    canteenTitle.setText(context.getString(R.string.ResourceTitle));
                }
                stringViewHolder.vCanteenButton.setText(((Requests) context).canteenManager.GetCardButtonText(currentDate));
                updateCanteenInfo(stringViewHolder, position);
                stateCanteenButton(position);
            } else {
                RelativeLayout canteenContent = stringViewHolder.canteenContent;
                canteenContent.setVisibility(View.GONE);
            }
            // The extra size check skips the resource section for out-of-range positions; title,
            // slots and buttons are built in that order for the date.
            if (RightManager.isResourceManagementAvailable(model.consolidatedData, false)) {
                if (this.model.dateList.size() > position) {
                    stringViewHolder.resourceComponentContainer.setVisibility(View.VISIBLE);
                    currentDate = this.model.dateList.get(position);
                    setResourceTitle(stringViewHolder);
                    buildResourceComponent(currentDate, stringViewHolder);
                    stateResourceButtons(currentDate, stringViewHolder);
                }
            } else {
                stringViewHolder.resourceComponentContainer.setVisibility(View.GONE);
            }

            // Office states run in order: buttons, texts, map, scan, desk size.
            if (RightManager.isOfficeManagementAvailable(model.consolidatedData, false)) {
                stringViewHolder.desktopContent.setVisibility(View.VISIBLE);
                stateOfficeButton(position);
                stateOfficeText(position);
                stateOfficeMap(position);
                stateOfficeScan(position);
                stateOfficeIconType(position);
            } else {
                stringViewHolder.desktopContent.setVisibility(View.GONE);
            }
        }

        // Map views are tagged with the position so their click handlers can find the date.
        stringViewHolder.vParkingMapLayout.setTag(position);
        stringViewHolder.vOfficeMapLink.setTag(position);
        stringViewHolder.vResourceMapLayout.setTag(position);

        // The header drawable comes from the activity's header color for the date.
        int idResource = getDrawableCardHeader(((Requests) this.context).getCardHeaderColor(currentDate));

        vcardHeader.setBackgroundResource(idResource);
        // Passed and unselected headers are light, so they get black date text; the others get
        // white.
        int idTextColor = idResource == R.drawable.card_passed || idResource == R.drawable.card_unselected ?
                ContextCompat.getColor(context, R.color.colorTextBlack) :
                ContextCompat.getColor(context, R.color.colorWhite);
        vDate.setTextColor(idTextColor);
        vcardHeader = stringViewHolder.vcardHeader;

        ((Requests) this.context).daySelectionFromCard(vcardHeader);
    }

    /**
     * Widens a button layout to BUTTON_WIDTH_LARGE dp converted to pixels for this screen, then
     * shows the text view with the given id inside the nearest ancestor whose id is
     * parkingButtonsLayout.
     */
    private void maximizeParkingButtons(LinearLayout layout, int id) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        final float dp = CardRequestsConstants.BUTTON_WIDTH_LARGE;
        final float fpixels = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, metrics);
        // The params object is changed in place, so the new width is applied on the next layout
        // pass.
        layout.getLayoutParams().width = Math.round(fpixels);
        View parent = ((View) layout.getParent());
        // Walks up the view tree, so the layout must sit somewhere inside the parkingButtonsLayout
        // view.
        while (parent.getId() != R.id.parkingButtonsLayout) {
            parent = ((View) parent.getParent());
        }
        TextView buttonText = parent.findViewById(id);
        buttonText.setVisibility(View.VISIBLE);
    }

    /**
     * Grey maps to passed and every other color starts as unselected; yellow, purple and green
     * then replace it, and red returns canceled at once. For example blue ends as unselected and
     * green as valid.
     */
    private static int getDrawableCardHeader(INTERFACE_COLOR color) {
        int idResource = color == INTERFACE_COLOR.COLOR_GREY ? R.drawable.card_passed : R.drawable.card_unselected;
        if (color == INTERFACE_COLOR.COLOR_YELLOW) {
            idResource = R.drawable.card_waiting;
        }
        if (color == INTERFACE_COLOR.COLOR_PURPLE) {
            idResource = R.drawable.card_valid_thirdpartycarpooling;
        }
        if (color == INTERFACE_COLOR.COLOR_GREEN) {
            idResource = R.drawable.card_valid;
        }
        if (color == INTERFACE_COLOR.COLOR_RED) {
            return R.drawable.card_canceled;
        }
        return idResource;
    }

    /**
     * Caches the card's views once per inflation. Most fields are final; the four button layout
     * fields are reassigned at each bind because they live inside whichever ViewStub that bind
     * uses.
     */
    static class StringViewHolder extends RecyclerView.ViewHolder {
        public final TextView vDate;
        public final LinearLayout vcardHeader;
        public final RelativeLayout parkingContent;
        public final RelativeLayout canteenContent;
        public final RelativeLayout desktopContent;
        public final RelativeLayout resourceComponentContainer;
        public final TextView vParkingTextAm;
        public final TextView vParkingTextPm;
        public final TextView vOfficeTextAm;
        public final TextView vOfficeTextPm;
        public final LinearLayout vCardContent;
        public final Button vCanteenButton;
        public final LinearLayout vOfficeMapLayout;
        public final LinearLayout vResourceMapLayout;
        public final LinearLayout vScanLayout;
        public final LinearLayout vResourceAccessControlLayout;
        /**
         * Set in onBindViewHolder from the inflated stub; null until the first bind.
         */
        public LinearLayout vParkingMapLayout;
        public LinearLayout vGateLayout;
        public final LinearLayout vParkingTextPMLayout;
        public final LinearLayout vOfficeTextPMLayout;
        public final LinearLayout vCardMessageLayout;
        public final TextView vCardMessageWhenEmpty;
        public final TextView vTypePlaceAM;
        public final TextView vTypePlacePM;
        public final TextView vInfoPlaceAM;
        public final TextView vInfoPlacePM;
        public final TextView vInfoOfficeAM;
        public final TextView vInfoOfficePM;
        public final LinearLayout vParkingButtonPlaceAllDay;
        public final LinearLayout vParkingButtonPlaceHalfDay;
        public final LinearLayout vOfficeButtonPlaceAllDay;
        public final LinearLayout vOfficeButtonPlaceHalfDay;
        public final TextView vDeskSizeAM;
        public final TextView vDeskSizePM;
        public final TextView vOfficeMapLink;
        public final Button vParkingButtonAmAllDay;
        public final Button vParkingButtonPmAllDay;
        public final Button vParkingButtonAmHalfDay;
        public final Button vParkingButtonPmHalfDay;
        public final Button vOfficeButtonAmAllDay;
        public final Button vOfficeButtonPmAllDay;
        public final Button vOfficeButtonAmHalfDay;
        public final Button vOfficeButtonPmHalfDay;
        /**
         * Like the map and gate layouts, these come from the inflated stub and are null before the
         * first bind.
         */
        public LinearLayout vChargingButtonLayout;
        public LinearLayout vChargingInfoLayout;

        /**
         * Each lookup runs against the card's root view, which must contain all these ids.
         */
        public StringViewHolder(@NonNull View itemView) {
            super(itemView);

            vDate = itemView.findViewById(R.id.cardDay);
            vcardHeader = itemView.findViewById(R.id.cardHeader);
            parkingContent = itemView.findViewById(R.id.parkingContent);
            canteenContent = itemView.findViewById(R.id.canteenContent);
            desktopContent = itemView.findViewById(R.id.desktopContent);
            resourceComponentContainer = itemView.findViewById(R.id.resourceComponentContainer);
            vParkingTextAm = itemView.findViewById(R.id.textParkingAM);
            vParkingTextPm = itemView.findViewById(R.id.textParkingPM);
            vOfficeTextAm = itemView.findViewById(R.id.textOfficeAM);
            vOfficeTextPm = itemView.findViewById(R.id.textOfficePM);
            vCardContent = itemView.findViewById(R.id.cardContent);
            vCanteenButton = itemView.findViewById(R.id.canteenButton);
            vOfficeMapLayout = itemView.findViewById(R.id.officeMapButtonLayout);
            vResourceMapLayout = itemView.findViewById(R.id.resourceMapButtonLayout);
            vScanLayout = itemView.findViewById(R.id.scanButtonLayout);
            vResourceAccessControlLayout = itemView.findViewById(R.id.resourceAccessControlButtonLayout);
            vParkingTextPMLayout = itemView.findViewById(R.id.layoutParkingPM);
            vOfficeTextPMLayout = itemView.findViewById(R.id.layoutOfficePM);
            vCardMessageLayout = itemView.findViewById(R.id.cardMessageLayout);
            vCardMessageWhenEmpty = itemView.findViewById(R.id.cardMessageWhenEmpty);
            vTypePlaceAM = itemView.findViewById(R.id.typeOfPlaceAM);
            vTypePlacePM = itemView.findViewById(R.id.typeOfPlacePM);
            vInfoPlaceAM = itemView.findViewById(R.id.infoAM);
            vInfoPlacePM = itemView.findViewById(R.id.infoPM);
            vInfoOfficeAM = itemView.findViewById(R.id.officeInfoAM);
            vInfoOfficePM = itemView.findViewById(R.id.officeInfoPM);
            vParkingButtonPlaceAllDay = itemView.findViewById(R.id.parkingButtonAllDay);
            vParkingButtonPlaceHalfDay = itemView.findViewById(R.id.parkingButtonHalfDay);
            vOfficeButtonPlaceAllDay = itemView.findViewById(R.id.officeButtonAllDay);
            vOfficeButtonPlaceHalfDay = itemView.findViewById(R.id.officeButtonHalfDay);
            vDeskSizeAM = itemView.findViewById(R.id.deskSizeAM);
            vDeskSizePM = itemView.findViewById(R.id.deskSizePM);
            vOfficeMapLink = itemView.findViewById(R.id.officeButton);
            // The all-day and half-day containers both use the buttonAM and buttonPM ids, so each
            // button is looked up inside its own container to get the right one.
            vParkingButtonAmAllDay = vParkingButtonPlaceAllDay.findViewById(R.id.buttonAM);
            vParkingButtonPmAllDay = vParkingButtonPlaceAllDay.findViewById(R.id.buttonPM);
            vParkingButtonAmHalfDay = vParkingButtonPlaceHalfDay.findViewById(R.id.buttonAM);
            vParkingButtonPmHalfDay = vParkingButtonPlaceHalfDay.findViewById(R.id.buttonPM);
            vOfficeButtonAmAllDay = vOfficeButtonPlaceAllDay.findViewById(R.id.buttonAM);
            vOfficeButtonPmAllDay = vOfficeButtonPlaceAllDay.findViewById(R.id.buttonPM);
            vOfficeButtonAmHalfDay = vOfficeButtonPlaceHalfDay.findViewById(R.id.buttonAM);
            vOfficeButtonPmHalfDay = vOfficeButtonPlaceHalfDay.findViewById(R.id.buttonPM);
        }
    }

    /**
     * Uses the single planning resource's name when there is exactly one, otherwise the generic
     * resource title.
     */
    private void setResourceTitle(StringViewHolder holder) {
        List<ResourceModels.Resource> parkingResources =  model.consolidatedData.myPlanningResources;
        TextView resourceTitle = holder.resourceComponentContainer.findViewById(R.id.resourceTitle);
        if (parkingResources.size() == 1) {
            resourceTitle.setText(parkingResources.get(0).Name);
        }
        else {
            resourceTitle.setText(context.getString(R.string.ResourceTitle));
        }
    }

    /**
     * Wires the choose and edit labels to the slot popup for this date and, if any slot
     * reservation for the date is marked as shown in the card, rebuilds the slot list; otherwise
     * it shows the no-reservation layout.
     */
    private void buildResourceComponent(DateTime currentDate, StringViewHolder holder) {
        Date formattedDate = DateHelper.DateTimeConverter(currentDate);
        List<ResourceModels.Resource> parkingResources =  model.consolidatedData.myPlanningResources;
        LinearLayout slots = holder.resourceComponentContainer.findViewById(R.id.resourceContent);
        LinearLayout noReservation = holder.resourceComponentContainer.findViewById(R.id.resourceContentNoReservationChoose);
        TextView slotButtonChoose = holder.resourceComponentContainer.findViewById(R.id.resourceLabelChoose);
        TextView slotButtonEdit = holder.resourceComponentContainer.findViewById(R.id.resourceLabelEdit);
        // Both labels open the same popup; the date is captured at bind time.
        slotButtonChoose.setOnClickListener(v -> ((Requests) context).openSlotPopup(v, currentDate));
        slotButtonEdit.setOnClickListener(v -> ((Requests) context).openSlotPopup(v, currentDate));

        // Only reservations with IsDisplayedInCard set count; a reservation for the date that is
        // not displayed leaves the no-reservation layout visible.
        final boolean hasAtLeastOneDisplayedSlot = ((Requests) context).resourceManager.globalSlotReservations.stream()
                .anyMatch(globalSlotReservation -> globalSlotReservation.IsDisplayedInCard && globalSlotReservation.ReservationDate.equals(formattedDate));
        if (hasAtLeastOneDisplayedSlot) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            LinearLayout resourcesInfo = holder.resourceComponentContainer.findViewById(R.id.resourceContentSlots);
            // Cleared before building so a recycled card does not keep slot rows from the date it
            // showed before.
            resourcesInfo.removeAllViews();
            ((Requests) context).buildResourcesSlotsUI(formattedDate, parkingResources, inflater, resourcesInfo, true);
            slotButtonEdit.setVisibility(View.VISIBLE);
            slots.setVisibility(View.VISIBLE);
            noReservation.setVisibility(View.GONE);
        } else {
            slotButtonEdit.setVisibility(View.GONE);
            slots.setVisibility(View.GONE);
            noReservation.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Wires the canteen button to open slot selection for this card's date, or clears its listener
     * when reservations cannot be made.
     */
    public void updateCanteenInfo(StringViewHolder holder, int position) {
        // Setting the listener to null removes any listener left from an earlier bind of this
        // recycled card.
        if (!model.canMakeAReservation) {
            holder.vCanteenButton.setOnClickListener(null);
            return;
        }
        holder.vCanteenButton.setOnClickListener(v -> {
            ((Requests) context).shouldNotRefresh();
            // The position is captured at bind time and checked again at click time, since the
            // date list may have been replaced since then.
            if (position < model.dateList.size()) {
                DateTime currentDate = model.dateList.get(position);
                List<Triplet<String, String, String>> result = ((Requests) context).canteenManager.GetCanteenMenuItems(currentDate);
                String title = ((Requests) context).canteenManager.GetCanteenMenuTitle();
                Intent intent = new Intent(context.getApplicationContext(), SelectSlot.class);
                // Only the third value of each menu triplet is sent as the slot list, in the order
                // the manager returned them.
                String[] slots = result.stream().map(Triplet::third).toArray(String[]::new);
                intent.putExtra("title", title);
                intent.putExtra("slots", slots);
                intent.putExtra("datePosition", position);
                // The result comes back to the Requests activity under selectSlotRequestCode.
                ActivityCompat.startActivityForResult(((Requests) context), intent, Requests.selectSlotRequestCode , null);
            }
        });
    }

    /**
     * One card per date, so an empty date list shows no cards.
     */
    @Override
    public int getItemCount() {
        return model.dateList.size();
    }

    /**
     * Holds the data the adapter reads. The activity sets it through the setters and the adapter
     * reads the fields directly.
     */
    static class Model {
        /**
         * Starts empty. setDateList replaces it with the caller's own list object, so later
         * changes to that list show through without a copy.
         */
        protected List<DateTime> dateList = new ArrayList<>();
        /**
         * Defaults to true; when false, updateCanteenInfo leaves the canteen button without a
         * click listener.
         */
        protected boolean canMakeAReservation = true;
        /**
         * Null until setConsolidatedData is called. Card sizing and nearly every visibility rule
         * read it, so it must be set before cards are created.
         */
        protected SharvyModel.ConsolidatedData consolidatedData;
        /**
         * Only stored and returned here; no code in the adapter reads it.
         */
        protected boolean isSpinnerTriggered;

        /**
         * Counts the enabled sections among parking, canteen, office and resources, giving 0 to 4.
         * With parking and office available and the other two not, it returns 2, which sizes each
         * card at 900 divided by the density ratio.
         */
        public int getNumberOfComponentsInCard() {
            int componentNumber = 0;
            if (RightManager.isParkingManagementAvailable(consolidatedData,false)) {
                componentNumber++;
            }
            if (RightManager.isCanteenManagementAvailable(consolidatedData, false)) {
                componentNumber++;
            }
            if (RightManager.isOfficeManagementAvailable(consolidatedData, false)) {
                componentNumber++;
            }
            if (RightManager.isResourceManagementAvailable(consolidatedData, false)) {
                componentNumber++;
            }
            return componentNumber;
        }

        public void setConsolidatedData(SharvyModel.ConsolidatedData consolidatedData) {
            this.consolidatedData = consolidatedData;
        }

        /**
         * Replaces the list reference only; RecyclerView is not notified here, so the caller must
         * trigger a refresh for the cards to change.
         */
        public void setDateList(List<DateTime> dateList) {
            this.dateList = dateList;
        }

        public void setSpinnerTriggered(boolean spinnerTriggered) {
            isSpinnerTriggered = spinnerTriggered;
        }

        public void setCanMakeAReservation(boolean canMakeAReservation) {
            this.canMakeAReservation = canMakeAReservation;
        }

        public boolean isSpinnerTriggered() {
            return isSpinnerTriggered;
        }
    }
}
