package com.dorsavel.carspotclient.mycarspot.helpers;

import android.text.TextUtils;

import java.util.regex.Pattern;

public class EmailHelper {
    /**
     * Local part of up to 256 characters, then a domain with at least one dot-separated label.
     */
    public static final Pattern EMAIL_ADDRESS_PATTERN = Pattern.compile(
            "[a-zA-Z\\d\\+\\.\\_\\%\\-\\']{1,256}" + "\\@" + "[a-zA-Z\\d][a-zA-Z\\d\\-]{0,64}" + "(" + "\\."
                    + "[a-zA-Z\\d][a-zA-Z\\d\\-]{0,25}" + ")+");

    /**
     * Check if input email string is in valid format
     * @param target
     * @return true with valid format
     */
    public static boolean isValidEmail(CharSequence target) {
        // Null or empty input returns false without running the pattern.
        if (TextUtils.isEmpty(target)) {
            return false;
        } else {
            return EMAIL_ADDRESS_PATTERN.matcher(target).matches();
        }
    }
}
