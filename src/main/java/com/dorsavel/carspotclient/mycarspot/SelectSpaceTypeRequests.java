/*
 * Adds nothing to SelectSpaceType and behaves exactly like its parent under another class name.
 */
package com.dorsavel.carspotclient.mycarspot;

public class SelectSpaceTypeRequests extends SelectSpaceType {
}
