/*
 * Two user-update payloads, where the second is the first without the vehicle and space-type
 * flags. They share no base type, so a field added to one is not added to the other.
 */
package com.dorsavel.carspotclient.mycarspot.models;

public class UserModels {

    public static class UpdatedUserWithTypeOfSpace {
        /**
         * Every flag is a boxed Boolean, so an unset flag stays null rather than false.
         */
        public Boolean bigVehicle;
        public Boolean disabilitySpot;
        public Boolean electricVehicle;
        public Boolean smallVehicle;
        public Boolean bicycle;
        public Boolean motorbike;
        public Boolean electricBicycle;
        public Boolean electricDisability;
        public Boolean electricMotorbike;

        public Boolean HasPriority;
        public Boolean IsAdmin;

        public String Language;
        public String PasswordHash;
        public String Spot;
        public String UserEmail;
        public String UserName;

        /**
         * These are notification opt-outs. The carpoolVehicle flag after them is a vehicle flag
         * that the plain UpdatedUser lacks.
         */
        public Boolean noAllocationEmail;
        public Boolean noConfirmationEmail;
        public Boolean noWeeklyReminder;
        public Boolean carpoolVehicle;
    }

    public static class UpdatedUser {
        public Boolean HasPriority;
        public Boolean IsAdmin;

        public String Language;
        public String PasswordHash;
        public String Spot;
        public String UserEmail;
        public String UserName;

        public Boolean noAllocationEmail;
        public Boolean noConfirmationEmail;
        public Boolean noWeeklyReminder;
    }
}
