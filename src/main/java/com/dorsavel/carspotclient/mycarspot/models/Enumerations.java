/*
 * Enumerations shared by the models: numeric result and error codes, kinds of parking space, flag
 * values for space types, and the text for server commands and connector states. Where an enum
 * stores a value, it is exposed through getValue or toString, and that value can differ from
 * ordinal().
 */
package com.dorsavel.carspotclient.mycarspot.models;

import androidx.annotation.NonNull;

public class Enumerations {
    /**
     * Done has value 0 but is declared last, so its ordinal is 18. Match codes through getValue;
     * the negative values cover invalid parameters and unexpected errors.
     */
    public enum ResourceReservationResultEnum {
        InvalidParameter(-2),
        UnexpectedError(-1),
        UserNotFound(1),
        CustomerOfUserNotFound(2),
        CustomerOfUserDoesNotManageResources(3),
        UserNotAllowed(4),
        SlotReservationAlreadyExists(5),
        SlotNotFound(6),
        ResourceNotFound(7),
        ReservationInThePast(8),
        TooLateForToday(9),
        DesiredItemNotFound(10),
        DesiredItemNotFree(11),
        NoMoreFreeItem(12),
        CustomerExpired(13),
        SlotItemReservationAlreadyExist(14),
        ReservationNotFound(15),
        CarPlateMandatory(16),
        Done(0);


        private final int value;

        ResourceReservationResultEnum(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * Every code is negative, from -1 to -11, so ordinal 0 maps to value -1. Use getValue to get
     * the code.
     */
    public enum CarPlateError {
        CustomerOrCarPlateNotSet(-1),
        CustomerNotExist(-2),
        CarPlateCountMaximumReached(-3),
        DuplicateCarPlate(-4),
        UnexistingCarPlate(-5),
        CountryIsMissing(-6),
        UserNotExist(-7),
        UnknowError(-8),
        IncoherentAccesses(-9),
        UnauthorizedCarplateWithUserEmail(-10),
        UnauthorizedCarplateWithExisting(-11);

        private final int value;

        CarPlateError(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    /**
     * These constants have no explicit values, so only name() and ordinal() identify them.
     * Inserting or reordering a constant shifts every later ordinal.
     */
    public enum TypeOfParkingSpace {
        Standard,
        Electric,
        Disabled,
        Bicycle,
        Motorbike,
        Small,
        Large,
        Carpooling,
        ElectricBicycle,
        ElectricDisability,
        ElectricMotorbike
    }

    /**
     * Each value other than AnyType is a distinct power of two, so several can be ORed together
     * and still be told apart, for example Bicycle 4 | ElectricBicycle 8 = 12. AnyType is 0 and
     * sets no bit.
     */
    public enum PeriodicProfileParkingSpaceType {
        AnyType(0),
        SmallStandardBigCar(1),
        ElectricCar(2),
        Bicycle(4),
        ElectricBicycle(8),
        Motorbike(16),
        ElectricMotorbike(32);

        private final int value;

        PeriodicProfileParkingSpaceType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum ServerCommand {
        SignIn("SignIn"),
        StartCharge("StartCharge"),
        StopCharge("StopCharge"),
        OpenGate("OpenGate");

        private final String command;

        ServerCommand(final String command) {
            this.command = command;
        }

        /**
         * Returns stored text that is identical to the constant's name.
         */
        @NonNull
        @Override
        public String toString() {
            return command;
        }
    }

    public enum ConnectorStatus {
        Unavailable("Unavailable"),
        Available("Available"),
        Preparing("Preparing"),
        SuspendedEV("SuspendedEV"),
        Charging("Charging"),
        SuspendedEVSE("SuspendedEVSE"),
        Finishing("Finishing"),
        Faulted("Faulted"),
        Reserved("Reserved");

        private final String text;

        ConnectorStatus(final String text) {
            this.text = text;
        }

        /**
         * As in ServerCommand, toString returns the stored text, which matches the constant's
         * name.
         */
        @NonNull
        @Override
        public String toString() {
            return text;
        }
    }

    public enum ModuleType {
        Olimex(0),
        ShellyPro2(1);

        private final int value;

        ModuleType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum TranslationKey {
        SubjectToCreditRules
    }
}
