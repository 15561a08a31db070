/*
 * Holds a credit or sharing target: its period settings, its space type, and the bounds and day
 * counts of the current period.
 */
package com.dorsavel.carspotclient.mycarspot.models;

import java.util.Date;

public class CreditSharingModels {

    public static class apiCreditsOrSharingTarget {
        public parkingPeriod periodSettings;
        public Integer periodicProfileParkingSpaceType;
        /**
         * Both day counts default to 0.0, not null, so a target that was never filled reads as
         * zero days.
         */
        public Double currentPeriodDays = 0.0;
        public Double settingsDays = 0.0;
        public Date currentPeriodStart;
        public Date currentPeriodStop;
    }

    public static class parkingPeriod {
        public int PeriodType = 0;
        public int PeriodQuantity = 0;
    }
}
