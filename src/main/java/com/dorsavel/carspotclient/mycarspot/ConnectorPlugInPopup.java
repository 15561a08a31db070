/*
 * Shows a fixed connector plug-in layout under a Back toolbar. Tapping the toolbar or choosing any
 * menu item, including the up arrow, closes it without setting a result.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

public class ConnectorPlugInPopup extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "ConnectorPlugInPopup.onCreate");
        // Set the View Layout
        setContentView(R.layout.connector_plug_in_popup);
        // Add a toolbar
        Toolbar toolbar = findViewById(R.id.app_ConnectorPlugInBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(ConnectorPlugInPopup.this, R.color.colorTextBlue));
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
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returning true marks the item as handled, so it is not passed on to the superclass.
        Log.i("myTag", "Menu selected");
        // Close the dialog
        finish();
        return true;
    }

}
