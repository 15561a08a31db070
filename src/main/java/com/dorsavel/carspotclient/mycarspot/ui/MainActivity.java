package com.dorsavel.carspotclient.mycarspot.ui;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

/**
 * Stand-in for the gate module's settings screen. The module is a device that configures over
 * Bluetooth and can't be had here, so this screen only shows the gate ("gateId") and customer
 * ("customer") it was opened for.
 */
public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "Module settings onCreate");

        setContentView(R.layout.activity_module_settings);
        View view = findViewById(R.id.moduleSettingsActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), view);

        final Toolbar toolBar = findViewById(R.id.app_moduleSettingsBar);
        toolBar.setTitle(R.string.Back);
        toolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolBar.setOnClickListener(v -> finish());

        Intent myIntent = getIntent();
        TextView gate = findViewById(R.id.moduleSettingsGate);
        TextView customer = findViewById(R.id.moduleSettingsCustomer);
        gate.setText(getString(R.string.moduleSettingsGate, myIntent.getStringExtra("gateId")));
        customer.setText(getString(R.string.moduleSettingsCustomer, myIntent.getStringExtra("customer")));
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        finish();
        return true;
    }
}
