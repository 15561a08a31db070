/*
 * Lets the user pick a gate name from the "gates" string array extra and returns it as "gateName"
 * with RESULT_OK. A missing array becomes an empty list, so the screen opens with no rows. Leaving
 * through the toolbar or the up arrow hides the soft keyboard first, then finishes without setting
 * a result.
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;

public class SelectGate extends AppCompatActivity {

    /**
     * Holds the gates extra, replaced by an empty array when absent so that neither the adapter
     * nor the click handler sees null.
     */
    private String gates[];
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "SelectGate.onCreate");
        setContentView(R.layout.activity_select_gate);

        View myLayout = findViewById(R.id.selectGateContentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), myLayout);

        final Intent intent = this.getIntent();
        if (intent.getExtras() != null) {
            gates = intent.getExtras().getStringArray("gates");
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_selectGateBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utils.hideSoftKeyboard(SelectGate.this);
                finish();
            }
        });

        ListView gateListview = findViewById(R.id.gateListView);

        // Normalized before both the adapter and the click listener read it, so both use the same
        // array.
        gates = gates != null ? gates : new String[0];
        gateListview.setAdapter(new ArrayAdapter<>(this, R.layout.list_item, gates));

        gateListview.setOnItemClickListener((parent, view, index, id) -> {
            final Intent resultIntent = new Intent();
            // The index matches the adapter's rows, so the returned name is the one tapped; index
            // 0 gives gates[0].
            resultIntent.putExtra("gateName", gates[index]);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        });
    }

    /**
     * Any menu item, the up arrow included, hides the keyboard and finishes; returning true
     * consumes the event.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        Utils.hideSoftKeyboard(this);
        finish(); // close this activity as oppose to navigating up
        return true;
    }
}
