/*
 * Asks the user to confirm deleting reservations and returns the answer to the caller. onCreate
 * reads the removed and added counts from the intent and shows them in one summary sentence.
 * Delete returns RESULT_OK with data URI "1"; cancel returns RESULT_CANCELED with "0". The toolbar
 * and menu close the screen without setting a result, which Android reports to the caller as
 * RESULT_CANCELED with no data.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

public class ConfirmReservationDeletion extends AppCompatActivity {

    // Number of reservations to delete
    public int removedReservations = 0, addedReservations = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // Read the reservation counts passed by the caller
        Intent myIntent = getIntent();
        // Missing extras default to 0.
        removedReservations = myIntent.getIntExtra("removedReservations",0);
        addedReservations = myIntent.getIntExtra("addedReservations",0);

        // Prepare dialog for confirmation
        Log.i("myTag", "ConfirmReservationDeletion.onCreate");
        // Set the View Layout
        setContentView(R.layout.activity_confirm_reservation_deletion);
        View myLayout = findViewById(R.id.confirmReservationDeletionActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), myLayout);
        // Add a toolbar
        Toolbar toolbar = findViewById(R.id.app_confirm_delete_reservation_toolbar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(ConfirmReservationDeletion.this, R.color.colorTextBlue));
        // Summary info
        String mySummary = String.format(getString(R.string.ConfirmDeleteReservationSummaryDeleted), String.valueOf(removedReservations));
        if (addedReservations > 0)
            mySummary += ", "+String.format(getString(R.string.ConfirmDeleteReservationSummaryAdded), String.valueOf(addedReservations));
        mySummary += ".";
        TextView mySummaryPopup = findViewById(R.id.popupDeleteRequestNumber);
        mySummaryPopup.setText(mySummary);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Add an on click listener
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        // Set the listeners for the cancel and delete buttons
        Button cancelButton = findViewById(R.id.deleteReservationsButtonCancel);
        cancelButton.setOnClickListener(buttonCancelClick);
        Button deleteButton = findViewById(R.id.deleteReservationsButtonDelete);
        deleteButton.setOnClickListener(deleteButtonClick);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");
        // Close the dialog
        finish();
        return true;
    }

    /**
     * Listener fields are created with the activity instance and attached to the two buttons in
     * onCreate; the URI data carries the answer.
     */
    public final View.OnClickListener buttonCancelClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent returnIntent = new Intent();
            returnIntent.setData(Uri.parse("0"));
            setResult(Activity.RESULT_CANCELED, returnIntent);
            finish();
        }
    };

    public final View.OnClickListener deleteButtonClick = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            Intent returnIntent = new Intent();
            returnIntent.setData(Uri.parse("1"));
            setResult(Activity.RESULT_OK, returnIntent);
            finish();
        }
    };

}
