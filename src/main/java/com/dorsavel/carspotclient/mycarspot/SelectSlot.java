/*
 * Shows the "slots" strings under an optional title and returns the tapped slot's position
 * together with the "datePosition" the screen was opened with. The date position is only passed
 * back, which lets the caller know which date the slot list belonged to. Leaving through the
 * toolbar or the up arrow hides the soft keyboard and finishes without setting a result.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;

public class SelectSlot extends AppCompatActivity {

    private String[] slots;
    /**
     * Defaults to 0 when the extra is missing, and is returned unchanged with every selection.
     */
    private int datePosition;
    /**
     * When null or empty, the layout's own slotTitle text is kept.
     */
    private String title;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "SelectSlot.onCreate");
        setContentView(R.layout.activity_select_slot);

        View myLayout = findViewById(R.id.selectSlotContentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), myLayout);

        final Intent intent = this.getIntent();
        if (intent.getExtras() != null) {
            title = intent.getExtras().getString("title");
            slots = intent.getExtras().getStringArray("slots");
            datePosition = intent.getExtras().getInt("datePosition", 0);
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_selectSlotBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(SelectSlot.this);
                finish();
            }
        });

        TextView mylabel = findViewById(R.id.slotTitle);
        if (title != null && !title.isEmpty()) {
            mylabel.setText(title);
        }

        ListView slotListview = findViewById(R.id.slotListview);
        slotListview.setOnItemClickListener((parent, view, index, id) -> {
            final Intent resultIntent = new Intent();
            // Only positions are returned; for example, tapping the second slot for the date at
            // position 3 sends slotPosition 1 and datePosition 3.
            resultIntent.putExtra("slotPosition", index);
            resultIntent.putExtra("datePosition", datePosition);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        });

        // Rows follow the order of the slots array, which is what makes the returned index match
        // the tapped slot.
        slotListview.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, slots));
    }

    /**
     * Every menu item, the up arrow included, hides the keyboard and finishes; returning true
     * marks the event as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        Utils.hideSoftKeyboard(this);
        finish(); // close this activity as oppose to navigating up
        return true;
    }
}
