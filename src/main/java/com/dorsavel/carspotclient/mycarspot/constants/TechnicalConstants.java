/*
 * Holds an id string that Utils.isObjectIdNullOrEmpty treats as empty.
 */
package com.dorsavel.carspotclient.mycarspot.constants;

public class TechnicalConstants {
    public static final String ObjectIdEmpty = "000000000000000000000000";
}
