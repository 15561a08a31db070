/*
 * Shows the signed-in user's car plates and lets them add or delete plates. onCreate sizes the
 * layout, hides the list, empty message and add button, then requests the plates. The CarPlateApi
 * callbacks on this activity fill the list, choose between list and empty message, gate the add
 * button against maxCarPlates and hide the progress bar. Deleting asks for confirmation, sends a
 * delete request and refetches on success. Adding opens CarPlateManager and refetches when this
 * window regains focus.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import android.content.Intent;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextThemeWrapper;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dorsavel.carspotclient.mycarspot.CarPlateAdapter;
import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.api.CarPlateApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class VehicleManager extends AppCompatActivity implements CarPlateApi.CarPlatesCallback, CarPlateApi.CarPlateDeleteCallback {

    /**
     * Reloaded from preferences before every request, so credentials changed elsewhere are picked
     * up.
     */
    SharvyModel.carSpotUser myUser;
    /**
     * Replaced by each plates response; deletePlate indexes into it by the tapped row's tag.
     */
    List<SharvyModel.parkingCarPlate> globalListOfCarPlates = new ArrayList<>();
    /**
     * Set by addCarPlate and never cleared, so after the first add every later focus gain
     * refetches the plates.
     */
    Boolean shouldRefresh = false;
    /**
     * Plate limit taken from the launching intent; 0 means no limit is enforced.
     */
    int maxCarPlates = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        android.util.Log.i("myTag", "VehicleManager.onCreate");

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_managevehicles);

        View myView = findViewById(R.id.manageVehiclesActivityAccount);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), myView);

        DisplayMetrics metrics = getApplicationContext().getResources().getDisplayMetrics();
        // Targets a 400dp wide panel, rounded to pixels; at density 2.0 that is 800 px, and on a
        // 720 px screen it falls back to 720 - 10 = 710 px.
        int fixedPixels = (int) (400 * metrics.density + 0.5f);
        if (fixedPixels > metrics.widthPixels) {
            fixedPixels = (metrics.widthPixels - 5 - 5);
        }
        LinearLayout mainLay = findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams myParams = mainLay.getLayoutParams();
        myParams.width = fixedPixels;
        mainLay.setLayoutParams(myParams);

        Toolbar myToolBar = findViewById(R.id.app_ManageVehicleBar);
        myToolBar.setTitle(R.string.Back);
        myToolBar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        ProgressBar mProgress = findViewById(R.id.animatedProgressManageVehicle);
        mProgress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), android.graphics.PorterDuff.Mode.MULTIPLY);
        mProgress.setVisibility(View.VISIBLE);

        setSupportActionBar(myToolBar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // Tapping anywhere on the toolbar, not only the Up arrow, closes the screen.
        myToolBar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // A fresh start reads the limit from the intent extras, defaulting to 0. A recreated
        // activity reads the boxed int that onSaveInstanceState stored.
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if (extras == null) {
                maxCarPlates = 0;
            } else {
                maxCarPlates = extras.getInt("MaxCarPlates");
            }
        } else {
            Serializable savedMaxCarPlates = savedInstanceState.getSerializable("MaxCarPlates");
            maxCarPlates = savedMaxCarPlates != null
                    ? (int) savedMaxCarPlates
                    : 0;
        }

        // The list, empty message and add button stay hidden until the first response decides
        // which to show; only the progress bar is visible meanwhile.
        Button myButton = findViewById(R.id.addButton);
        myButton.setEnabled(false);
        myButton.setVisibility(View.GONE);

        ListView lv = findViewById(R.id.listOfVehicles);
        lv.setVisibility(View.GONE);
        TextView tv = findViewById(R.id.noVehicle);
        tv.setVisibility(View.GONE);

        getCarPlates();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("MaxCarPlates", maxCarPlates);
    }

    /**
     * Used as the return signal from CarPlateManager, which is started with a plain startActivity
     * and no result.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        android.util.Log.i("myTag", "Has focus: " + hasFocus);
        if (hasFocus && shouldRefresh) {
            getCarPlates();
        }
    }

    /**
     * Results arrive asynchronously through onCarPlatesSuccessResponse or
     * onCarPlatesErrorResponse.
     */
    private void getCarPlates() {

        myUser = new SharvyModel().getConsolidatedDataInPreferences(getApplicationContext()).myUser;
        RequestQueue queue = SharvyModel.getRequestQueue(this);
        CarPlateApi.getCarPlates(myUser.customerName, myUser.email, myUser.passwordHash, myUser.email, queue, this);

    }

    /**
     * Every menu item, including Up, closes the screen after hiding the keyboard.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        android.util.Log.i("myTag", "Menu selected");
        Utils.hideSoftKeyboard(this);
        finish();
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onCarPlatesSuccessResponse(List<SharvyModel.parkingCarPlate> response) {
        android.util.Log.i("myTag", "Plates response received, number of plates: " + (response.size()));
        // The adapter is built on this same list, so row positions match indexes used by
        // deletePlate.
        globalListOfCarPlates = response;
        Button myButton = findViewById(R.id.addButton);
        TextView maxPlatesReached = findViewById(R.id.maxPlatesReached);
        if (!response.isEmpty()) {
            ListView lv = findViewById(R.id.listOfVehicles);
            lv.setVisibility(View.VISIBLE);
            TextView tv = findViewById(R.id.noVehicle);
            tv.setVisibility(View.GONE);
            CarPlateAdapter carPlateAdapter = new CarPlateAdapter(this, globalListOfCarPlates);
            lv.setAdapter(carPlateAdapter);

            // With a limit of 3 and 3 plates, the add button is hidden and the limit message
            // shown; with a limit of 0 the button always shows.
            if (maxCarPlates > 0 && response.size() >= maxCarPlates) {
                myButton.setVisibility(View.GONE);
                myButton.setEnabled(false);
                maxPlatesReached.setVisibility(View.VISIBLE);
            } else {
                myButton.setVisibility(View.VISIBLE);
                myButton.setEnabled(true);
                maxPlatesReached.setVisibility(View.GONE);
            }

        } else {
            // With no plates the add button is always offered, whatever the limit.
            ListView lv = findViewById(R.id.listOfVehicles);
            lv.setVisibility(View.GONE);
            TextView tv = findViewById(R.id.noVehicle);
            tv.setVisibility(View.VISIBLE);

            myButton.setVisibility(View.VISIBLE);
            myButton.setEnabled(true);
            maxPlatesReached.setVisibility(View.GONE);
        }

        ProgressBar mProgress = findViewById(R.id.animatedProgressManageVehicle);
        mProgress.setVisibility(View.GONE);

    }

    /**
     * Only the spinner is hidden; on the first load the list and button therefore stay hidden, and
     * on later loads they keep their previous state.
     */
    @Override
    public void onCarPlatesErrorResponse(VolleyError response) {
        android.util.Log.i("myTag", "Error on Plates requests: " + response.getMessage());
        ProgressBar mProgress = findViewById(R.id.animatedProgressManageVehicle);
        mProgress.setVisibility(View.GONE);
    }

    /**
     * Expects the view's tag to be an Integer position into globalListOfCarPlates; any other tag
     * makes the cast fail. The plate is captured before the dialog opens, so a confirmed delete
     * targets that plate even if the list is replaced meanwhile.
     */
    public void deletePlate(View v) {
        android.util.Log.i("myTag", "Delete clicked!!! " + v.getTag());
        int itemToDeleteIndex = (int) v.getTag();
        SharvyModel.parkingCarPlate plateToDelete = globalListOfCarPlates.get(itemToDeleteIndex);

        new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom))
                .setTitle(R.string.DeleteCarPlate)
                .setMessage(R.string.DeleteCarPlateConfirm)
                .setPositiveButton(R.string.yes, (dialog, which) -> deleteCarPlate(plateToDelete))
                .setNegativeButton(R.string.no, null)
                .show();

    }

    /**
     * Arms shouldRefresh so that returning from CarPlateManager reloads the list.
     */
    public void addCarPlate(View v) {
        shouldRefresh = true;
        Intent carPlateManagerIntent = new Intent(getApplicationContext(), CarPlateManager.class);
        startActivity(carPlateManagerIntent);
    }

    /**
     * The progress bar shown here is hidden again by the delete error callback or by the refetch
     * that follows a successful delete.
     */
    private void deleteCarPlate(SharvyModel.parkingCarPlate carToDelete) {
        android.util.Log.i("myTag", "Delete the plate: " + carToDelete.carPlate);
        ProgressBar mProgress = findViewById(R.id.animatedProgressManageVehicle);
        mProgress.setVisibility(View.VISIBLE);
        myUser = new SharvyModel().getConsolidatedDataInPreferences(getApplicationContext()).myUser;
        RequestQueue queue = SharvyModel.getRequestQueue(this);
        CarPlateApi.deleteCarPlates(myUser.customerName, myUser.email, myUser.passwordHash, myUser.email, carToDelete.carPlate, carToDelete.carPlateCountry, queue, this);
    }

    /**
     * Refetching redraws the list and hides the progress bar.
     */
    @Override
    public void onCarPlateDeleteSuccessResponse() {
        android.util.Log.i("myTag", "Car plate successfully deleted...");
        getCarPlates();
    }

    @Override
    public void onCarPlateDeleteErrorResponse(VolleyError response) {
        android.util.Log.i("myTag", "Error on delete plate requests: " + response.getMessage());
        ProgressBar mProgress = findViewById(R.id.animatedProgressManageVehicle);
        mProgress.setVisibility(View.GONE);
    }

}
