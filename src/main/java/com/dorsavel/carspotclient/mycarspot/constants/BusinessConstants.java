/*
 * Lists the country names offered as fixed choices, in the array's own order, for code that needs
 * a set of supported countries.
 */
package com.dorsavel.carspotclient.mycarspot.constants;

public final class BusinessConstants {

    public static final String[] COUNTRIES = new String[] {
            "Austria",
            "Belgium",
            "Denmark",
            "France",
            "Germany",
            "Ireland",
            "Italy",
            "Luxembourg",
            "Netherlands",
            "Portugal",
            "Spain",
            "Switzerland",
            "UAE",
            "UK"
    };

}
