/*
 * Builds the parking-credit summary of one credits or sharing target: remaining and total days,
 * translated space type and the current period's start and stop dates, with an extra line for
 * electric space types. Returns an empty string when the space type value matches no enum
 * constant.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import android.content.Context;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.helpers.SpaceTypeHelper;
import com.dorsavel.carspotclient.mycarspot.models.CreditSharingModels;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;

import java.text.DateFormat;
import java.text.DecimalFormat;
import java.util.Arrays;
import java.util.Optional;

/**
 * This class builds the parking credit text of a credits or sharing target
 */
public class CreditSharingManager {

    public static String getParkingCreditsText(Context context, CreditSharingModels.apiCreditsOrSharingTarget creditSharingData)
    {
        // Negative remaining days are clamped, e.g. 10 allowed days with 12.5 used gives 0.
        double remainingDays = (creditSharingData.settingsDays - creditSharingData.currentPeriodDays);
        if(remainingDays < 0)
            remainingDays = 0;

        // "#.#" keeps at most one decimal and drops a trailing zero: 7.0 becomes "7", 3.46 becomes
        // "3.5".
        String remainingDaysFormatted = new DecimalFormat("#.#").format(remainingDays);
        String settingsDaysFormatted = new DecimalFormat("#.#").format(creditSharingData.settingsDays);
        String currentPeriodStartFormatted = DateFormat.getDateInstance(DateFormat.SHORT).format(creditSharingData.currentPeriodStart);
        String currentPeriodStopFormatted = DateFormat.getDateInstance(DateFormat.SHORT).format(creditSharingData.currentPeriodStop);

        // A null space type is treated as 0 and then matched against the enum values.
        int parkingSpaceTypeIntValue = creditSharingData.periodicProfileParkingSpaceType != null ?  creditSharingData.periodicProfileParkingSpaceType : 0;
        Optional<Enumerations.PeriodicProfileParkingSpaceType> profileSpaceType = Arrays.stream(Enumerations.PeriodicProfileParkingSpaceType.values())
                .filter(item -> item.getValue() == parkingSpaceTypeIntValue)
                .findFirst();
        if(profileSpaceType.isEmpty()){
            return  "";
        }

        // Argument order must match the placeholders of ParkingCreditDetails: remaining, total,
        // space type, period start, period stop.
        String creditsInfoText = String.format(context.getString(R.string.ParkingCreditDetails), remainingDaysFormatted, settingsDaysFormatted, context.getString(SpaceTypeHelper.getPeriodicProfileSpaceTypeTranslationKey(profileSpaceType.get())), currentPeriodStartFormatted, currentPeriodStopFormatted);

        // Electric car, bicycle and motorbike spaces get one more line of electric-specific info.
        if(profileSpaceType.get() == Enumerations.PeriodicProfileParkingSpaceType.ElectricCar
                || profileSpaceType.get() == Enumerations.PeriodicProfileParkingSpaceType.ElectricBicycle
                || profileSpaceType.get() == Enumerations.PeriodicProfileParkingSpaceType.ElectricMotorbike){

            creditsInfoText += "\n";
            creditsInfoText += context.getString(R.string.ParkingCreditsAdditionalInfoElectric);
        }

        return creditsInfoText;
    }

}
