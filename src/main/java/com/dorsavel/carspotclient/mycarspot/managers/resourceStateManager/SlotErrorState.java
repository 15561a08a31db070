/*
 * Error slots reset to unselected on switch, showing the unselected background and hiding the
 * icon; with a null view only the state changes.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.Requests;

public class SlotErrorState implements ISlotState {

    @Override
    public void switchState(SlotContext con, View slotView) {
        con.setState(new SlotUnselectedState());
        if (slotView!=null)
            Requests.setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_unselected, R.id.slotStateIcon, null, View.GONE);
    }
}
