/*
 * Screen where the user enters a vehicle plate and description, picks a country and sends them to
 * the server. onCreate sizes the main layout, sets up the toolbar and spinner, and preselects a
 * country from the device locale; selectCountry opens a picker whose result onActivityResult
 * writes back into selectedCountry. saveCarPlate validates both fields, disables the tapped view,
 * shows the spinner and calls CarPlateApi.saveCarPlates with this activity as callback. The
 * success callback then hides the spinner and either closes the screen or shows a mapped error
 * message; the error callback shows a toast, and both re-enable savePlateButton when the screen
 * stays open.
 */
package com.dorsavel.carspotclient.mycarspot.managers;

import android.content.Intent;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dorsavel.carspotclient.mycarspot.R;
import com.dorsavel.carspotclient.mycarspot.SelectCountry;
import com.dorsavel.carspotclient.mycarspot.SharvyModel;
import com.dorsavel.carspotclient.mycarspot.api.CarPlateApi;
import com.dorsavel.carspotclient.mycarspot.constants.BusinessConstants;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;
import com.dorsavel.carspotclient.mycarspot.models.ResultModels;

public class CarPlateManager extends AppCompatActivity implements CarPlateApi.CarPlateSaveCallback {

    /**
     * Shared by selectCountry and onActivityResult so the picker's result can be told apart from
     * other activity results; any int works as long as both use this field.
     */
    final int selectCountryRequestCode = 100;
    /**
     * Country sent with the plate: set from the locale in onCreate, then replaced by each picker
     * result.
     */
    String selectedCountry="";
    /**
     * Reloaded from preferences on every save; its name, email and password hash go into the
     * request.
     */
    SharvyModel.carSpotUser myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag","CarPlateManager.onCreate");
        setContentView(R.layout.activity_carplate);
        View layout = findViewById(R.id.carPlateActivityLayout);

        // Apply edge to edge display
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), layout);

        DisplayMetrics displayMetrics = getApplicationContext().getResources().getDisplayMetrics();

        int layoutDimension = 400; // Layout dimension in DP
        // Adding 0.5 before the int cast rounds to the nearest pixel, e.g. 400 dp at density 2.75
        // gives 1100.5, stored as 1100 px; on a 1080 px wide screen the check below then lowers it
        // to 1070.
        int layoutWidth = (int) (layoutDimension * displayMetrics.density + 0.5f); // Convert DP in pixels

        // Check if the layoutWidth variable possess a value being higher than the available width
        if(layoutWidth > displayMetrics.widthPixels)
            layoutWidth = displayMetrics.widthPixels - 10; // Set the value according to the available size, by setting a threshold

        // Apply the computed width to the main layout
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        // The width is written into the layout's existing params and set back so the view is laid
        // out at the computed pixel width.
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.width = layoutWidth;
        mainLayout.setLayoutParams(params);


        Toolbar myToolbar = findViewById(R.id.app_CarPlateBar);
        myToolbar.setTitle(R.string.Back);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));

        // Set an indeterminate progress animation
        ProgressBar pb = findViewById(R.id.animatedProgressCarPlate);
        // MULTIPLY tints the indeterminate spinner drawable with the blue text color.
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);


        setSupportActionBar(myToolbar);
        // Get the ActionBar and display the Up <- button
        ActionBar actionBar = getSupportActionBar();
        // Non-null here because setSupportActionBar has just installed the toolbar.
        actionBar.setDisplayHomeAsUpEnabled(true);

        // A tap anywhere on the toolbar, including its "Back" title, closes the screen just like
        // the up arrow.
        myToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Set the default selected country based on locale
        String strLocaleCountry = getApplicationContext().getResources().getConfiguration().locale.getCountry();
        // Each supported locale country code maps to a fixed index of BusinessConstants.COUNTRIES,
        // so that array's order must match these indices; e.g. a French locale gives "FR" and
        // index 3, while any other code, including an empty one, falls back to index 13.
        switch(strLocaleCountry){
            case "AT":
                selectedCountry = BusinessConstants.COUNTRIES[0];
                break;

            case "BE":
                selectedCountry = BusinessConstants.COUNTRIES[1];
                break;

            case "DK":
                selectedCountry = BusinessConstants.COUNTRIES[2];
                break;

            case "FR":
                selectedCountry = BusinessConstants.COUNTRIES[3];
                break;

            case "DE":
                selectedCountry = BusinessConstants.COUNTRIES[4];
                break;

            case "IE":
                selectedCountry = BusinessConstants.COUNTRIES[5];
                break;

            case "IT":
                selectedCountry = BusinessConstants.COUNTRIES[6];
                break;

            case "LU":
                selectedCountry = BusinessConstants.COUNTRIES[7];
                break;

            case "NL":
                selectedCountry = BusinessConstants.COUNTRIES[8];
                break;

            case "PT":
                selectedCountry = BusinessConstants.COUNTRIES[9];
                break;

            case "ES":
                selectedCountry = BusinessConstants.COUNTRIES[10];
                break;

            case "CH":
                selectedCountry = BusinessConstants.COUNTRIES[11];
                break;

            case "AE":
                selectedCountry = BusinessConstants.COUNTRIES[12];
                break;

            default:
                selectedCountry = BusinessConstants.COUNTRIES[13];
                break;
        }
        TextView countryTextView = findViewById(R.id.countryTextView);
        // OR-ing keeps the existing paint flags and only adds the underline.
        countryTextView.setPaintFlags(countryTextView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        countryTextView.setText(selectedCountry);
    }


    /**
     * Save handler: runs the two non-empty checks, then starts the network call; the result
     * arrives later in onCarPlateSaveSuccessResponse or onCarPlateSaveErrorResponse.
     */
    public void saveCarPlate(View view) {

        Log.i("myTag","Save pressed");

        // Disabled so repeated taps cannot send more requests; each validation return below
        // re-enables it, and the callbacks re-enable savePlateButton unless the screen closes.
        view.setEnabled(false);

        Utils.hideSoftKeyboard(this);

        EditText etVehiclePlate = findViewById(R.id.EditVehiclePlate);
        // trim makes a plate of only spaces count as empty.
        if(etVehiclePlate.getText().toString().trim().isEmpty())
        {
            TextView myTextViewResult = findViewById(R.id.myTextViewResult);
            myTextViewResult.setText(R.string.CarPlateTooShort);
            myTextViewResult.setVisibility(View.VISIBLE);

            view.setEnabled(true);
            return;
        }

        EditText etVehicleDescription = findViewById(R.id.EditVehicleDescription);
        if(etVehicleDescription.getText().toString().trim().isEmpty())
        {
            TextView myTextViewResult = findViewById(R.id.myTextViewResult);
            myTextViewResult.setText(R.string.CarPlateDescriptionTooShort);
            myTextViewResult.setVisibility(View.VISIBLE);

            view.setEnabled(true);
            return;
        }

        // Call Volley only once all pre-requisite conditions are fulfilled
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        // Clears any message left by an earlier failed check or server error.
        myTextViewResult.setText("");
        myTextViewResult.setVisibility(View.INVISIBLE);

        RequestQueue queue = SharvyModel.getRequestQueue(this);

        SharvyModel sm = new SharvyModel();
        myUser = sm.getConsolidatedDataInPreferences(getApplicationContext()).myUser;

        Utils.hideSoftKeyboard(this);

        // Show the progress bar, indicating the activity is in progress
        ProgressBar pb = findViewById(R.id.animatedProgressCarPlate);
        pb.setVisibility(View.VISIBLE);

        // Plate and description are sent trimmed, the same values the checks above tested.
        CarPlateApi.saveCarPlates(myUser.customerName, myUser.email, myUser.passwordHash, myUser.email, etVehiclePlate.getText().toString().trim(), etVehicleDescription.getText().toString().trim() , selectedCountry, queue, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag","Menu selected");

        Utils.hideSoftKeyboard(this);

        // Every menu item, including the up arrow, closes the screen.
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * The chosen country comes back through onActivityResult with selectCountryRequestCode.
     */
    public void selectCountry(View view) {
        Intent intent = new Intent(getApplicationContext(), SelectCountry.class);
        startActivityForResult(intent, selectCountryRequestCode);
    }

    // Updates the selected country when the user comes back from the country selection activity
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        if(requestCode == selectCountryRequestCode){
            // A cancelled picker or a missing intent leaves the current country unchanged.
            if (resultCode == RESULT_OK) {
                if (data != null) {
                    //Update the country view
                    selectedCountry = data.getStringExtra("selectedCountry");
                    TextView countryTextView = findViewById(R.id.countryTextView);
                    countryTextView.setText(selectedCountry);
                }


            }
        }
    }

    /**
     * Called when the server answered; result.IsSuccess decides between closing the screen and
     * showing an error.
     */
    @Override
    public void onCarPlateSaveSuccessResponse(ResultModels.Result result) {

        // Make the progress bar invisible, indicating the activity has finished
        ProgressBar pb = findViewById(R.id.animatedProgressCarPlate);
        pb.setVisibility(View.GONE);

        if(result.IsSuccess) {
            finish();
        }
        else {

            // Turns the server's error code into a string resource id for the message view.
            int errorMessage = getErrorMessage(result);

            TextView myTextViewResult = findViewById(R.id.myTextViewResult);
            myTextViewResult.setText(errorMessage);
            myTextViewResult.setVisibility(View.VISIBLE);

            // Re-enable the button to save the plate
            Button btnSave = findViewById(R.id.savePlateButton);
            btnSave.setEnabled(true);
        }
    }

    /**
     * Maps the three known error codes to their own messages and every other code to the generic
     * save error, e.g. a duplicate plate code yields R.string.CarPlateDuplicate.
     */
    private static int getErrorMessage(ResultModels.Result result){
        int errorMessage = 0;
        if(result.Error.Code == Enumerations.CarPlateError.DuplicateCarPlate.getValue()){
            errorMessage = R.string.CarPlateDuplicate;
        }
        else if(result.Error.Code == Enumerations.CarPlateError.CarPlateCountMaximumReached.getValue()){
            errorMessage = R.string.VehiclesMaximumReached;
        }
        else if(result.Error.Code == Enumerations.CarPlateError.UnauthorizedCarplateWithUserEmail.getValue()){
            errorMessage = R.string.CarPlateUnauthorizedWithEmail;
        }
        // Default - Save error
        else{
            errorMessage = R.string.SaveError;
        }

        return errorMessage;
    }

    /**
     * Network or HTTP failure: the screen stays open with the Volley message shown as a long
     * toast, and saving can be retried.
     */
    @Override
    public void onCarPlateSaveErrorResponse(VolleyError error) {
        // Make the progress bar invisible, indicating the activity has finished
        ProgressBar pb = findViewById(R.id.animatedProgressCarPlate);
        pb.setVisibility(View.GONE);

        Toast.makeText(getApplicationContext(), error.getMessage(), Toast.LENGTH_LONG).show();

        // Re-enable the button to save the plate
        Button btnSave = findViewById(R.id.savePlateButton);
        btnSave.setEnabled(true);
    }


}
