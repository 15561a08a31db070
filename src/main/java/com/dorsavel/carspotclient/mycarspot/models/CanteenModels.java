/*
 * Plain data holders for canteen parking: a canteen with its daily reservation cut-off time, the
 * time slots that belong to it, reservations made against a slot, and free space counts per slot
 * and date. Every field is public and set directly, with no checks and no logic beyond one getter.
 */
package com.dorsavel.carspotclient.mycarspot.models;

import com.dorsavel.carspotclient.mycarspot.SharvyModel;

import java.util.Date;

@SuppressWarnings("unused")
public class CanteenModels {

    public static class parkingCanteen {
        public String Id;
        public String CustomerId;
        public String Name;
        public SharvyModel.TimeOfDay ReservationLimitTime;
        public String DailyReportLastSentDate; // ISO Date
    }

    public static class parkingCanteenSlot {
        public String Id;

        public String CanteenId;
        public String Name;
        public String Description;
        public SharvyModel.TimeOfDay StartTime;

        /**
         * This is the only accessor in these holders. It returns the public CanteenId field as it
         * is, so it gives null when the field was never set.
         */
        public String getCanteenId(){
            return this.CanteenId;
        }
    }

    public static class parkingCanteenReservation {
        public String SlotId; // Guid
        public String UserId;
        public String SpaceId;
        public String AdminReservationId;
        public java.util.Date CreationDate;
        public java.util.Date ReservationDate;
    }

    public static class CanteenReservation{
        public String SlotId; // Guid
        public String SpaceId;
        public String AdminReservationId;
        public String ReservationDate;
    }

    public static class canteenFreeSpaceCount{
        public String SlotId;
        public java.util.Date Date;
        public Integer FreeSpaceCount;
    }
}
