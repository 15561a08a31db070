/*
 * Shows the delegations passed in the "delegations_array" extra and returns the tapped one's
 * position to the caller. The result carries only the index, under "SELECTED", so the caller has
 * to map it back onto the list it sent. Firebase is initialized before the layout is set. The
 * toolbar and the up arrow close the screen without setting a result.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.google.firebase.FirebaseApp;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

import java.util.ArrayList;

public class SelectDelegation extends AppCompatActivity {

    /**
     * Filled from the intent extras in onCreate and handed to the adapter; its order defines the
     * index returned in "SELECTED".
     */
    private ArrayList<String> listOfDelegations;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_selectdelegation);

        View myLayout = findViewById(R.id.selectDelegationContentActivityLayout);
        Window window = this.getWindow();
        ActivityCore.ApplyEdgeToEdgeDisplay(window, myLayout);

        // We retrieve our parameters
        final Intent intent = this.getIntent();
        if (intent.getExtras() != null) {
            listOfDelegations = intent.getExtras().getStringArrayList("delegations_array");
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_SelectDelegationBar);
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


        // The spinner's indeterminate drawable is tinted blue by multiplying its colors; this
        // screen only tints it and does not change its visibility.
        final ProgressBar progressBar = findViewById(R.id.animatedProgressDelegation);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorTextBlue),
                PorterDuff.Mode.MULTIPLY);


        ListView delegationListView = findViewById(R.id.delegationListView);


        // Your delegation is selected
        delegationListView.setOnItemClickListener((parent, view, index, id) -> {
            final Intent resultIntent = new Intent();
            // The position is returned rather than the text; for example, tapping the third row
            // sends 2.
            resultIntent.putExtra("SELECTED", index);
            setResult(Activity.RESULT_OK, resultIntent);
            finish();
        });

        ArrayAdapter<String> myList = new ArrayAdapter<>(this, R.layout.list_item, listOfDelegations);

        delegationListView.setAdapter(myList);
    }

    /**
     * Every menu item, the up arrow included, finishes the screen and reports the event as
     * handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        finish(); // close this activity as oppose to navigating up
        return true;
    }
}
