/*
 * Reuses SelectParking unchanged under a separate activity class name.
 */
package com.dorsavel.carspotclient.mycarspot;

public class SelectParkingRequests extends SelectParking {
}
