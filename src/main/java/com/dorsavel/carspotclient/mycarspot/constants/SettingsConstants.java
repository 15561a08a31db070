/*
 * Names the shared-preferences file and the keys for a BLE prefix and MTU length setting.
 */
package com.dorsavel.carspotclient.mycarspot.constants;

public class SettingsConstants {

    public static final String PREF_SETTINGS_NAME = "esp_settings";
    public static final String PREF_SETTINGS_KEY_BLE_PREFIX = "esp_settings_ble_prefix";
    public static final String PREF_SETTINGS_KEY_MTU_LENGTH = "esp_settings_mtu_length";

}
