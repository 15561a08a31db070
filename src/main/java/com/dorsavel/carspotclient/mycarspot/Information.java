/*
 * Shows a title and an optional coloured message taken from the launching intent, under a toolbar
 * that closes the screen. The extras "title", "content" and "contentColor" fill the views. A
 * missing or empty title keeps the layout's own text, and a missing or empty message hides the
 * message view.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

public class Information extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "Information.onCreate");

        setContentView(R.layout.activity_information);
        View view = findViewById(R.id.informationActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), view);

        //Check the calling activity to display valid information
        Intent myIntent = getIntent();
        String informationTitle="";
        String informationMessage="";
        // These defaults apply when the intent has no extras; the colour also when it has no "contentColor".
        int informationMessageColorId=R.color.colorTextBlack;

        //Get if there was some additional data
        if (myIntent.getExtras() != null) {
            // getString gives null for an absent key, which is why the checks below test for null
            // as well as for empty.
            informationTitle = myIntent.getExtras().getString("title");
            informationMessage = myIntent.getExtras().getString("content");
            // contentColor must be a colour resource id, because it is resolved with
            // ContextCompat.getColor below; it is not a colour value.
            informationMessageColorId = myIntent.getExtras().getInt("contentColor", informationMessageColorId);
        }

        //Update the action bar
        final Toolbar toolBar = findViewById(R.id.app_informationBar);
        toolBar.setTitle(R.string.Back);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A tap anywhere on the toolbar also closes the screen.
        toolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        //Update the texts
        TextView titleView;

        titleView = findViewById(R.id.informationTitle);
        TextView messageView = findViewById(R.id.informationMessage);

        if ((informationTitle != null) && (!informationTitle.isEmpty())) {
            titleView.setText(informationTitle);
        }

        //Check if there is additional info to display
        if ((informationMessage != null) && (!informationMessage.isEmpty())) {
            messageView.setVisibility(View.VISIBLE);
            messageView.setText(informationMessage);
            messageView.setTextColor(ContextCompat.getColor(this, informationMessageColorId));
        } else {
            messageView.setVisibility(View.GONE);
        }
    }

    /**
     * Any menu item, including up, closes the screen. Returning true marks the event as handled
     * without asking the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        //Return to the previous view
        finish();

        return true;
    }
}
