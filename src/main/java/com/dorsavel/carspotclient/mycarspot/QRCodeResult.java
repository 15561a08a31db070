/*
 * Shows one message about a QR code scan, chosen by the "resultMode" extra, under a toolbar that
 * closes the screen. Mode 0 gives the black camera-issue text, mode 1 the red scan-error text, and
 * any other value the green success text. With no extras the mode stays 0, so the camera message
 * is the default.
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

public class QRCodeResult extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag", "QRCodeResult.onCreate");
        setContentView(R.layout.qrcode_result);

        View myLayout = findViewById(R.id.qrCodeResultActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(this.getWindow(), myLayout);

        final Intent intent = this.getIntent();
        int resultMode = 0; // 0: camera issue, 1: scan issue, 2: scan ok
        if (intent.getExtras() != null) {
            resultMode = intent.getExtras().getInt("resultMode",0);
        }

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_QRCodeResultBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));

        setSupportActionBar(toolbar);
        // Shows the up arrow; its tap goes to onOptionsItemSelected rather than to parent
        // navigation.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // A tap anywhere on the toolbar, including its "Back" title, also closes the screen.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        TextView resultMessage = findViewById(R.id.resultMessage);
        if (resultMode == 0) {
            resultMessage.setText(getString(R.string.scanCameraIssue));
            resultMessage.setTextColor(ContextCompat.getColor(this, R.color.colorTextBlack));
        } else if (resultMode == 1) {
            resultMessage.setText(getString(R.string.scanError));
            resultMessage.setTextColor(ContextCompat.getColor(this, R.color.colorTextRed));
        } else {
            resultMessage.setText(getString(R.string.scanOK));
            resultMessage.setTextColor(ContextCompat.getColor(this, R.color.colorGreen));
        }
    }

    /**
     * Treats every menu item, the up arrow included, the same way by finishing; returning true
     * marks the event as consumed.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");

        finish(); // close this activity as oppose to navigating up
        return true;
    }
}
