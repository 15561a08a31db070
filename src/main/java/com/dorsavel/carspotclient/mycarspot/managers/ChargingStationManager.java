/*
 * Holds a charging station's connector list and drives the charging button plus the map and gate
 * buttons of a parking view from connector statuses. After construction, initProperties supplies
 * the connector TextView, whose parent layout holds the spinner and icon and whose ancestor with
 * id parkingButtonsLayout holds the map, gate and charging-info views.
 * updateChargingStationManager replaces the list and passes the user's connector status (or
 * Available) to updateParkingActionButtons, which hides the button or builds a ConnectorButton
 * model, applies it and resizes map and gate. processChargeData stores live power and energy on
 * the matching connector and writes them to the text views given by setPopupTextViews.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import android.content.Context;
import android.content.res.ColorStateList;
import android.util.TypedValue;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.constants.CardRequestsConstants;
import com.dorsavel.carspotclient.mycarspot.models.ChargingStationModels;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

/**
 * This class will manage the different charging statuses of the connectors.
 */
public class ChargingStationManager {

    public List<ChargingStationModels.ConnectorUI> popupConnectors = new ArrayList<>();
    public PopupWindow popupConnectorsSelection;
    /**
     * Current connectors; every query here filters this list, and updateChargingStationManager
     * replaces it.
     */
    protected List<ChargingStationModels.Connector> connectors;
    protected final Context appContext;
    /**
     * When true, idle states (Available, Unavailable, Reserved and the default case) get a narrow
     * button with its text hidden.
     */
    protected boolean shouldInitButtonSmall;
    /**
     * connectorButton stays null until initProperties; the power and energy views stay null until
     * setPopupTextViews, and processChargeData skips any that are null.
     */
    protected TextView connectorButton, powerTextView, energyTextView;

    public ChargingStationManager(Context context, List<ChargingStationModels.Connector> connectors){
        this.appContext = context;
        this.connectors = connectors;
    }

    public void updateChargingStationManager(List<ChargingStationModels.Connector> connectors, String userId){
        this.connectors = connectors;

        // Before initProperties there is no button to update, but the new list is still kept.
        if(connectorButton == null)
            return;

        // Check if the user is present in one of the connectors of the charging station
        // If yes, then set the button according to the connector status
        Optional<ChargingStationModels.Connector> filteredConnector = connectors.stream().filter(item -> Objects.equals(item.ChargingUserId, userId)).findFirst();
        if(filteredConnector.isPresent()){

            // Update the parking action buttons with the new status
            Enumerations.ConnectorStatus connectorStatus = Enumerations.ConnectorStatus.valueOf(filteredConnector.get().Status);
            updateParkingActionButtons(connectorStatus, false);
        }
        else{
            // User is not present in charging station, or there are no charging station
            // Update the parking action buttons with the new status
            updateParkingActionButtons(Enumerations.ConnectorStatus.Available, false);
        }
    }

    public ChargingStationModels.Connector getUserConnector(String userId){
        // Returns the first connector charged by this user, or null; via Objects.equals a null
        // userId matches connectors whose ChargingUserId is also null.
        return connectors.stream().filter(item -> Objects.equals(item.ChargingUserId, userId)).findFirst().orElse(null);
    }

    public ChargingStationModels.Connector getConnector(String chargerId, String connectorId){
        // get() throws NoSuchElementException when no connector has this charger and connector id
        // pair, so callers must pass an existing one.
        return connectors.stream().filter(item -> Objects.equals(item.ChargerId, chargerId) && Objects.equals(item.ConnectorId, connectorId)).findFirst().get();
    }

    public List<ChargingStationModels.Connector> getConnectors(){
        return this.connectors;
    }

    public List<ChargingStationModels.Connector> getConnectorPreparing(){
        // Compares the status string with the enum name "Preparing".
        return connectors.stream().filter(item -> Objects.equals(item.Status, Enumerations.ConnectorStatus.Preparing.toString())).collect(Collectors.toList());
    }


    public boolean hasOnlyUnavailableAndFaultedConnectors(){
        // allMatch is true for an empty list, so a station with no connectors counts as all
        // unavailable and its charging button gets hidden.
        return connectors.stream().allMatch(item -> Objects.equals(item.Status, Enumerations.ConnectorStatus.Unavailable.toString()) || Objects.equals(item.Status, Enumerations.ConnectorStatus.Faulted.toString()));
    }

    public void initProperties(TextView connectorButton, boolean shouldInitButtonSmall){
        this.connectorButton = connectorButton;
        this.shouldInitButtonSmall = shouldInitButtonSmall;
    }

    public void setPopupTextViews(TextView powerTextView, TextView energyTextView){
        this.powerTextView = powerTextView;
        this.energyTextView = energyTextView;
    }

    public void processChargeData(String chargerId, ChargingStationModels.ChargeConsumptionData chargeConsumptionData){
        // The numeric connector number C is compared as text, e.g. C = 2 matches ConnectorId "2";
        // data for an unknown connector is ignored.
        Optional<ChargingStationModels.Connector> filteredConn = connectors.stream().filter(item -> Objects.equals(item.ChargerId, chargerId) && Objects.equals(item.ConnectorId, String.valueOf(chargeConsumptionData.C))).findFirst();
        if(filteredConn.isEmpty())
        {
            return;
        }

        ChargingStationModels.Connector connector =  filteredConn.get();
        // Stored on the connector so later reads of the list see the latest values.
        connector.CurrentPower = chargeConsumptionData.P;
        connector.CurrentChargedEnergy = chargeConsumptionData.E;

        if(powerTextView != null)
        {
            // P is divided by 1000 for kW, with one decimal from 10 kW up and two below: 7400
            // shows "7.40 kW", 22000 shows "22.0 kW"; String.format uses the default locale's
            // decimal separator.
            float currentPowerKw = connector.CurrentPower / 1000.0f;
            String powerTextViewText;
            if(currentPowerKw >= 10)
            {
                powerTextViewText = String.format("%.1f kW", currentPowerKw);
            }
            else {
                powerTextViewText = String.format("%.2f kW", currentPowerKw);
            }

            powerTextView.setText(powerTextViewText);
        }

        if(energyTextView != null)
        {
            // Same split for energy: E = 12345 shows "12.3 kWh", E = 850 shows "0.85 kWh".
            float currentChargedEnergyKwh = connector.CurrentChargedEnergy / 1000.0f;
            String energyTextViewText;

            if(currentChargedEnergyKwh >= 10)
            {
                energyTextViewText = String.format("%.1f kWh", currentChargedEnergyKwh);
            }
            else {
                energyTextViewText = String.format("%.2f kWh",currentChargedEnergyKwh);
            }
            energyTextView.setText(energyTextViewText);
        }
    }

    /**
     * Shows the tinted spinner in place of the icon; updateConnectorButton hides the spinner and
     * shows the icon again.
     */
    public void setConnectorButtonLoading(int progressBarColor){

        LinearLayout connectorViewLayout = (LinearLayout) connectorButton.getParent();
        ProgressBar progressBar = connectorViewLayout.findViewById(R.id.chargingProgress);
        progressBar.setIndeterminateTintList(ColorStateList.valueOf(progressBarColor));
        progressBar.setVisibility(View.VISIBLE);
        ImageView iconView = connectorViewLayout.findViewById(R.id.chargingButtonIcon);

        iconView.setVisibility(View.GONE);
    }

    /**
     * This method will modify the view being the Charging action button, according the ConnectorStatus
     */
    public void updateParkingActionButtons(Enumerations.ConnectorStatus connectorStatus, boolean shouldHideActionButtons){

        //Report that for all connectors, they are in "Unavailable" State, the init should end up with disabled "Charging" button
        if(hasOnlyUnavailableAndFaultedConnectors() || shouldHideActionButtons) {
            // If the button is hidden only because every connector is unavailable or faulted, the
            // charging info keeps its visibility; only an explicit hide request also makes it
            // invisible.
            hideConnectorButton();

            //Hide the charging info button
            if(shouldHideActionButtons)
                setChargingInfoButtonVisibility(View.INVISIBLE);

        }
        //Otherwise, update the button according to the connector status
        else{
            // Builds the look from the status, then applies it, which also sets the charging info
            // visibility.
            ChargingStationModels.ConnectorButton connectorBtnUiModel = getConnectorButtonProperties(connectorStatus);
            updateConnectorButton(connectorBtnUiModel);

        }

        // Runs in both branches; it reads connectorButton without a null check, so initProperties
        // must have been called first.
        updateMapAndGateButtons(connectorStatus);
    }


    /**
     * Climbs from the button to the parking buttons layout to reach the charging info view.
     */
    private void setChargingInfoButtonVisibility(int visibility){
        if(connectorButton == null)
            return;

        View parkingButtonsLayout = (View) connectorButton.getParent();

        // Moves up one parent at a time until it finds id parkingButtonsLayout, so the button must
        // sit somewhere inside that layout.
        while(parkingButtonsLayout.getId() != R.id.parkingButtonsLayout)
            parkingButtonsLayout = (View) parkingButtonsLayout.getParent();

        LinearLayout chargingInfoLayout = parkingButtonsLayout.findViewById(R.id.chargingInfoLayout);

        chargingInfoLayout.setVisibility(visibility);
    }

    public void hideConnectorButton(){
        if(connectorButton == null)
            return;

        LinearLayout connectorViewLayout = (LinearLayout) connectorButton.getParent();
        connectorViewLayout.setVisibility(View.GONE);
    }

    private void updateMapAndGateButtons(Enumerations.ConnectorStatus connectorStatus){
        View parkingButtonsLayout = (View) connectorButton.getParent();

        while(parkingButtonsLayout.getId() != R.id.parkingButtonsLayout)
            parkingButtonsLayout = (View) parkingButtonsLayout.getParent();

        // && binds before ||, so map and gate stay full size for several connectors in Preparing,
        // for all-unavailable stations or for Available; e.g. a single connector in Preparing or
        // any connector in Charging shrinks them.
        if(connectors.size() > 1 && connectorStatus == Enumerations.ConnectorStatus.Preparing
                || hasOnlyUnavailableAndFaultedConnectors()
                || connectorStatus == Enumerations.ConnectorStatus.Available){
            //Show the map and gate buttons in full size
            updateParkingActionButton((LinearLayout) parkingButtonsLayout, R.id.mapButtonLayout, R.id.mapButton, false);
            updateParkingActionButton((LinearLayout) parkingButtonsLayout, R.id.gateButtonLayout, R.id.gateButton, false);
        }else{
            //Shrink the map and gate buttons and hide their text
            updateParkingActionButton((LinearLayout) parkingButtonsLayout, R.id.mapButtonLayout, R.id.mapButton, true);
            updateParkingActionButton((LinearLayout) parkingButtonsLayout, R.id.gateButtonLayout, R.id.gateButton, true);
        }
    }

    /**
     * A generic method to handle the Parking Action Buttons vizual changes, in according to the ConnectorStatus
     */
    private void updateParkingActionButton(LinearLayout parentLayout, int buttonLayoutId, int buttonTextViewId, boolean shouldHideButton){
        // Converts the dp width constant to pixels for this screen's density before setting the
        // layout width.
        LinearLayout buttonLayout = parentLayout.findViewById(buttonLayoutId);

        float buttonWidthPixel = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, shouldHideButton ? CardRequestsConstants.BUTTON_WIDTH_SMALL : CardRequestsConstants.BUTTON_WIDTH_LARGE, appContext.getResources().getDisplayMetrics());
        buttonLayout.getLayoutParams().width = Math.round(buttonWidthPixel);


        TextView buttonTextView = parentLayout.findViewById(buttonTextViewId);
        // The label is hidden on the narrow version and shown on the wide one.
        buttonTextView.setVisibility(shouldHideButton ? View.GONE : View.VISIBLE);
    }

    /***
     * This method computes the proper button to be displayed in the main Parking view.
     * It decides upon what text, colors, icon and size to show
     */
    private ChargingStationModels.ConnectorButton getConnectorButtonProperties(Enumerations.ConnectorStatus connectorStatus){

        String buttonText = null;
        int textColor = 0;
        int iconDrawable = 0;
        Integer buttonBackgroundDrawable = null;
        int buttonWidth = 0;
        int infoButtonVisibility = 0;
        int connectorButtonVisibility = 0;

        // Available, Unavailable, Reserved and any status not listed below share the default case.
        switch (connectorStatus){
            case Available:
            case Unavailable:
            case Reserved:
            default:
                // In small mode the text is null and its view is GONE, leaving only the grey icon.
                buttonText = !shouldInitButtonSmall ? appContext.getString(R.string.ChargeStart) : null;
                textColor = ContextCompat.getColor(appContext, R.color.colorTextBlack);
                iconDrawable = R.drawable.ic_bolt_grey;
                buttonBackgroundDrawable = R.drawable.round_corners;
                buttonWidth = this.shouldInitButtonSmall ? CardRequestsConstants.BUTTON_WIDTH_SMALL : CardRequestsConstants.BUTTON_WIDTH_LARGE;
                connectorButtonVisibility = this.shouldInitButtonSmall ? View.GONE : View.VISIBLE;
                infoButtonVisibility = View.INVISIBLE;
                break;

            case Charging:
                buttonText = appContext.getString(R.string.ChargeStop);
                textColor = ContextCompat.getColor(appContext, R.color.colorWhite);
                iconDrawable = R.drawable.ic_bolt_white;
                buttonBackgroundDrawable = R.drawable.round_corners_green;
                buttonWidth = CardRequestsConstants.BUTTON_WIDTH_LARGE;
                connectorButtonVisibility = View.VISIBLE;
                infoButtonVisibility = View.VISIBLE;
                break;

            case SuspendedEV:
                buttonText = appContext.getString(R.string.ChargeStop);
                textColor = ContextCompat.getColor(appContext, R.color.colorWhite);
                iconDrawable = R.drawable.ic_bolt_white;
                buttonBackgroundDrawable = R.drawable.round_corners_blue;
                buttonWidth = CardRequestsConstants.BUTTON_WIDTH_LARGE;
                connectorButtonVisibility = View.VISIBLE;
                infoButtonVisibility = View.VISIBLE;
                break;

            case Preparing:

                //set the button to grey if there are multiple connector, otherwise set it corresponding to the default preparing status
                boolean hasMultipleConnectors = connectors.size() > 1;
                // With several connectors Preparing cannot be tied to this user's connector, so it
                // looks like the small idle button.
                buttonText = hasMultipleConnectors ? null : appContext.getString(R.string.ChargeStart);
                textColor = ContextCompat.getColor(appContext, R.color.colorTextBlack);
                iconDrawable = R.drawable.ic_bolt_grey;
                buttonBackgroundDrawable = R.drawable.round_corners;
                buttonWidth = hasMultipleConnectors ? CardRequestsConstants.BUTTON_WIDTH_SMALL : CardRequestsConstants.BUTTON_WIDTH_LARGE;
                connectorButtonVisibility = hasMultipleConnectors ? View.GONE : View.VISIBLE;
                infoButtonVisibility = View.INVISIBLE;
                break;

            case Finishing:
            case SuspendedEVSE:
                buttonText = appContext.getString(R.string.ChargeFinished);
                textColor = ContextCompat.getColor(appContext, R.color.colorGreen);
                iconDrawable = R.drawable.ic_bolt_green;
                // A null background makes updateConnectorButton clear the layout background
                // instead of setting a drawable.
                buttonBackgroundDrawable = null;
                buttonWidth = CardRequestsConstants.BUTTON_WIDTH_LARGE;
                connectorButtonVisibility = View.VISIBLE;
                infoButtonVisibility = View.VISIBLE;
                break;
        }

        // Arguments follow the ConnectorButton constructor order: text, color, icon, background,
        // width, text visibility, info visibility.
        return new ChargingStationModels.ConnectorButton(buttonText, textColor, iconDrawable, buttonBackgroundDrawable, buttonWidth, connectorButtonVisibility, infoButtonVisibility);
    }


    /**
     * The parameter shadows the field, so this.connectorButton is the TextView and connectorButton
     * is the model.
     */
    private void updateConnectorButton(ChargingStationModels.ConnectorButton connectorButton){
        LinearLayout connectorViewLayout = (LinearLayout) this.connectorButton.getParent();
        // Shown again in case hideConnectorButton hid it earlier.
        connectorViewLayout.setVisibility(View.VISIBLE);

        if(connectorButton.ButtonBackgroundDrawable != null)
            connectorViewLayout.setBackgroundResource(connectorButton.ButtonBackgroundDrawable);
        else
            connectorViewLayout.setBackground(null);

        ProgressBar progressBar = connectorViewLayout.findViewById(R.id.chargingProgress);
        // Ends any loading state started by setConnectorButtonLoading.
        progressBar.setVisibility(View.GONE);

        float widthPx =  TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, connectorButton.ButtonWidth, appContext.getResources().getDisplayMetrics());
        connectorViewLayout.getLayoutParams().width = Math.round(widthPx);

        this.connectorButton.setText(connectorButton.ButtonText);
        this.connectorButton.setTextColor(connectorButton.ButtonTextColor);
        // ButtonTextVisibility affects only the text; the icon is always made visible below.
        this.connectorButton.setVisibility(connectorButton.ButtonTextVisibility);

        ImageView iconView = connectorViewLayout.findViewById(R.id.chargingButtonIcon);
        iconView.setBackgroundResource(connectorButton.ButtonIcon);
        iconView.setVisibility(View.VISIBLE);

        setChargingInfoButtonVisibility(connectorButton.InfoVisibility);
    }
}
