/*
 * Deletes the signed-in account after the user retypes its e-mail address. onCreate loads the
 * stored user from preferences. deleteAccount compares the typed e-mail with the stored one and
 * sends UserApi.deleteUser with the customer name, e-mail and stored password hash. On success,
 * logout clears the token, user, consolidated data and working days from preferences, then
 * Presentation is started. On error a message is shown and the spinner is hidden.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.dorsavel.carspotclient.mycarspot.api.UserApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;

import java.util.Objects;

public class DeleteAccount
        extends AppCompatActivity
        implements UserApi.DeleteUserCallback {

    /**
     * Shared by onCreate, which reads preferences, and logout, which clears them.
     */
    final SharvyModel model = new SharvyModel();
    SharvyModel.carSpotUser myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // VERY IMPORTANT: set state before anything else
        super.onCreate(savedInstanceState);
        Log.i("myTag", "DeleteAccount.onCreate");
        // Set the View Layout
        setContentView(R.layout.activity_delete_account);
        View myLayout = findViewById(R.id.deleteAccountActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), myLayout);
        // Resize the width of the activity.
        Context myApplicationContext = getApplicationContext();
        Resources myResources = myApplicationContext.getResources();
        DisplayMetrics myDisplayMetrics = myResources.getDisplayMetrics();
        int myDesiredWidth = (int) (400 * myDisplayMetrics.density + 0.5f);
        if (myDesiredWidth > myDisplayMetrics.widthPixels) {
            myDesiredWidth = myDisplayMetrics.widthPixels - 10; // Fit the width with a margin
        }
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.width = myDesiredWidth;
        mainLayout.setLayoutParams(params);
        //Add navbar
        Toolbar toolbar = findViewById(R.id.app_deleteAccountBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(DeleteAccount.this, R.color.colorTextBlue));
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
        // Apply blue color to the progress bar
        ProgressBar myProgressBar = findViewById(R.id.animatedProgressDeleteAccount);
        myProgressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(DeleteAccount.this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);
        // Retrieve user and initialize preferences
        SharvyModel.ConsolidatedData myConsolidatedData = model.getConsolidatedDataInPreferences(getApplicationContext());
        // The user is read once here; deleteAccount and its request rely on this value.
        myUser = myConsolidatedData.myUser;
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setVisibility(View.GONE);
    }

    public void deleteAccount(View view)
    {
        EditText emailView = findViewById(R.id.emailToDelete);
        String currentEmailEntered = emailView.getText().toString().trim();
        //Check that email currently entered matches current address
        if (Objects.equals(currentEmailEntered, myUser.email))
        {
            Log.i("myTag", "Delete the user: "+myUser.email);
            // Show activity indicating requests are being sent
            ProgressBar myProgressBar = findViewById(R.id.animatedProgressDeleteAccount);
            myProgressBar.setVisibility(View.VISIBLE);
            // Send the request
            RequestQueue myRequestQueue = SharvyModel.getRequestQueue(this);
            // Authenticates with the stored password hash, not a password typed on this screen.
            UserApi.deleteUser(myUser.customerName, myUser.email, myUser.passwordHash, myRequestQueue, this);
        }
        else
        {
            TextView myTextViewResult = findViewById(R.id.myTextViewResult);
            myTextViewResult.setText(R.string.DeleteAccountError);
            myTextViewResult.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDeleteUserSuccessResponse() {
        // Logout
        logout();
        // Go back to Presentation page
        Intent myIntent = new Intent(DeleteAccount.this, Presentation.class);
        // Clear the activities on top of Presentation and start it in a new task
        myIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(myIntent);
        // Remove the DeleteAccount activity
        Log.i("myTag", "DeleteAccount activity finished!");
        finish();
    }

    @Override
    public void onDeleteUserErrorResponse(VolleyError e) {
        // The spinner made visible by deleteAccount is hidden here, so another attempt can be
        // made.
        Log.i("myTag", "Error on delete account request: "+e.getMessage());
        // Show error message
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setText(R.string.DeleteError);
        myTextViewResult.setVisibility(View.VISIBLE);
        // Hide activity indicating requests are being sent
        ProgressBar myProgressBar = findViewById(R.id.animatedProgressDeleteAccount);
        myProgressBar.setVisibility(View.GONE);
    }

    /**
     ****************************************************************************************
     *
     * @Description 							Logout
     *
     ****************************************************************************************
     */
    private void logout()
    {
        String token = model.getTokenInPreferences(getApplicationContext());
        // The token is cleared only when one is stored; the other three preference clears always
        // run.
        if ( token != null && !token.isEmpty() )
        {
            Log.i("myTag", "Clear Token");
            model.clearTokenInPreferences(getApplicationContext());
        }
        model.clearUserInPreferences(getApplicationContext());
        model.clearConsolidatedDataInPreferences(getApplicationContext());
        model.clearWorkingDays(getApplicationContext());
    }

}
