/*
 * Contract for slot states: each switch moves a SlotContext onward.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

public interface ISlotState {
    void switchState(SlotContext con, View slotView);
}
