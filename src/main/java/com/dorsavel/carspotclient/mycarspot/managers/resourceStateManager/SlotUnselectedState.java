/*
 * Unselected slots toggle to selected, setting the selected background and showing a white check
 * icon; a null view only updates the state.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.Requests;

public class SlotUnselectedState implements ISlotState {

    @Override
    public void switchState(SlotContext con, View slotView) {
        con.setState(new SlotSelectedState());
        if (slotView!=null)
            Requests.setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_selected, R.id.slotStateIcon, R.drawable.ic_checked_white_24dp, View.VISIBLE);
    }
}
