/*
 * Lists reservation messages in two sections, "important" and "information", each passed in as a
 * string list extra. For each list it inflates one reservation_details_item row per string into
 * that section's LinearLayout. A section whose list is missing or empty is hidden. The toolbar and
 * the up arrow both close the screen.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

import java.util.ArrayList;

public class ReservationDetails extends AppCompatActivity {

    /**
     * Set in onCreate before any row is built and reused for every row in both sections.
     */
    LayoutInflater inflater ;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "ReservationDetails.onCreate");
        setContentView(R.layout.activity_reservation_details);

        View myLayout = findViewById(R.id.reservationDetailsContentActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), myLayout);

        inflater = getLayoutInflater();

        // These start empty, but when extras exist they are replaced by the extras' values. Bundle
        // returns null for an absent key, which is why the null checks below are needed.
        ArrayList<String> importantList = new ArrayList<>();
        ArrayList<String> informationList = new ArrayList<>();

        final Intent intent = this.getIntent();
        if (intent.getExtras() != null) {
            importantList = intent.getExtras().getStringArrayList("importantMessages");
            informationList = intent.getExtras().getStringArrayList("informationMessages");
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_informationBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A missing or empty list hides the whole section container rather than showing it with no
        // rows.
        if (importantList == null || importantList.isEmpty()) {
            findViewById(R.id.importantLayout).setVisibility(View.GONE);
        } else {
            LinearLayout importantItemsLayout = findViewById(R.id.importantListview);
            for (String text: importantList) {
                // Inflated with no parent, so the row's root layout parameters are ignored and
                // addView supplies defaults. Rows are appended in list order, for example a
                // two-item list yields two rows in that order.
                LinearLayout elemLayout = (LinearLayout) inflater.inflate(R.layout.reservation_details_item, null);
                final TextView elemTitle = elemLayout.findViewById(R.id.reservationDetailItem);
                elemTitle.setText(text);
                importantItemsLayout.addView(elemLayout);
            }
        }

        // Same rule as the important section: hidden when the list is absent or empty.
        if (informationList == null || informationList.isEmpty()) {
            findViewById(R.id.informationLayout).setVisibility(View.GONE);
        } else {
            LinearLayout informationItemsLayout = findViewById(R.id.informationListview);
            for (String text: informationList) {
                LinearLayout elemLayout = (LinearLayout) inflater.inflate(R.layout.reservation_details_item, null);
                final TextView elemTitle = elemLayout.findViewById(R.id.reservationDetailItem);
                elemTitle.setText(text);
                informationItemsLayout.addView(elemLayout);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        finish(); // close this activity as oppose to navigating up
        return true;
    }
}
