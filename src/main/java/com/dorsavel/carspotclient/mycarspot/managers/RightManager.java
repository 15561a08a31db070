/*
 * Decides from the user's consolidated data which modules the app offers, and combines those
 * checks into single-module and mixed-module cases. Parking, office, canteen and resources are
 * each granted by their own application right or, when useGroupeRights is true, by the
 * administrator flag; office, canteen and resources also need a subscription flag and their data
 * loaded. Charging stations need only the subscription flag and a non-empty station list, and none
 * of the combination methods consider them.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import com.dorsavel.carspotclient.mycarspot.SharvyModel;

import java.util.Objects;

public class RightManager {

    /**
     * Parking has no subscription or data condition: the right alone, or an administrator with
     * group rights, is enough.
     */
    public static boolean isParkingManagementAvailable(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        return myData.myRights.ParkingApplication ||
                (useGroupeRights && myData.myUser.administrator);
    }

    public static boolean isOfficeManagementAvailable(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        return myData.mySubscription.officeManagement &&
                (myData.myRights.OfficeApplication ||
                        (useGroupeRights && myData.myUser.administrator)) &&
                myData.isOfficeInitialized;
    }

    public static boolean isCanteenManagementAvailable(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        return myData.mySubscription.canteenManagement &&
                (myData.myRights.CanteenApplication ||
                        (useGroupeRights && myData.myUser.administrator)) &&
                !myData.canteens.isEmpty() &&
                !myData.canteenSlots.isEmpty();
    }

    public static boolean isResourceManagementAvailable(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        // The last test, a non-null resource with non-empty Slots, already implies the two list
        // checks before it.
        return myData.mySubscription.resourceManagement &&
                (myData.myRights.ResourceApplication ||
                        (useGroupeRights && myData.myUser.administrator)) &&
                myData.myPlanningResources != null &&
                !myData.myPlanningResources.isEmpty() &&
                myData.myPlanningResources.stream().anyMatch(Objects::nonNull) &&
                myData.myPlanningResources.stream().anyMatch(pr -> pr != null && pr.Slots != null && !pr.Slots.isEmpty());
    }

    public static boolean isChargingStationManagementAvailable(SharvyModel.ConsolidatedData myData) {
        // The subscription flag is a nullable Boolean and null counts as not subscribed; no user
        // right is checked.
        return (myData.mySubscription.chargingStationsManagement != null ? myData.mySubscription.chargingStationsManagement : false) &&
                myData.chargingStations != null &&
                !myData.chargingStations.isEmpty();
    }

    public static boolean isParkingOnly(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        // True only for parking with none of office, canteen or resources.
        return !isOfficeManagementAvailable(myData, useGroupeRights) &&
                !isCanteenManagementAvailable(myData, useGroupeRights) &&
                !isResourceManagementAvailable(myData, useGroupeRights) &&
                isParkingManagementAvailable(myData, useGroupeRights);
    }

    public static boolean isOfficeOnly(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        return isOfficeManagementAvailable(myData, useGroupeRights) && !isParkingManagementAvailable(myData, useGroupeRights) &&
                !isCanteenManagementAvailable(myData, useGroupeRights) && !isResourceManagementAvailable(myData, useGroupeRights);
    }

    public static boolean isParkingWithAnyOtherService(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        // Both this and isOfficeWithAnyOtherService are true when parking and office are both
        // available.
        return isParkingManagementAvailable(myData, useGroupeRights) && (isOfficeManagementAvailable(myData, useGroupeRights)
                || isCanteenManagementAvailable(myData, useGroupeRights) || isResourceManagementAvailable(myData, useGroupeRights));
    }

    public static boolean isOfficeWithAnyOtherService(SharvyModel.ConsolidatedData myData, boolean useGroupeRights) {
        return isOfficeManagementAvailable(myData, useGroupeRights) && (isParkingManagementAvailable(myData, useGroupeRights)
                || isCanteenManagementAvailable(myData, useGroupeRights) || isResourceManagementAvailable(myData, useGroupeRights));
    }
}
