/*
 * Static helpers behind Triplet's hashCode and toString. hashFields combines the three field
 * hashes with multiplier 31, a null field counting as 0; hashes 1, 2 and 3 give (1*31+2)*31+3 =
 * 1026. describe pairs semicolon-separated names with values by index, so values needs at least as
 * many entries as there are names, and an empty name string yields Name[].
 */
package com.dorsavel.carspotclient.mycarspot;

import java.util.Objects;

public final class TripletRecordHelper {
    public static int hashFields(Object first, Object second, Object third) {
        int hash = Objects.hashCode(first);
        hash = hash * 31 + Objects.hashCode(second);
        hash = hash * 31 + Objects.hashCode(third);
        return hash;
    }

    public static String describe(Object[] values, Class recordClass, String fieldNames) {
        String[] names;
        if (fieldNames.length() == 0) {
            names = new String[0];
        } else {
            names = fieldNames.split(";");
        }

        StringBuilder builder = new StringBuilder();
        builder.append(recordClass.getSimpleName()).append("[");

        for(int i = 0; i < names.length; ++i) {
            builder.append(names[i]).append("=").append(values[i]);
            if (i != names.length - 1) {
                builder.append(", ");
            }
        }

        builder.append("]");
        return builder.toString();
    }
}
