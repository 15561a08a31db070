/*
 * Shows the welcome pager with tab indicators and a connect button that opens MainActivity. On
 * creation it checks preferences for saved consolidated data and, if some exists, starts
 * MainActivity at once, while still building the pager below. The connect button disables itself
 * and launches MainActivity for a result tagged with MY_REQUEST_CODE. onActivityResult turns the
 * button back on when that result returns.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

public class Presentation extends AppCompatActivity {

    /**
     * Tags the connect launch so onActivityResult can tell its result apart from others.
     */
    private static final int MY_REQUEST_CODE = 57616;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Only the connect launch's result re-enables the button; results with other request codes
        // leave it unchanged.
        if (requestCode == MY_REQUEST_CODE) {
            Button connectButton = findViewById(R.id.connectButton);
            connectButton.setEnabled(true);
        }
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_presentation);

        View myLayout = findViewById(R.id.presentationActivityLayout);
        Window window = this.getWindow();
        ActivityCore.ApplyEdgeToEdgeDisplay(window, myLayout);

        // Below API 35 both system bars are tinted light blue; from API 35 on, only the
        // edge-to-edge setup above applies.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            int blueColor = ContextCompat.getColor(this, R.color.colorBlueExtraLight);
            window.setStatusBarColor(blueColor);
            window.setNavigationBarColor(blueColor);
        }

        SharvyModel appModel = new SharvyModel();
        SharvyModel.ConsolidatedData data = appModel.getConsolidatedDataInPreferences(getApplicationContext());
        // A null value means nothing is saved yet, so the user stays on this screen.
        if (data != null) {
            Log.i("myTag", "We have saved data!");
            Intent intent = new Intent( getApplicationContext(), MainActivity.class);
            startActivity(intent);
        }

        ViewPager viewPager = findViewById(R.id.viewpager);
        CustomPagerAdapter viewPagerAdapter = new CustomPagerAdapter(this);
        viewPager.setAdapter(viewPagerAdapter);

        TabLayout tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager, true);

        Button connectButton = findViewById(R.id.connectButton);
        connectButton.setOnClickListener(v -> {
            // Disabled before launching so repeated taps start only one MainActivity.
            connectButton.setEnabled(false);
            Intent intent = new Intent( getApplicationContext(), MainActivity.class);
            startActivityForResult(intent, MY_REQUEST_CODE);
        });
    }
}
