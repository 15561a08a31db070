/*
 * Shows and edits the signed-in user's account: name, email, notification switches, the assigned
 * parking spot or a chosen type of space, vehicles, password, terms and account deletion. onCreate
 * loads the consolidated data saved in preferences and builds the screen according to the user's
 * rights. It also restores the car plate and password limits, either from the launching intent or
 * from saved state. The save button sends the edits through UserApi. Its success callback stores
 * the returned user, saves it and starts a consolidated data refresh, whose own success callback
 * replaces serverData and saves it again. Child screens are started with request codes;
 * onActivityResult either reloads the user after a password change or applies the type of space
 * picked in the selector.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.text.HtmlCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dorsavel.carspotclient.mycarspot.api.UserApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.SpaceTypeHelper;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;
import com.dorsavel.carspotclient.mycarspot.managers.CreditSharingManager;
import com.dorsavel.carspotclient.mycarspot.managers.RightManager;
import com.dorsavel.carspotclient.mycarspot.managers.VehicleManager;
import com.dorsavel.carspotclient.mycarspot.models.Enumerations;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Optional;

/**
 * Implements both callback interfaces so UserApi and SharvyModel report network results straight
 * back to this activity. The account update answers first, and its success handler is what starts
 * the consolidated data refresh.
 */
public class MyAccount extends AppCompatActivity implements UserApi.UpdateAccountCallback, SharvyModel.ConsolidatedDataCallback {

    // Current user + user data
    SharvyModel.carSpotUser myUser;
    /**
     * Read from preferences in onCreate. Its myUser is replaced after a successful save, and the
     * whole object is replaced when a refresh succeeds. Rights, office reservations, space counts
     * and parking credits are all read from it.
     */
    SharvyModel.ConsolidatedData serverData;

    /**
     * Filled in onCreate from the intent extras or, after recreation, from the saved Bundle. They
     * are written back in onSaveInstanceState under the same keys, so they survive the activity
     * being recreated.
     */
    boolean showCarPlates = false;
    int maxCarPlates = 0;
    /**
     * The initial 8 is only kept while onCreate has not yet run. When extras exist but lack a key,
     * Bundle.getInt returns 0, so a caller that omits passwordLength gets 0 here, not 8.
     */
    int passwordLength = 8;
    int passwordDigits = 0;
    int passwordSpecialCharacters = 0;
    int passwordUpperCases = 0;

    /**
     * Two distinct codes let onActivityResult tell whether the password screen or the space type
     * picker returned. Both the launch and the check read these fields.
     */
    final int modifyPasswordRequestCode = 100;
    final int selectSpaceTypeRequestCode = 101;


    // API calls queue
    RequestQueue queue;

    /**
     * Starts true and is only set to false in onCreate, when a single type holds every counted
     * space. While it is false, onClickSpaceType returns at once, so the picker never opens.
     */
    boolean multipleParkingSpaceTypes = true; //Default value
    /**
     * Count of spaces per type. It is filled only in the no-spot branch of onCreate and sent whole
     * to the picker, so it stays empty for users with a spot or without parking management.
     */
    private final HashMap<Enumerations.TypeOfParkingSpace, Integer> spaceTypes = new HashMap<>();
    // Type of space sent when saving a user without a parking spot; Standard by default
    Enumerations.TypeOfParkingSpace currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Standard;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        Log.i("myTag", "MyAccount.onCreate");

        // Also used near the end of onCreate to check whether the user signed in through SSO.
        SharvyModel mySharvy = new SharvyModel();

        // The activity cannot be displayed without a user in the preferences
        this.serverData = mySharvy.getConsolidatedDataInPreferences(this.getApplicationContext());
        // serverData is dereferenced directly, so getConsolidatedDataInPreferences must return an
        // object. Only a missing user ends the activity.
        this.myUser =  serverData.myUser;
        if(this.myUser == null) {

            Log.i("myTag", "NO USER IN SETTINGS!");
            // Returning right after finish() stops the rest of onCreate from reading fields of a
            // null user, since finish() does not interrupt the method.
            finish();
            return;
        }

        // Creates the queue used for API calls
        this.queue  = SharvyModel.getRequestQueue(this);

        // Displays the layout
        setContentView(R.layout.activity_myaccount);

        final View view_MyAccountActivityLayout = findViewById(R.id.myAccountActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), view_MyAccountActivityLayout);

        int width = 400; // Default maximal width in dp for that activity, then adjusted depending on the actual screen width
        DisplayMetrics dm = getApplicationContext().getResources().getDisplayMetrics();
        // Converts the 400 dp cap to pixels, rounding to nearest. At density 2.75 it gives
        // (int)(1100 + 0.5) = 1100 px. On a 1080 px-wide screen that is too wide, so the layout
        // gets 1080 - 10 = 1070 px; on a 1440 px screen it keeps 1100.
        int constraintPixel = (int) (width * dm.density + 0.5f);
        if(constraintPixel>dm.widthPixels) constraintPixel=dm.widthPixels-10;
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.width = constraintPixel;
        mainLayout.setLayoutParams(params);

        // Displays the email in the appropriate view
        TextView myTextViewEmail = findViewById(R.id.EditYourEmail);
        myTextViewEmail.setText(myUser.email);

        // Fetch our views
        TextView myTextViewSpot = findViewById(R.id.myTextViewSpot);
        EditText editMySpot        = findViewById(R.id.EditMySpot);
        // This row holds the type icon, its label and the credits info icon. It is only shown to
        // users with parking management and no assigned spot.
        LinearLayout currentTypeOfSpaceView = findViewById(R.id.currentTypeOfSpace);
        ImageView currentTypeOfSpaceIcon;
        currentTypeOfSpaceIcon = currentTypeOfSpaceView.findViewById(R.id.iconSpace);
        TextView currentTypeOfSpaceText = currentTypeOfSpaceView.findViewById(R.id.textSpace);
        ImageView infoIcon = currentTypeOfSpaceView.findViewById(R.id.iconInfo);


        //Add onClick listener to the type of space field
        currentTypeOfSpaceIcon.setOnClickListener(view -> onClickSpaceType());
        currentTypeOfSpaceText.setOnClickListener(view -> onClickSpaceType());
        infoIcon.setOnClickListener(view -> onClickSpaceTypeInfo());

        // What to display for STG users or users who can reserve a parking spot
        SwitchCompat switch_GotWeeklyReminderEmail;
        SwitchCompat switch_GotConfirmationEmail;
        switch_GotWeeklyReminderEmail = findViewById(R.id.switchWeeklyReminder);
        switch_GotConfirmationEmail = findViewById(R.id.switchConfirmationEmail);

        // Parking users need an assigned spot to see the weekly reminder, while any office or
        // canteen right is enough. The switch shows the inverse of the stored
        // noWeeklyReminderEmail flag.
        if((serverData.myRights.ParkingApplication && !myUser.parkingSpace.isEmpty()) ||
                serverData.myRights.OfficeApplication ||
                serverData.myRights.CanteenApplication
        ) {
            switch_GotWeeklyReminderEmail.setVisibility(View.VISIBLE);
            switch_GotWeeklyReminderEmail.setChecked(!serverData.myUser.noWeeklyReminderEmail);
        } else {
            // no rights for sending the weekly email
            switch_GotWeeklyReminderEmail.setVisibility(View.GONE);
        }

        // Shown to parking users without a spot, or to office users whose reservations exist but
        // hold no owned desk. A null myOfficeReservations makes the office half false.
        if((serverData.myRights.ParkingApplication && myUser.parkingSpace.isEmpty()) ||
                (serverData.myRights.OfficeApplication && serverData.myOfficeReservations != null && serverData.myOfficeReservations.OwnedDesk == null)) {
            switch_GotConfirmationEmail.setVisibility(View.VISIBLE);
            switch_GotConfirmationEmail.setChecked(!serverData.myUser.noConfirmationEmail);
        } else {
            // no rights for sending the confirmation email
            switch_GotConfirmationEmail.setVisibility(View.GONE);
        }

        //Switch for enabling/disabling the reservation email
        SwitchCompat switch_GotAllocationEmail = findViewById(R.id.switchReservationEmail);
        // Always visible. Its label depends on rights, spot and desk, and getReservationEmailText
        // returns an empty string when no case matches.
        switch_GotAllocationEmail.setText(getReservationEmailText());
        switch_GotAllocationEmail.setChecked(!serverData.myUser.noAllocationEmail);

        // What to display depends on rights
        if(RightManager.isParkingManagementAvailable(serverData,false))
        {
            // User has STG rights
            if(!myUser.parkingSpace.isEmpty()) {

                myTextViewSpot.setText(R.string.YourSpot);

                // When useCommentRatherThanID is set, the spot is shown by its comment, and an
                // empty comment falls back to the chooseSpot prompt. Otherwise the raw
                // parkingSpace value is shown.
                if(myUser.useCommentRatherThanID) {

                    if(myUser.parkingSpaceComment.isEmpty()) {

                        editMySpot.setText(this.getApplicationContext().getResources().getString(R.string.chooseSpot));

                    } else {

                        editMySpot.setText(myUser.parkingSpaceComment);
                    }

                } else {

                    editMySpot.setText(myUser.parkingSpace);
                }

                editMySpot.setVisibility(View.VISIBLE);
                currentTypeOfSpaceView.setVisibility(View.GONE);
            } else {

                myTextViewSpot.setText(R.string.typeOfSpace2);
                // Picks the type of space matching the user's vehicle, if the customer has such spaces
                if(serverData.countTypeOfSpots.electricSpaces > 0 && myUser.electricVehicle){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Electric;
                }else if(serverData.countTypeOfSpots.disabilitySpaces > 0 && myUser.disabilitySpot){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Disabled;
                }else if(serverData.countTypeOfSpots.motorbikeSpaces > 0 && myUser.motorbike){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Motorbike;
                }else if(serverData.countTypeOfSpots.bicycleSpaces > 0 && myUser.bicycle){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Bicycle;
                }else if(serverData.countTypeOfSpots.smallSpaces > 0 && myUser.smallVehicle){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Small;
                }else if(serverData.countTypeOfSpots.bigSpaces > 0 && myUser.bigVehicle){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Large;
                }else if(serverData.countTypeOfSpots.carpoolingSpaces > 0 && myUser.carpoolVehicle){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Carpooling;
                }else if(serverData.countTypeOfSpots.electricBicycleSpaces > 0 && myUser.electricBicycle){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.ElectricBicycle;
                }else if(serverData.countTypeOfSpots.electricDisabilitySpaces > 0 && myUser.electricDisability){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.ElectricDisability;
                }else if(serverData.countTypeOfSpots.electricMotorbikeSpaces > 0 && myUser.electricMotorbike){
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.ElectricMotorbike;
                }else{
                    currentTypeOfSpace = Enumerations.TypeOfParkingSpace.Standard;
                }
                // Both calls must come after currentTypeOfSpace is set. setSpaceTypeInfoIcon reads
                // it to decide whether the credits icon shows for this type.
                setCurrentSpaceTypeUI();
                setSpaceTypeInfoIcon();

                // The map has one key for each of the eleven types in the chain above. HashMap is
                // Serializable, which lets onClickSpaceType put it in the intent as a single
                // extra.
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Standard, serverData.countTypeOfSpots.standardSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Electric, serverData.countTypeOfSpots.electricSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Disabled, serverData.countTypeOfSpots.disabilitySpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Motorbike, serverData.countTypeOfSpots.motorbikeSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Bicycle, serverData.countTypeOfSpots.bicycleSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Small, serverData.countTypeOfSpots.smallSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Large, serverData.countTypeOfSpots.bigSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.Carpooling, serverData.countTypeOfSpots.carpoolingSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.ElectricBicycle, serverData.countTypeOfSpots.electricBicycleSpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.ElectricDisability, serverData.countTypeOfSpots.electricDisabilitySpaces);
                spaceTypes.put(Enumerations.TypeOfParkingSpace.ElectricMotorbike, serverData.countTypeOfSpots.electricMotorbikeSpaces);

                // If there's only one type of space prevent user to click it
                int totalSpotsTypesAvailable = serverData.countTypeOfSpots.smallSpaces
                        +serverData.countTypeOfSpots.standardSpaces
                        +serverData.countTypeOfSpots.bigSpaces
                        +serverData.countTypeOfSpots.electricSpaces
                        +serverData.countTypeOfSpots.disabilitySpaces
                        +serverData.countTypeOfSpots.electricDisabilitySpaces
                        +serverData.countTypeOfSpots.carpoolingSpaces
                        +serverData.countTypeOfSpots.bicycleSpaces
                        +serverData.countTypeOfSpots.electricBicycleSpaces
                        +serverData.countTypeOfSpots.motorbikeSpaces
                        +serverData.countTypeOfSpots.electricMotorbikeSpaces
                        ;
                // One type holds every space exactly when its count equals the total. With 5
                // standard and 0 elsewhere the total is 5, standard matches and the picker is
                // disabled; with 5 standard and 2 electric the total is 7 and nothing matches.
                // With no spaces at all every count equals 0, so the picker is disabled too.
                if (serverData.countTypeOfSpots.smallSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.standardSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.bigSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.electricSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.disabilitySpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.electricDisabilitySpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.carpoolingSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.bicycleSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.electricBicycleSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.motorbikeSpaces == totalSpotsTypesAvailable
                        ||serverData.countTypeOfSpots.electricMotorbikeSpaces == totalSpotsTypesAvailable
                ) {
                    multipleParkingSpaceTypes = false;
                }

                // The underline only marks the label as tappable. It is added only when the picker
                // can actually open.
                if(multipleParkingSpaceTypes){
                    //Clickable parking space type : add the styles
                    TextView textViewSpotType;
                    textViewSpotType = findViewById(R.id.textSpace);
                    textViewSpotType.setPaintFlags(textViewSpotType.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
                }

                // For users without a spot, the free text spot field is replaced by the type of
                // space row.
                editMySpot.setVisibility(View.GONE);
                currentTypeOfSpaceView.setVisibility(View.VISIBLE);
            }

        } else {

            // User has no STG rights: display nothing
            editMySpot.setVisibility(View.GONE);
            // Hides the heading too, so the screen shows no spot section at all.
            myTextViewSpot.setVisibility(View.GONE);
            currentTypeOfSpaceView.setVisibility(View.GONE);
        }



        // Fetches user firstname & lastname
        EditText EditFirstNameLastName = findViewById(R.id.EditFirstNameLastName);
        // Prefilled with the stored name. SaveAccount reads it back and trims it before sending.
        EditFirstNameLastName.setText(myUser.name);

        // Sets the toolbar
        Toolbar myTopToolBar = findViewById(R.id.app_MyAccountBar);
        myTopToolBar.setTitle(R.string.Back);
        myTopToolBar.setTitleTextColor(ContextCompat.getColor(this,R.color.colorTextBlue));
        // Add style for clickable field
        TextView textViewShowVehicles = findViewById(R.id.manageMyVehicles);
        textViewShowVehicles.setPaintFlags(textViewShowVehicles.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView textViewChangePassword = findViewById(R.id.changePassword);
        textViewChangePassword.setPaintFlags(textViewChangePassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
        TextView termAndConditions = findViewById(R.id.viewTermsAndConditions);
        // Builds an HTML anchor to the customer's ParkingCgu page on MCS_SERVER.
        // LinkMovementMethod is what makes the link respond to taps; fromHtml alone only styles
        // it.
        String labelClickable = "<a href='https://" + SharvyModel.MCS_SERVER + "/" + this.myUser.customerName + "/ParkingCgu'>" + getString(R.string.TermsAndConditionsLink) + "</a>";
        termAndConditions.setText(HtmlCompat.fromHtml(labelClickable, HtmlCompat.FROM_HTML_MODE_LEGACY));
        termAndConditions.setMovementMethod(LinkMovementMethod.getInstance());
        TextView deleteAccount = findViewById(R.id.deleteAccount);
        deleteAccount.setPaintFlags(deleteAccount.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Set up the support ActionBar & semantics
        setSupportActionBar(myTopToolBar);
        ActionBar actionBar = getSupportActionBar();
        // A tap anywhere on the toolbar, not just the up arrow, hides the soft keyboard and closes
        // the screen. This listener is only set when the support action bar exists.
        if(actionBar!=null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            myTopToolBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.hideSoftKeyboard(MyAccount.this);
                    finish();
                }
            });
        }

        // Determines if we have to show the car plates view
        if (savedInstanceState == null) {
            Bundle extras = getIntent().getExtras();
            if(extras == null) {
                showCarPlates=false;
                maxCarPlates=0;
                passwordLength = 8;
                passwordDigits = 0;
                passwordSpecialCharacters = 0;
                passwordUpperCases = 0;
            } else {
                showCarPlates = extras.getBoolean("AllowCarPlates");
                maxCarPlates = extras.getInt("MaxCarPlates");
                passwordLength = extras.getInt("passwordLength");
                passwordDigits = extras.getInt("passwordDigits");
                passwordSpecialCharacters = extras.getInt("passwordSpecialCharacters");
                passwordUpperCases = extras.getInt("passwordUppercases");
            }
        } else {
            showCarPlates = savedInstanceState.getBoolean("AllowCarPlates");
            maxCarPlates = savedInstanceState.getInt("MaxCarPlates");
            passwordLength = savedInstanceState.getInt("passwordLength");
            passwordDigits = savedInstanceState.getInt("passwordDigits");
            passwordSpecialCharacters = savedInstanceState.getInt("passwordSpecialCharacters");
            passwordUpperCases = savedInstanceState.getInt("passwordUppercases");
        }
        // The vehicles link only appears when the caller allowed car plates. manageVehicles passes
        // maxCarPlates on to the next screen.
        if(showCarPlates) {
            textViewShowVehicles.setVisibility(View.VISIBLE);
        } else {
            textViewShowVehicles.setVisibility(View.GONE);
        }

        // Changing password is only relevant for non-SSO users
        if(mySharvy.getSSOAuthenticated(this.getApplicationContext())) {
            textViewChangePassword.setVisibility(View.GONE);
        }

        // Defines the onClick listener for the button
        final Button saveButton = findViewById(R.id.saveButton);
        // SaveAccount is an instance field, initialised before onCreate runs, so it is never null
        // here.
        saveButton.setOnClickListener(SaveAccount);

        // Pressing Done or Enter in the field saves the account
        EditFirstNameLastName.setOnEditorActionListener((v, actionId, event) -> {
            // The Done action is checked first, so event is only read in the IME_NULL case, where
            // Enter comes from a key event. performClick runs the same SaveAccount listener as a
            // tap, including disabling the button, and returning true consumes the action.
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (actionId == EditorInfo.IME_NULL && event.getKeyCode() ==
                            KeyEvent.KEYCODE_ENTER)) {
                Utils.hideSoftKeyboard(MyAccount.this);
                saveButton.performClick();
                return true;
            }
            return false;
        });

    }

    /**
     * Only the intent-derived limits are stored. currentTypeOfSpace is not kept here; onCreate
     * recomputes it from the user's vehicle flags when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("AllowCarPlates", showCarPlates);
        outState.putInt("MaxCarPlates", maxCarPlates);
        outState.putInt("passwordLength", passwordLength);
        outState.putInt("passwordDigits", passwordDigits);
        outState.putInt("passwordSpecialCharacters", passwordSpecialCharacters);
        outState.putInt("passwordUppercases", passwordUpperCases);
    }

    /**
     * Sends the counts map and the current type as its ordinal. The picker answers with a position
     * that onActivityResult turns back into a constant with values()[position], so both sides
     * depend on the same enum order.
     */
    private void onClickSpaceType(){
        if(!multipleParkingSpaceTypes) return;

        Intent intent;
        intent = new Intent(getApplicationContext(), SelectSpaceTypeMyAccount.class);
        intent.putExtra("spaceTypes", spaceTypes);
        intent.putExtra("selectedSpaceType", currentTypeOfSpace.ordinal());

        //Add list of space type plugged to a periodic credit profile if any
        List<Enumerations.TypeOfParkingSpace> spaceTypesWithCredits = new ArrayList<>();
        if(serverData.parkingCredits != null && serverData.parkingCredits.periodicProfileParkingSpaceType != null) {
            // Only a profile tied to a specific type marks any space types. Missing credits,
            // AnyType, or a number that matches no enum value's getValue all leave the list empty.
            if(serverData.parkingCredits.periodicProfileParkingSpaceType.intValue() != Enumerations.PeriodicProfileParkingSpaceType.AnyType.getValue() ) {
                //A profile is set
                Optional<Enumerations.PeriodicProfileParkingSpaceType> optional_TypeOfParkingSpaceFromParkingCredits = Arrays.stream(Enumerations.PeriodicProfileParkingSpaceType.values())
                        .filter(enumType -> enumType.getValue() == serverData.parkingCredits.periodicProfileParkingSpaceType.intValue())
                        .findFirst();
                if(optional_TypeOfParkingSpaceFromParkingCredits.isPresent()) {
                    spaceTypesWithCredits = SpaceTypeHelper.getSpaceTypesAffectedByCreditProfile(optional_TypeOfParkingSpaceFromParkingCredits.get());
                }
            }
        }
        // Sent as an array of enum constants, empty when no profile applies.
        intent.putExtra("spacesTypesWithCredits", spaceTypesWithCredits.toArray(new Enumerations.TypeOfParkingSpace[0]));
        startActivityForResult(intent, selectSpaceTypeRequestCode);
    }

    private void onClickSpaceTypeInfo(){
        // The text is built from the current parkingCredits, which a refresh after saving may have
        // replaced.
        showInformationPopup(CreditSharingManager.getParkingCreditsText(getApplicationContext(), this.serverData.parkingCredits));
    }


    /**
     * Opens the generic Information screen with a fixed title and the given text as its content.
     */
    private void showInformationPopup(String text){
        Intent intent;
        intent = new Intent(getApplicationContext(), Information.class);
        intent.putExtra("title", getString(R.string.Information));
        intent.putExtra("content", text);
        // Passes the colour as a resource id, not as a resolved colour value.
        intent.putExtra("contentColor",R.color.colorTextBlack);
        startActivity(intent);
    }

    /**
     * The public method with a single View parameter fits the signature Android uses for layout
     * onClick handlers. It passes the car plate limit to VehicleManager.
     */
    public void manageVehicles(View v) {

        Intent intent;
        intent = new Intent(getApplicationContext(), VehicleManager.class);
        intent.putExtra("MaxCarPlates", maxCarPlates);
        startActivity(intent);
    }


    /**
     * Every menu item, not only home, hides the keyboard and finishes. super is still called, so
     * its return value is what reaches the framework.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Handles any click of the back button
        Log.i("myTag", "Menu selected");
        Utils.hideSoftKeyboard(this);
        finish();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Forwards the password rules received by this screen and opens ChangePassword in MODIFY mode.
     * The result comes back through onActivityResult under modifyPasswordRequestCode.
     */
    public void changePassword (View v) {

        Intent intent;
        intent = new Intent(getApplicationContext(), ChangePassword.class);
        intent.putExtra("passwordLength", passwordLength);
        intent.putExtra("passwordDigits", passwordDigits);
        intent.putExtra("passwordSpecialCharacters", passwordSpecialCharacters);
        intent.putExtra("passwordUppercases", passwordUpperCases);
        intent.putExtra("mode", "MODIFY");
        startActivityForResult(intent, modifyPasswordRequestCode);
    }

    /**
     * Disables the button to block repeated taps while a request is pending. Every exit path
     * re-enables it: the empty name check, and both update callbacks.
     */
    private final View.OnClickListener SaveAccount = new View.OnClickListener() {

        @Override
        public void onClick(final View v) {

            Log.i("myTag", "Save pressed");
            v.setEnabled(false);

            // Hides the keyboard
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

            // Fetches user firstname & lastname
            EditText EditFirstNameLastName = findViewById(R.id.EditFirstNameLastName);
            // A name made only of spaces counts as empty. The same trimmed text is what gets sent.
            if(EditFirstNameLastName.getText().toString().trim().isEmpty()) {

                TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                myTextViewResult.setText(R.string.FirstNameLastNameTooShort);
                myTextViewResult.setVisibility(View.VISIBLE);
                v.setEnabled(true);

                return;

            } else {

                // Hides the result
                TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                myTextViewResult.setText("");
                // INVISIBLE keeps the message's space in the layout while the progress bar runs.
                // The success handler later sets it to GONE.
                myTextViewResult.setVisibility(View.INVISIBLE);

                // Shows the animated progress bar
                ProgressBar circularProgressBar = findViewById(R.id.animatedProgressMyAccount);
                circularProgressBar.setVisibility(View.VISIBLE);
            }



            RequestQueue queue  = SharvyModel.getRequestQueue(MyAccount.this);

            SwitchCompat switch_GotWeeklyReminderEmail = findViewById(R.id.switchWeeklyReminder);
            SwitchCompat switch_GotConfirmationEmail = findViewById(R.id.switchConfirmationEmail);
            SwitchCompat switch_GotAllocationEmail = findViewById(R.id.switchReservationEmail);



            // User without a parking spot: the selected type of space is sent
            if(myUser.parkingSpace.isEmpty()) {

                 // Only this call passes currentTypeOfSpace. A user who already has a spot uses
                 // the other call, which sends no type.
                 UserApi.updateAccount(myUser,
                     myUser.passwordHash,
                     EditFirstNameLastName.getText().toString().trim(),
                     "",
                         currentTypeOfSpace,
                     !switch_GotWeeklyReminderEmail.isChecked(), !switch_GotConfirmationEmail.isChecked(),!switch_GotAllocationEmail.isChecked(),
                     queue,
                     MyAccount.this);

            } else { // User with a parking spot

                 UserApi.updateAccount(myUser,
                    myUser.passwordHash,
                    EditFirstNameLastName.getText().toString().trim(),
                    "",
                    !switch_GotWeeklyReminderEmail.isChecked(), !switch_GotConfirmationEmail.isChecked(),!switch_GotAllocationEmail.isChecked(),
                    queue,
                    MyAccount.this);

            }


        }

    };

    /**
     * The fresh user is stored in serverData and saved before the refresh starts, so preferences
     * already hold it even if the refresh fails. The refresh uses myUser's credentials, which
     * onActivityResult reloads after a password change, and it reports to
     * onConsolidatedDataSuccessResponse.
     */
    @Override
    public void onUpdateAccountSuccessResponse(SharvyModel.carSpotUser result) {

        SharvyModel mySharvy = new SharvyModel();

        // We have a fresh copy of the user's data to save locally
        serverData.myUser = result;
        mySharvy.saveConsolidatedDataInPreferences(this.getApplicationContext(), serverData);


        // Refreshes the consolidated data
        mySharvy.getConsolidatedData(myUser.customerName, myUser.email, myUser.passwordHash, queue, "", MyAccount.this);

        final Button saveButton =  findViewById(R.id.saveButton);
        saveButton.setEnabled(true);

        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setText("");
        myTextViewResult.setVisibility(View.GONE);

        ProgressBar circularProgressBar = findViewById(R.id.animatedProgressMyAccount);
        circularProgressBar.setVisibility(View.GONE);

        Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT).show();

    }


    /**
     * Picks one of eight labels from three things: which apps the user has rights to, whether a
     * spot is assigned and whether an office desk is owned. With both rights and a null
     * myOfficeReservations, none of the four branches match. In that case, and with neither right,
     * the result is an empty string. Example: parking only with no spot gives ReservationEmail6.
     */
    private String getReservationEmailText(){
        if(serverData.myRights.ParkingApplication && serverData.myRights.OfficeApplication){
            if(!myUser.parkingSpace.isEmpty() && serverData.myOfficeReservations != null && serverData.myOfficeReservations.OwnedDesk != null){
                return  getString(R.string.ReservationEmail1);
            }else if(myUser.parkingSpace.isEmpty() && serverData.myOfficeReservations != null && serverData.myOfficeReservations.OwnedDesk == null){
                return  getString(R.string.ReservationEmail2);
            }else if(!myUser.parkingSpace.isEmpty() && serverData.myOfficeReservations != null && serverData.myOfficeReservations.OwnedDesk == null){
                return  getString(R.string.ReservationEmail3);
            }else if(myUser.parkingSpace.isEmpty() && serverData.myOfficeReservations != null && serverData.myOfficeReservations.OwnedDesk != null){
                return  getString(R.string.ReservationEmail4);
            }
        }else if(serverData.myRights.ParkingApplication){
            if(!myUser.parkingSpace.isEmpty()){
                return  getString(R.string.ReservationEmail5);
            }else{
                return  getString(R.string.ReservationEmail6);
            }
        }else if(serverData.myRights.OfficeApplication){
            if(serverData.myOfficeReservations != null && serverData.myOfficeReservations.OwnedDesk != null){
                return  getString(R.string.ReservationEmail7);
            }else{
                return  getString(R.string.ReservationEmail8);
            }
        }
        return  "";
    }


    /**
     * Every Volley failure shows the InvalidCredentials message. The button is re-enabled and the
     * progress bar hidden so the user can retry.
     */
    @Override
    public void onUpdateAccountErrorResponse(VolleyError error) {

        final Button saveButton =  findViewById(R.id.saveButton);
        saveButton.setEnabled(true);

        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setText(R.string.InvalidCredentials);
        myTextViewResult.setVisibility(View.VISIBLE);

        ProgressBar circularProgressBar = findViewById(R.id.animatedProgressMyAccount);
        circularProgressBar.setVisibility(View.GONE);

    }

    public void deleteAccount(View view) {

        Intent intent;
        intent = new Intent(getApplicationContext(), DeleteAccount.class);
        startActivity(intent);

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);

        // Password screen. A cancel reloads myUser from preferences. An OK whose RESULT extra is
        // "1" reloads it too. Any other OK result leaves myUser unchanged.
        if (requestCode == modifyPasswordRequestCode) {

            if(resultCode != Activity.RESULT_OK) {// never picked a choice

                // Password change did not go through... We get back the latest data
                SharvyModel mySharvy = new SharvyModel();
                // Only myUser is refreshed here; serverData keeps the copy it already holds.
                this.myUser = mySharvy.getConsolidatedDataInPreferences(this.getApplicationContext()).myUser;
                return;
            }

            // Actual change has been made: we take it into account
            String result = "";
            Bundle extras = data.getExtras();
            if (extras != null) result = extras.getString("RESULT");

            // result starts as "" and becomes null when the extra is missing, so both the null
            // check and equals are needed before comparing to "1".
            if(result!=null && result.equals("1")) {
                // Password has been changed: reload the user data from the preferences

                SharvyModel mySharvy = new SharvyModel();
                this.myUser = mySharvy.getConsolidatedDataInPreferences(this.getApplicationContext()).myUser;
            }
        } else if (requestCode == selectSpaceTypeRequestCode) {
            // A cancelled picker or one that returned no intent leaves the current type untouched.
            if(resultCode != Activity.RESULT_OK || data == null) return; //Nothing to do
            // A missing extra defaults to position 0, which selects the enum's first constant.
            int spacePosition = data.getIntExtra("spaceTypePosition", 0);
            // The position must lie within the enum's range, and the picker must use the same
            // ordering as TypeOfParkingSpace.values().
            currentTypeOfSpace = Enumerations.TypeOfParkingSpace.values()[spacePosition];
            setCurrentSpaceTypeUI();
            setSpaceTypeInfoIcon();
        }

    }
    /**
     * Uses one independent if for each of the eleven types. Since currentTypeOfSpace holds one
     * constant, exactly one branch sets the icon and label.
     */
    private void setCurrentSpaceTypeUI(){
        ImageView iconSpace = findViewById(R.id.iconSpace);
        TextView textSpace = findViewById(R.id.textSpace);
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Small){
            iconSpace.setImageResource(R.drawable.ic_small_car);
            textSpace.setText(R.string.spaceSmall);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Standard){
            iconSpace.setImageResource(R.drawable.ic_car);
            textSpace.setText(R.string.spaceStandard);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Large){
            iconSpace.setImageResource(R.drawable.ic_large_car);
            textSpace.setText(R.string.spaceLarge);
        }

        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Electric){
            iconSpace.setImageResource(R.drawable.ic_electric_car);
            textSpace.setText(R.string.spaceElectric);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Disabled){
            iconSpace.setImageResource(R.drawable.ic_disabled);
            textSpace.setText(R.string.spaceDisability);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.ElectricDisability){
            iconSpace.setImageResource(R.drawable.ic_electric_disability);
            textSpace.setText(R.string.spaceElectricDisability);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Carpooling){
            iconSpace.setImageResource(R.drawable.ic_carpooling);
            textSpace.setText(R.string.spaceCarpooling);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Bicycle){
            iconSpace.setImageResource(R.drawable.ic_bicycle);
            textSpace.setText(R.string.spaceBicycle);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.ElectricBicycle){
            iconSpace.setImageResource(R.drawable.ic_electric_bicycle);
            textSpace.setText(R.string.spaceElectricBicycle);
        }
        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.Motorbike){
            iconSpace.setImageResource(R.drawable.ic_motorcycle);
            textSpace.setText(R.string.spaceMotorbike);
        }

        if(currentTypeOfSpace == Enumerations.TypeOfParkingSpace.ElectricMotorbike){
            iconSpace.setImageResource(R.drawable.ic_electric_motorbike);
            textSpace.setText(R.string.spaceElectricMotorbike);
        }
    }


    /**
     * The credits icon shows only when the user has no spot, a periodic profile type is known, and
     * the current type is one the profile affects. INVISIBLE rather than GONE keeps its space in
     * the row. It is called on start and after each pick from the selector.
     */
    private void setSpaceTypeInfoIcon(){
        ImageView infoIcon = findViewById(R.id.iconInfo);

        if(serverData.parkingCredits == null || serverData.parkingCredits.periodicProfileParkingSpaceType == null
                || !serverData.myUser.parkingSpace.isEmpty()){
            infoIcon.setVisibility(View.INVISIBLE);
            return;
        }

        // The stored number is matched against each enum value's getValue. An unknown number hides
        // the icon via the isEmpty check below.
        Optional<Enumerations.PeriodicProfileParkingSpaceType> optional_TypeOfParkingSpaceFromParkingCredits = Arrays.stream(Enumerations.PeriodicProfileParkingSpaceType.values())
                .filter(enumType -> enumType.getValue() == serverData.parkingCredits.periodicProfileParkingSpaceType.intValue())
                .findFirst();
        if(optional_TypeOfParkingSpaceFromParkingCredits.isEmpty()){
            infoIcon.setVisibility(View.INVISIBLE);
            return;
        }

        List<Enumerations.TypeOfParkingSpace> spaceTypesAffected = SpaceTypeHelper.getSpaceTypesAffectedByCreditProfile(optional_TypeOfParkingSpaceFromParkingCredits.get());
        infoIcon.setVisibility(spaceTypesAffected.contains(currentTypeOfSpace) ? View.VISIBLE : View.INVISIBLE);
    }



    /**
     * Replaces and saves serverData but does not rebuild the screen. The myUser field keeps the
     * object it already held.
     */
    @Override
    public void onConsolidatedDataSuccessResponse(SharvyModel.ConsolidatedData result) {
        //update current data
        this.serverData = result;
        Log.i("myTag", "Authenticated: " + myUser.name);
        //save it to preference
        new SharvyModel().saveConsolidatedDataInPreferences(getApplicationContext(), this.serverData);
    }

    @Override
    public void onConsolidatedDataErrorResponse(VolleyError error) {}

}
