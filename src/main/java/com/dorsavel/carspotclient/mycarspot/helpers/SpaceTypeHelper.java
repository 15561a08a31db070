/*
 * Maps parking-space kinds between three views: a periodic credit profile's category, the concrete
 * space types it covers, and the single space type derived from a user's vehicle flags or a spot's
 * characteristics. Each method is a pure lookup with no shared state. The two flag-based methods
 * test flags in the same priority order, so a user and a spot with matching flags resolve to the
 * same type.
 */
package com.dorsavel.carspotclient.mycarspot.helpers;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class SpaceTypeHelper {

    /**
     * Returns a string resource id for the profile's label. AnyType and any value not listed fall
     * through to the AnyType label.
     */
    public static int getPeriodicProfileSpaceTypeTranslationKey(Enumerations.PeriodicProfileParkingSpaceType profileSpaceType) {

        // Switching on a null enum throws NullPointerException, so profileSpaceType must not be
        // null.
        switch (profileSpaceType) {
            case SmallStandardBigCar:
                return R.string.PeriodicProfileCar;
            case ElectricCar:
                return R.string.PeriodicProfileElectricCar;
            case Bicycle:
                return R.string.PeriodicProfileBicycle;
            case ElectricBicycle:
                return R.string.PeriodicProfileElectricBicycle;
            case Motorbike:
                return R.string.PeriodicProfileMotorbike;
            case ElectricMotorbike:
                return R.string.PeriodicProfileElectricMotorbike;
            case AnyType:
            default:
                return R.string.PeriodicProfileAnyType;

        }
    }

    /**
     * Arrays.asList returns a fixed-size list and singletonList an immutable one, so callers
     * cannot add to the result. AnyType covers eight types but not Disabled, Carpooling or
     * ElectricDisability.
     */
    public static List<Enumerations.TypeOfParkingSpace> getSpaceTypesAffectedByCreditProfile(Enumerations.PeriodicProfileParkingSpaceType profileSpaceType) {
        switch (profileSpaceType) {
            case SmallStandardBigCar:
                return Arrays.asList(Enumerations.TypeOfParkingSpace.Standard, Enumerations.TypeOfParkingSpace.Small, Enumerations.TypeOfParkingSpace.Large);
            case ElectricCar:
                return Collections.singletonList(Enumerations.TypeOfParkingSpace.Electric);
            case Bicycle:
                return Collections.singletonList(Enumerations.TypeOfParkingSpace.Bicycle);
            case ElectricBicycle:
                return Collections.singletonList(Enumerations.TypeOfParkingSpace.ElectricBicycle);
            case Motorbike:
                return Collections.singletonList(Enumerations.TypeOfParkingSpace.Motorbike);
            case ElectricMotorbike:
                return Collections.singletonList(Enumerations.TypeOfParkingSpace.ElectricMotorbike);
            case AnyType:
                return Arrays.asList(Enumerations.TypeOfParkingSpace.Standard, Enumerations.TypeOfParkingSpace.Small, Enumerations.TypeOfParkingSpace.Large, Enumerations.TypeOfParkingSpace.Electric,
                        Enumerations.TypeOfParkingSpace.Bicycle, Enumerations.TypeOfParkingSpace.ElectricBicycle, Enumerations.TypeOfParkingSpace.Motorbike, Enumerations.TypeOfParkingSpace.ElectricMotorbike);
        }
        // Reached only if the enum holds a constant that the switch does not list.
        throw new IncompatibleClassChangeError();
    }

    /**
     * The first true flag wins, so the check order is the priority. A user with both
     * electricVehicle and disabilitySpot set gets Electric. The last three flags are tested with
     * Boolean.TRUE.equals, so null counts as false. With no flag set, the result is Standard.
     */
    public static Enumerations.TypeOfParkingSpace getUserSpaceType(SharvyModel.carSpotUser connectedUser)
    {
        if (connectedUser.electricVehicle)
        {
            return Enumerations.TypeOfParkingSpace.Electric;
        }
        else if (connectedUser.disabilitySpot)
        {
            return Enumerations.TypeOfParkingSpace.Disabled;
        }
        else if (connectedUser.bicycle)
        {
            return Enumerations.TypeOfParkingSpace.Bicycle;
        }
        else if (connectedUser.motorbike)
        {
            return Enumerations.TypeOfParkingSpace.Motorbike;
        }
        else if (connectedUser.smallVehicle)
        {
            return Enumerations.TypeOfParkingSpace.Small;
        }
        else if (connectedUser.bigVehicle)
        {
            return Enumerations.TypeOfParkingSpace.Large;
        }
        else if (connectedUser.carpoolVehicle)
        {
            return Enumerations.TypeOfParkingSpace.Carpooling;
        }
        else if(Boolean.TRUE.equals(connectedUser.electricBicycle))
        {
            return Enumerations.TypeOfParkingSpace.ElectricBicycle;
        }
        else if(Boolean.TRUE.equals(connectedUser.electricDisability))
        {
            return Enumerations.TypeOfParkingSpace.ElectricDisability;
        }
        else if(Boolean.TRUE.equals(connectedUser.electricMotorbike))
        {
            return Enumerations.TypeOfParkingSpace.ElectricMotorbike;
        }
        else
        {
            return Enumerations.TypeOfParkingSpace.Standard;
        }
    }

    /**
     * Uses the same priority order as getUserSpaceType, but a null characteristic returns Standard
     * instead of failing.
     */
    public static Enumerations.TypeOfParkingSpace getSpotSpaceType(SharvyModel.spotCharacteristic characteristicSpot)
    {

        if(characteristicSpot == null)
        {
            return Enumerations.TypeOfParkingSpace.Standard;
        }
        else if(characteristicSpot.electricSpot)
        {
            return Enumerations.TypeOfParkingSpace.Electric;
        }
        else if(characteristicSpot.disabilitySpot)
        {
            return Enumerations.TypeOfParkingSpace.Disabled;
        }
        else if(characteristicSpot.bicycle)
        {
            return Enumerations.TypeOfParkingSpace.Bicycle;
        }
        else if(characteristicSpot.motorbike)
        {
            return Enumerations.TypeOfParkingSpace.Motorbike;
        }
        else if(characteristicSpot.smallVehicle)
        {
            return Enumerations.TypeOfParkingSpace.Small;
        }
        else if(characteristicSpot.bigVehicle)
        {
            return Enumerations.TypeOfParkingSpace.Large;
        }
        else if(characteristicSpot.carpooling)
        {
            return Enumerations.TypeOfParkingSpace.Carpooling;
        }
        else if(Boolean.TRUE.equals(characteristicSpot.electricBicycle))
        {
            return Enumerations.TypeOfParkingSpace.ElectricBicycle;
        }
        else if(Boolean.TRUE.equals(characteristicSpot.electricDisability))
        {
            return Enumerations.TypeOfParkingSpace.ElectricDisability;
        }
        else if(Boolean.TRUE.equals(characteristicSpot.electricMotorbike))
        {
            return Enumerations.TypeOfParkingSpace.ElectricMotorbike;
        }
        else
        {
            return Enumerations.TypeOfParkingSpace.Standard;
        }
    }

}
