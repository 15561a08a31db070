/*
 * Two final lists, empty at creation and never null, that collect the information and important
 * messages for a reservation.
 */
package com.dorsavel.carspotclient.mycarspot.models;

import java.util.ArrayList;

public class ReservationDetails {
    public final ArrayList<String> informationMessages = new ArrayList<>();
    public final ArrayList<String> importantMessages = new ArrayList<>();
}
