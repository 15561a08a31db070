/*
 * Moves a slot from unselected-valid to valid, drawing the valid background and a visible white
 * check icon; a null view skips the drawing.
 */
package com.dorsavel.carspotclient.mycarspot.managers.resourceStateManager;

import android.view.View;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.Requests;

public class SlotUnselectedValidState implements ISlotState {

    @Override
    public void switchState(SlotContext con, View slotView) {
        con.setState(new SlotValidState());
        if (slotView!=null)
            Requests.setResourceSlotComponent(slotView, R.id.slotStateButton, R.drawable.b_valid, R.id.slotStateIcon, R.drawable.ic_checked_white_24dp, View.VISIBLE);
    }
}
