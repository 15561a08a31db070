/*
 * Holders for charging station connectors and their on-screen buttons. Connector carries the
 * charger, the status and the live energy readings, and ConnectorUI extends it with the View that
 * shows it. ChargeEventData and ChargeConsumptionData are small value records filled through their
 * constructors, and nothing here has logic apart from those constructors.
 */
package com.dorsavel.carspotclient.mycarspot.models;

import android.view.View;

public class ChargingStationModels {

    public static class ConnectorButton {
        /**
         * Holds the display settings for one connector button. The background drawable is a boxed
         * Integer and may be null, while the colour, icon, width and both visibilities are
         * primitives that must always be passed.
         */
        public ConnectorButton(String buttonText, int buttonTextColor, int buttonIcon,
                               Integer buttonBackgroundDrawable, int buttonWidth,
                               int buttonTextVisibility, int infoVisibility) {
            this.ButtonText = buttonText;
            this.ButtonTextColor = buttonTextColor;
            this.ButtonIcon = buttonIcon;
            this.ButtonBackgroundDrawable = buttonBackgroundDrawable;
            this.ButtonWidth = buttonWidth;
            this.ButtonTextVisibility = buttonTextVisibility;
            this.InfoVisibility = infoVisibility;
        }
        public String ButtonText;
        public int ButtonTextColor;
        public int ButtonIcon;
        public Integer ButtonBackgroundDrawable;
        public int ButtonWidth;
        public int ButtonTextVisibility;
        public int InfoVisibility;
    }

    public static class Connector {
        public String ChargerId;
        public String OwnerUserId;
        public String Name;
        public String ConnectorId;
        public String GroupIndex;
        public String Status;
        public String ChargingUserId;
        public float CurrentPower;
        public float CurrentChargedEnergy;
    }

    public static class ConnectorUI extends Connector {
        /**
         * Fills only six inherited fields plus the view. OwnerUserId stays null, and CurrentPower
         * and CurrentChargedEnergy stay at 0.
         */
        public ConnectorUI(String chargerId, String name, String connectorId, String groupIndex, String status, String chargingUserId, View connectorView) {
            this.ChargerId = chargerId;
            this.Name = name;
            this.ConnectorId = connectorId;
            this.GroupIndex = groupIndex;
            this.Status = status;
            this.ChargingUserId = chargingUserId;
            this.ConnectorView = connectorView;
        }
        public View ConnectorView;
    }

    public static class ChargeConsumptionData {

        /**
         * Stores the three arguments unchanged, with no derivation or checks.
         */
        public ChargeConsumptionData(float E, float P, int C) {
            this.E = E;
            this.P = P;
            this.C = C;
        }

        public float E, P;
        public int C;
    }

    public static class ChargeEventData {

        public ChargeEventData(String chargerId, String connectorId, String status,
                        String chargingUserId) {
            this.ChargerId = chargerId;
            this.ConnectorId = connectorId;
            this.Status = status;
            this.chargingUserId = chargingUserId;
        }

        public String ChargerId;
        public String ConnectorId;
        public String Status;
        /**
         * This field is lower-case chargingUserId, unlike Connector.ChargingUserId, so copying
         * between the two types needs each field mapped by hand.
         */
        public String chargingUserId;
    }
}
