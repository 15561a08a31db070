/*
 * Shows a link to the customer's terms-of-use page and an accept button, and reports the outcome
 * to the calling activity. Accepting sends the saved user's credentials through
 * SharvyModel.acceptTermsOfUse. The success and error callbacks, the toolbar and the menu all end
 * in CancelTerms, which finishes with RESULT_OK and a data URI of "1" for accepted or "0"
 * otherwise. The static active flag is true only while the screen is between onStart and onStop.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

public class TermsOfUse extends AppCompatActivity implements SharvyModel.AcceptTermsCallBack {
    SharvyModel.carSpotUser myUser;
    /**
     * Static, so one flag is shared by all instances and can be read without a reference to the
     * activity.
     */
    static boolean active = false;  // set when this activity is active

    public void onStart()
    {
        super.onStart();
        active=true;    // This is an activity state flag

    }

    public void onStop()
    {
        super.onStop();
        active=false;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        FirebaseApp.initializeApp(this);

        setContentView(R.layout.activity_termsofuse);
        // Activate Edge-to-Edge
        final View contentView = findViewById(R.id.termsOfUseActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), contentView);

        //Let's retrieve the user stored in preferences.
        SharvyModel model = new SharvyModel();
        SharvyModel.ConsolidatedData consolidatedData = model.getConsolidatedDataInPreferences(getApplicationContext());
        // These credentials feed both the terms link and the accept request.
        myUser = consolidatedData.myUser;

        Toolbar toolbar = findViewById(R.id.app_TermsBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Leaving through the toolbar counts as not accepted.
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                CancelTerms("0");
            }
        });

        ProgressBar progressBar;    // Animated progress bar
        progressBar = findViewById(R.id.animatedProgressTerms);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        TextView termsLink = findViewById(R.id.termsLink);
        termsLink.setText (Html.fromHtml("<a href='https://" + SharvyModel.MCS_SERVER + "/" + myUser.customerName + "/ParkingCgu'>" + getString(R.string.TermsOfUse) + "</a>"));
        termsLink.setMovementMethod(LinkMovementMethod.getInstance());

        Button acceptButton = findViewById(R.id.acceptButton);
        acceptButton.setOnClickListener(acceptTerms);
    }

    /**
     * This is the only path that reports "1".
     */
    public void onAcceptTermsSuccessResponse()
    {
        CancelTerms("1");
    }

    /**
     * The error details are dropped, and the caller only sees "0".
     */
    public void onAcceptTermsErrorResponse(VolleyError error) {
        CancelTerms("0");
    }


    private final View.OnClickListener acceptTerms = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Log.i("myTag", "Accept pressed");
            // The button is not enabled again here, because every callback finishes the activity.
            v.setEnabled (false);               // prevent multiple clicking
            SharvyModel model = new SharvyModel();
            RequestQueue requestQueue = SharvyModel.getRequestQueue(TermsOfUse.this);
            // The spinner stays visible until a callback closes the screen.
            findViewById(R.id.animatedProgressTerms).setVisibility(View.VISIBLE);
            // We set calback
            model.acceptTermsOfUse (myUser.customerName, myUser.email, myUser.passwordHash, requestQueue, TermsOfUse.this);
            // when callback is invoked after completion, the prior activity is presented
        }
    };

    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");
        // CancelTerms has already called finish, so the super call only supplies the return value.
        CancelTerms("0");
        return super.onOptionsItemSelected(item);

    }

    /**
     * The result code is always RESULT_OK, so callers must read the URI data ("1" or "0") to learn
     * whether the terms were accepted.
     */
    private void CancelTerms(String result) {

        Intent intent = new Intent();
        intent.setData(Uri.parse(result));
        setResult (Activity.RESULT_OK, intent);
        finish ();                // return to the caller
    }

}
