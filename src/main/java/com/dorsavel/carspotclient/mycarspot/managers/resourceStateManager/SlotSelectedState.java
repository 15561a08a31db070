/*
 * Selected slots toggle back to unselected, setting the unselected background and hiding the check
 * icon; a null view skips the redraw.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.Requests;

public class SlotSelectedState implements ISlotState {

    @Override
    public void switchState(SlotContext con, View slotView) {
        con.setState(new SlotUnselectedState());
        if (slotView!=null)
            Requests.setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_unselected, R.id.slotStateIcon, null, View.GONE);
    }
}
