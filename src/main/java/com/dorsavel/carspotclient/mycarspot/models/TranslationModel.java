/*
 * Pairs a translation key with its translated text.
 */
package com.dorsavel.carspotclient.mycarspot.models;

public class TranslationModel {
    public String Key;
    public String Translation;
}
