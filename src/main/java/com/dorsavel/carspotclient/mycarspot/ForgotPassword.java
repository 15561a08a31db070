/*
 * Lets a user request a password reset by email. The reset button's listener validates the field
 * and, when it passes, calls resetPassword. resetPassword sends a GET to the server's reset
 * endpoint through the shared Volley queue and shows a progress wheel until the reply arrives. The
 * button is disabled while a request is pending and is enabled again after any validation or
 * server failure, while a "true" reply shows a dialog whose OK closes the screen. Pressing Done or
 * Enter in the email field goes through the same listener via performClick.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NoConnectionError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.toolbox.StringRequest;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.EmailHelper;

import java.net.URLEncoder;

public class ForgotPassword extends AppCompatActivity {

    /**
     * Disabling the tapped view first blocks repeat taps while a request is in flight; every path
     * that stops before the server call turns it back on.
     */
    private final View.OnClickListener resetPassword = view -> {
        Log.i("myTag","Reset pressed");
        view.setEnabled(false);

        //Close keyboard
        InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

        //Check user fields
        EditText email= findViewById(R.id.EditEmail);
        // An empty field gets the mandatory-fields message; a non-empty one must also pass
        // EmailHelper.isValidEmail before any request is sent.
        if (!email.getText().toString().isEmpty()){
            if (!EmailHelper.isValidEmail(email.getText().toString())){
                TextView result= findViewById(R.id.myTextViewResult);
                result.setText(R.string.InvalidEmail);
                result.setVisibility(View.VISIBLE);
                view.setEnabled(true);
                return;
            }
            // Hides any message left over from an earlier attempt before the new request starts.
            TextView result= findViewById(R.id.myTextViewResult);
            result.setVisibility(View.GONE);
            resetPassword(email.getText().toString());
        }
        else{
            TextView result= findViewById(R.id.myTextViewResult);
            result.setText(R.string.AllFieldsAreMandatory);
            result.setVisibility(View.VISIBLE);
            view.setEnabled(true);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i("myTag","ForgotPassword.onCreate");
        setContentView(R.layout.activity_forgotpassword);

        View rootView = findViewById(R.id.forgotPasswordActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(),rootView);

        //Set layout size
        Resources r = getApplicationContext().getResources();
        DisplayMetrics metrics = r.getDisplayMetrics();
        // Caps the form at 400 dp, converted to pixels with rounding: density 2.0 gives 800 px,
        // and on a 720 px wide screen that is too wide, so 710 px is used instead.
        int w=400;
        int actualWidth=  (int) (w*metrics.density+0.5f);
        if (actualWidth >metrics.widthPixels)
            actualWidth=metrics.widthPixels-10;
        LinearLayout layout = findViewById (R.id.mainLayout);
        ViewGroup.LayoutParams params = layout.getLayoutParams();
        params.width=actualWidth;
        layout.setLayoutParams(params);

        Toolbar myToolbar = findViewById(R.id.app_ForgotBar);
        myToolbar.setTitle(R.string.Back);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this,R.color.colorTextBlue));
        ProgressBar progress= findViewById(R.id.animatedProgressForgot);
        //Set loading wheel color
        progress.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        setSupportActionBar(myToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // Tapping anywhere on the toolbar, not only the up arrow, closes the screen.
        myToolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });

        //Reset Password button
        Button resetPass = findViewById(R.id.resetButton);
        resetPass.setOnClickListener(resetPassword);

        //Pressing Done or Enter on the email field triggers the reset
        final EditText emailEditText = findViewById (R.id.EditEmail);
        emailEditText.setOnEditorActionListener((v, actionId, event) -> {
            // The || short-circuits, so event is read only when actionId is IME_NULL; for
            // IME_ACTION_DONE the event may be null and is never touched.
            if (actionId == EditorInfo.IME_ACTION_DONE||((actionId == EditorInfo.IME_NULL) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                //confirm action
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
                // performClick runs the resetPassword listener, so a keyboard submission gets the
                // same validation and button disabling as a tap.
                resetPass.performClick();
                return true;
            }
            return false;
        });
    }

    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Log.i("myTag","Menu selected");
        finish();
        // finish() is called for any item before the superclass sees it.
        return super.onOptionsItemSelected(menuItem);
    }

    private void resetPassword(final String email) {

        // The request runs off the main thread, and Volley delivers both callbacks below back on
        // the main thread, where the views are touched.
        RequestQueue queue = SharvyModel.getRequestQueue(this);
        //Reset password server call
        String url=String.format("https://"+ SharvyModel.MCS_SERVER+"/api/parking/ResetGlobalUserPassword?email=%1$s", URLEncoder.encode(email));
        StringRequest stringRequest = new StringRequest(Request.Method.GET, url,
                response -> {
                    Log.i("myTag", "Response: " + response);

                    ProgressBar progress= findViewById(R.id.animatedProgressForgot);
                    progress.setVisibility(View.GONE);

                    // Only the exact body "true" counts as success; any other body, including an
                    // empty one, shows the bad-reset message.
                    if (response.equals("true")){
                        //Show alert and close the screen
                        AlertDialog alert = new AlertDialog.Builder(new ContextThemeWrapper(this, R.style.AlertDialogCustom)).create();
                        alert.setTitle(R.string.forgot);
                        alert.setMessage(getString(R.string.checkEmail));
                        // On success the button is left disabled, because OK both dismisses the
                        // dialog and finishes the activity.
                        alert.setButton(DialogInterface.BUTTON_NEUTRAL, "OK", (dialog, which) -> {
                            dialog.dismiss();
                            finish();
                        });
                        alert.show();
                    }
                    else{
                        Button resetPass = findViewById(R.id.resetButton);
                        resetPass.setEnabled(true);
                        TextView result= findViewById(R.id.myTextViewResult);
                        result.setText(R.string.BadReset);
                        result.setVisibility(View.VISIBLE);
                    }
                },
                error -> {
                    Log.i("myTag", "Error: " + error);
                    Button resetPass = findViewById(R.id.resetButton);
                    resetPass.setEnabled(true);
                    TextView result= findViewById(R.id.myTextViewResult);
                    // Timeouts and missing connections get the network message; any other Volley
                    // error, such as an HTTP error status, shows the invalid-credentials text.
                    if (error instanceof TimeoutError || error instanceof NoConnectionError){
                        result.setText(R.string.networkError);
                    }
                    else{
                        result.setText(R.string.InvalidCredentials);
                    }
                    result.setVisibility(View.VISIBLE);
                    ProgressBar progress= findViewById(R.id.animatedProgressForgot);
                    progress.setVisibility(View.GONE);
                }
        ) {
        };
        // The wheel is shown before the request is queued and is hidden in both callbacks.
        ProgressBar progress= findViewById(R.id.animatedProgressForgot);
        progress.setVisibility(View.VISIBLE);
        //Set timeout and queue the server call
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(15000, 1, 1.0f)); //15sec
        queue.add(stringRequest);
    }
}
