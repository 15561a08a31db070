/*
 * Valid slots toggle to unselected-valid, drawing the unselected-valid background and hiding the
 * icon; with a null view only the state changes.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.Requests;

public class SlotValidState implements ISlotState {


    @Override
    public void switchState(SlotContext con, View slotView) {
        con.setState(new SlotUnselectedValidState());
        if (slotView!=null)
            Requests.setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_unselected_valid, R.id.slotStateIcon, null, View.GONE);
    }
}
