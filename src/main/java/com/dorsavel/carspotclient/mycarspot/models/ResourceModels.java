/*
 * Data holders for bookable resources: a resource with its slots, items and existing reservations,
 * the queries to reserve or cancel, and the results and item counts that come back.
 * SlotReservation is the only type with behaviour. Each instance owns its own SlotContext, and
 * clone keeps that ownership by giving the copy a fresh context set to the same state.
 */
package com.dorsavel.carspotclient.mycarspot.models;

import com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager.SlotContext;

import java.util.Date;
import java.util.List;

public class ResourceModels {

    public static class Resource {
        public String Id;
        public String Name;
        public List<String> AccessControlIds;
        public Boolean AllowMultipleSlotSelection;
        public List<ResourceSlot> Slots;
        public List<ResourceReservation> Reservations;
        public List<ResourceItem> Items;
        public String SlotPattern;
        /**
         * This flag is primitive, so it reads false when never set. The boxed
         * AllowMultipleSlotSelection, by contrast, may be null.
         */
        public boolean IsCapacityMode;

        //set the limit at which a reservation can be made (Null for none)
        public Integer ReservationLimit = null;
        public String ReservationLimitFormatted;

        public Resource() {
        }
    }

    public static class ResourceSlot {
        public String Id;
        public String Name;
        public String FormattedName;
        /**
         * Both bounds are boxed and either may be null, so unboxing one without a check can throw.
         */
        public Integer Start;
        public Integer End;
    }

    public static class ResourceReservation {
        public String Id;
        public String Name;
        public java.util.Date ReservationDate;
        public boolean IsAdminReservation;
        public ResourceSlot Slot;
    }

    public static class ResourceItem {
        public String Id;
        public String Name;
        public boolean IsAvailable;
    }

    public static class SlotReservation implements Cloneable {
        /**
         * ReservationId is a String and Id is an int; they are separate fields.
         */
        public String ReservationId;

        public int Id;
        public String ResourceId;
        public String SlotId;
        public String Name;
        public Date ReservationDate;
        public boolean IsAdminReservation;
        public int FreeItemsCount;
        public boolean IsEnabled;
        public boolean IsDisplayedInCard;

        // holds forward states manager belonging to this instance
        public SlotContext SlotContext = new SlotContext();

        /**
         * super.clone copies every field shallowly, so the Strings and the ReservationDate Date
         * object are shared with the original. Only SlotContext is replaced, so moving the copy to
         * another state leaves the original's state untouched.
         */
        @Override
        public SlotReservation clone() {
            try {
                SlotReservation clonedSlotReservation =
                        (SlotReservation) super.clone();

                clonedSlotReservation.SlotContext = null;   // doesn't keep the same reference to the SlotContext

                clonedSlotReservation.SlotContext = new SlotContext();  // creates a new
                // SlotContext for the clone
                clonedSlotReservation.SlotContext.setState(SlotContext.getState()); // cloned
                // current step is the one this instance is currently in

                return clonedSlotReservation;
            } catch (CloneNotSupportedException e) {
                throw new AssertionError(); // Never will be thrown
            }
        }
    }

    public static class ResourceCancellationQuery {
        public String ReservationId;
        public String ResourceId;
    }

    public static class ResourceReservationQuery {
        public String ResourceId;
        public String SlotId;
        public String ItemId;
        // ISO date format (YYYY-MM-DD)
        public String ReservationDate;
        public String AdminReservationId;
    }

    public static class ResourceReservationResult {
        public String Id;
        public String SlotId;
        public String ResourceId;
        public String ItemId;
        public Date Date;
        public Integer Result;
    }

    /**
     * Result is a boxed Integer with no enum mapping in this class, so it is null when absent.
     */
    public static class ResourceCancellationResult {
        public String ReservationId;
        public String ResourceId;
        public Integer Result;
    }

    /**
     * ItemsCount is boxed, so a missing count is null rather than 0.
     */
    public static class ResourceItemsCount {
        public String ResourceId;
        public String SlotId;
        public Date Date;
        public Integer ItemsCount;
    }
}
