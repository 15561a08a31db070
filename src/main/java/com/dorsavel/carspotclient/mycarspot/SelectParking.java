/*
 * Lists the parkings from the "parking_array" extra. Tapping one shows the spinner and asks
 * SharvyModel for that parking's consolidated data, using the email and password hash passed in.
 * This activity is the callback. On success it saves the data in preferences, sends the user's
 * language and closes with ACTION "VALID". On null data or a request error it closes with an empty
 * ACTION, an ERROR code, and the email, password and chosen parking. Leaving through the toolbar
 * or the up arrow runs CancelSelection first unless "backEnabled" was true.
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

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.firebase.FirebaseApp;
import com.dorsavel.carspotclient.mycarspot.api.UserApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Locale;

public class SelectParking extends AppCompatActivity implements SharvyModel.ConsolidatedDataCallback {

    /**
     * Parking names in display order; the tapped index reads from this list for both the request
     * and selectedParking.
     */
    private ArrayList<String> listOfParkings;
    /**
     * Set on each tap to the parking being requested, and returned as "Company" when the request
     * fails.
     */
    private String selectedParking = "";
    private String email = "";
    /**
     * Not sent with the request; only returned as "Password" on failure.
     */
    private String password = "";
    private String passwordHash = "";
    /**
     * When false, leaving via the toolbar or the up arrow first runs CancelSelection; it stays
     * false if the extra is absent, because getBoolean defaults to false.
     */
    private Boolean backEnabled = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FirebaseApp.initializeApp(this);
        setContentView(R.layout.activity_selectparking);

        View myLayout = findViewById(R.id.selectParkingContentActivityLayout);
        Window window = this.getWindow();
        ActivityCore.ApplyEdgeToEdgeDisplay(window, myLayout);

        // We retrieve our parameters
        final Intent intent = this.getIntent();
        if (intent.getExtras() != null) {
            listOfParkings = intent.getExtras().getStringArrayList("parking_array");
            email = intent.getExtras().getString("email");
            password = intent.getExtras().getString("password");
            passwordHash = intent.getExtras().getString("passwordHash");
            backEnabled = intent.getExtras().getBoolean("backEnabled");
        }

        final SharvyModel appModel = new SharvyModel();

        //Toolbar
        Toolbar toolbar = findViewById(R.id.app_SelectParkingBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        final ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(this, R.color.colorTextBlue),
                PorterDuff.Mode.MULTIPLY);

        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!backEnabled) {
                    CancelSelection();
                }
                finish();
            }
        });

        ListView parkingListview = findViewById(R.id.parkingListView);
        parkingListview.setOnItemClickListener((parent, view, index, id) -> {
            selectedParking = listOfParkings.get(index);
            progressBar.setVisibility(View.VISIBLE);
            final RequestQueue requestQueue = SharvyModel.getRequestQueue(this);
            String fcmToken = "";
            // The reply arrives in onConsolidatedDataSuccessResponse or
            // onConsolidatedDataErrorResponse on this activity, and both finish it; the spinner
            // stays visible until then.
            appModel.getConsolidatedData(listOfParkings.get(index), email, passwordHash, requestQueue, fcmToken, this);
        });

        ArrayAdapter<String> myList = new ArrayAdapter<>(this, R.layout.list_item, listOfParkings);

        parkingListview.setAdapter(myList);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.VISIBLE);

        // With back disabled the event is consumed here. Otherwise the screen finishes and the
        // event still goes to the superclass, whose return value is passed on.
        if (!backEnabled) {
            CancelSelection();
            finish();
            return true;
        } else {
            finish(); // close this activity as oppose to navigating up
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets a RESULT_OK "VALID" result only when preferences hold consolidated data with a user;
     * otherwise no result is set and the caller gets the default canceled result. It does not
     * finish the screen; its callers do that.
     */
    private void CancelSelection() {
        SharvyModel appModel = new SharvyModel();
        final SharvyModel.ConsolidatedData myData = appModel.getConsolidatedDataInPreferences(getApplicationContext());
        if ((myData != null) && (myData.myUser != null)) {
            Log.i("myTag", "We have saved data!");
            final Intent intent = new Intent();
            intent.putExtra("ACTION", "VALID");
            intent.putExtra("ERROR", 0);
            setResult(Activity.RESULT_OK, intent);
        }
    }

    private void LogUser() {
        Log.i("myTag", "New UI!");
        final Intent intent = new Intent();
        intent.putExtra("ACTION", "VALID");
        intent.putExtra("ERROR", 0);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }

    @Override
    public void onConsolidatedDataSuccessResponse(SharvyModel.ConsolidatedData consolidatedData) {
        // A null success payload is reported like a failed login, with ERROR set to 401
        // (HTTP_UNAUTHORIZED).
        if (consolidatedData != null) {
            final SharvyModel appModel = new SharvyModel();
            appModel.saveConsolidatedDataInPreferences(getApplicationContext(), consolidatedData);
            final RequestQueue requestQueue = SharvyModel.getRequestQueue(this);
            // We send the user language
            UserApi.setUserLanguage(consolidatedData.myUser.email, consolidatedData.myUser.passwordHash, consolidatedData.myUser.customerName, Locale.getDefault().toLanguageTag(), requestQueue);
            LogUser();
        } else {
            Log.i("myTag", "Error: empty data");
            final Intent intent = new Intent();
            intent.putExtra("ACTION", ""); // means error or missing
            intent.putExtra("ERROR", HttpURLConnection.HTTP_UNAUTHORIZED);
            intent.putExtra("Email", email);
            intent.putExtra("Password", password);
            intent.putExtra("Company", selectedParking);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }

    @Override
    public void onConsolidatedDataErrorResponse(VolleyError error) {
        Log.i("myTag", "Error: " + error);
        final Intent intent = new Intent();
        intent.putExtra("ACTION", ""); // means error or missing
        // The server's HTTP status code is handed to the caller as "ERROR"; 0 when the error
        // carries no response (timeout, no connection).
        intent.putExtra("ERROR", error.networkResponse != null ? error.networkResponse.statusCode : 0);
        intent.putExtra("Email", email);
        intent.putExtra("Password", password);
        intent.putExtra("Company", selectedParking);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}
