/*
 * Holds two width values for buttons, one large and one small.
 */
package com.dorsavel.carspotclient.mycarspot.constants;

public class CardRequestsConstants {
    public static final int BUTTON_WIDTH_LARGE = 85;
    public static final int BUTTON_WIDTH_SMALL = 35;
}
