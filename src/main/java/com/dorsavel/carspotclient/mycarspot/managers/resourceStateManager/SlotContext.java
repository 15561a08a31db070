/*
 * Holds a slot's current state; switchState lets that state replace itself. setState must run
 * before switchState.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

public class SlotContext {

    private ISlotState state;

    public ISlotState getState() {
        return state;
    }
    public void setState(ISlotState state) { this.state = state; }
    public void switchState(View v) {
        state.switchState(this, v);
    }

}
