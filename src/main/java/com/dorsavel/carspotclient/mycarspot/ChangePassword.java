/*
 * Lets a user set a new password, either changing it while signed in (mode "MODIFY") or replacing
 * an expired one before sign-in (any other mode, including none). onCreate reads from the intent
 * extras either the password rules or the expired account's e-mail, password and company, and
 * shows the rules as one line of text. The keyboard Done action and updatePassword both lead to
 * validatePassword. It checks the current password against the stored hash, counts character
 * classes in the new one and sends one of two UserApi requests. The matching callbacks re-enable
 * the save button and hide the spinner; the expired-password success path returns the new password
 * to the caller.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.os.Bundle;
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.NetworkResponse;
import com.android.volley.RequestQueue;
import com.android.volley.VolleyError;
import com.google.common.base.CharMatcher;
import com.google.common.hash.Hashing;
import com.dorsavel.carspotclient.mycarspot.api.UserApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.Utils;

import java.nio.charset.Charset;

public class ChangePassword
        extends AppCompatActivity
        implements UserApi.UpdateAccountCallback, UserApi.SetExpiredPasswordCallback {

    /**
     * Defaults are a minimum length of 8 and no other requirement. In "MODIFY" mode they are
     * replaced by the intent extras, and on recreation by the saved instance state.
     */
    int passwordLength = 8, passwordDigits=0, passwordSpecialCharacters=0, passwordUpperCases=0;
    /**
     * currentMode decides which API validatePassword calls. email, password and company are filled
     * only outside "MODIFY" mode. myNewPassword keeps the accepted value until
     * onSetExpiredPasswordSuccessResponse puts it in the result intent.
     */
    String currentMode = "", email="", password="", company="", myNewPassword="";
    /**
     * Null when no consolidated data is stored; validatePassword then skips the current-password
     * check.
     */
    SharvyModel.carSpotUser myUser;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // VERY IMPORTANT: set state before anything else
        super.onCreate(savedInstanceState);
        Log.i("myTag", "ChangePassword.onCreate");
        // Set the View Layout
        setContentView(R.layout.activity_changepassword);
        View myLayout = findViewById(R.id.changePasswordActivityLayout);
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), myLayout);
        // Resize the width of the activity.
        Context myApplicationContext = getApplicationContext();
        Resources myResources = myApplicationContext.getResources();
        DisplayMetrics myDisplayMetrics = myResources.getDisplayMetrics();
        // Converts 400 dp to pixels, rounded. For example, density 2.75 gives 1100.5, cast to 1100
        // px; on a 1080 px wide screen the width becomes 1070.
        int myDesiredWidth = (int) (400 * myDisplayMetrics.density + 0.5f);
        if (myDesiredWidth > myDisplayMetrics.widthPixels) {
            myDesiredWidth = myDisplayMetrics.widthPixels - 10; // Fit the width with a margin
        }
        LinearLayout mainLayout = findViewById(R.id.mainLayout);
        ViewGroup.LayoutParams params = mainLayout.getLayoutParams();
        params.width = myDesiredWidth;
        mainLayout.setLayoutParams(params);
        // Add a toolbar
        Toolbar toolbar = findViewById(R.id.app_ChangeBar);
        toolbar.setTitle(R.string.Back);
        toolbar.setTitleTextColor(ContextCompat.getColor(ChangePassword.this, R.color.colorTextBlue));
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        // Add an on click listener
        toolbar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CancelChange();
            }
        });
        // Apply blue color to the progress bar
        ProgressBar myProgessBar = findViewById(R.id.animatedProgressChange);
        myProgessBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(ChangePassword.this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);
        // Retrieve user and initialize preferences
        SharvyModel myModel = new SharvyModel();
        SharvyModel.ConsolidatedData myConsolidatedData = myModel.getConsolidatedDataInPreferences(getApplicationContext());
        // Null-safe because preferences may hold no consolidated data yet, as in the
        // expired-password flow before sign-in.
        myUser = myConsolidatedData == null ? null : myConsolidatedData.myUser;
        // The intent is read on every creation: it holds the mode, the e-mail and the passwords
        {
            Bundle myExtras = getIntent().getExtras();
            // Without extras currentMode stays "", so a later save takes the expired-password
            // branch with empty e-mail and company.
            if (myExtras == null) {
                passwordLength = 8;
                passwordDigits = 0;
                passwordSpecialCharacters = 0;
                passwordUpperCases = 0;
            } else {
                String mode = myExtras.getString("mode");
                if (mode != null)
                {
                    currentMode = mode;
                    if (mode.equals("MODIFY"))
                    {
                        // getInt returns 0 for a missing key, so an absent rule means "no
                        // requirement". The uppercase key is spelled "passwordUppercases", the
                        // same spelling used in onSaveInstanceState.
                        passwordLength = myExtras.getInt("passwordLength");
                        passwordDigits = myExtras.getInt("passwordDigits");
                        passwordSpecialCharacters = myExtras.getInt("passwordSpecialCharacters");
                        passwordUpperCases = myExtras.getInt("passwordUppercases");
                    }
                    else
                    {
                        email = myExtras.getString("currentEmail");
                        password = myExtras.getString("currentPassword");
                        company = myExtras.getString("currentCompany");
                        // Fill in and lock the current password if it has been provided
                        EditText myEditCurrentPasswordText = findViewById(R.id.EditPassword);
                        // When the caller passes the current password, it is shown and locked so
                        // the user only types the new one; validatePassword still reads it back
                        // from this field.
                        if (password.isEmpty()==false)
                        {
                            myEditCurrentPasswordText.setText(password);
                            myEditCurrentPasswordText.setEnabled(false);
                        }
                        // Display current password expired / new one to be set
                        TextView myWelcome = findViewById(R.id.welcomeChangePassword);
                        myWelcome.setText(R.string.ChangePasswordExpiredTitle);
                        TextView myText = findViewById(R.id.changePasswordExpired);
                        myText.setText(R.string.ChangePasswordExpiredDescription);
                        myText.setVisibility(View.VISIBLE);
                    }
                }
            }
        }
        // On recreation the saved constraints overwrite the values just read from the intent. The
        // keys must match onSaveInstanceState, otherwise getSerializable yields null and unboxing
        // it into an int throws.
        if (savedInstanceState != null) {
            // Restore password constraints
            passwordLength = (Integer)savedInstanceState.getSerializable("passwordLength");;
            passwordDigits = (Integer)savedInstanceState.getSerializable("passwordDigits");;
            passwordSpecialCharacters = (Integer)savedInstanceState.getSerializable("passwordSpecialCharacters");;
            passwordUpperCases = (Integer)savedInstanceState.getSerializable("passwordUppercases");;
        }
        TextView myPasswordLengthText = findViewById(R.id.labelNewPasswordDetails);
        // The rule text is built by appending only the non-zero parts. For example, length 10 with
        // 2 digits and no other rule gives the passLength text followed by the passDigits text.
        String PasswordRequirements = getString(R.string.passLength, passwordLength);
        if (passwordDigits > 0)
            PasswordRequirements += getString(R.string.passDigits, passwordDigits);
        if (passwordSpecialCharacters > 0)
            PasswordRequirements += getString(R.string.passSpecial, passwordSpecialCharacters);
        if (passwordUpperCases > 0)
            PasswordRequirements += getString(R.string.passUpper, passwordUpperCases);
        myPasswordLengthText.setText(PasswordRequirements);
        // Update password on modification
        EditText myEditNewPassword = findViewById(R.id.EditNewPassword);
        // Reacts to the Done action, or to a hardware Enter key reported with an unspecified
        // action. Returning true consumes the event; false leaves other actions, such as Next, to
        // the default handling.
        myEditNewPassword.setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE ||
                    (actionId == EditorInfo.IME_ACTION_UNSPECIFIED &&
                    (event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                Log.i("myTag", "Editor action: "+ actionId);
                Utils.hideSoftKeyboard(ChangePassword.this);
                myEditNewPassword.clearFocus();
                validatePassword(myEditNewPassword.getText().toString().trim());
                return true;
            }
            return false;
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putSerializable("passwordLength", passwordLength);
        outState.putSerializable("passwordDigits", passwordDigits);
        outState.putSerializable("passwordSpecialCharacters", passwordSpecialCharacters);
        outState.putSerializable("passwordUppercases", passwordUpperCases);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Log.i("myTag", "Menu selected");
        CancelChange();
        return super.onOptionsItemSelected(item);
    }

    /**
     * Returns RESULT_OK with RESULT "1" but no "newPassword" extra; only the expired-password
     * success path adds that extra.
     */
    private void CancelChange() {

        Utils.hideSoftKeyboard(this);
        // Send back data to activity in the Activity Result
        Intent returnData = new Intent();
        returnData.putExtra("RESULT", "1");
        setResult(RESULT_OK, returnData);

        // Remove the password activity
        finish();
    }

    /**
     * Hides the keyboard both through the helper and through InputMethodManager with the window
     * token of the view passed in, then validates the trimmed new password.
     */
    public void updatePassword(View view)
    {
        // Hide the keyboard in the EditText
        Utils.hideSoftKeyboard(ChangePassword.this);
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        EditText myEditNewPassword = findViewById(R.id.EditNewPassword);
        myEditNewPassword.clearFocus();
        // First get the new password and make sure it is compliant with the requirements.
        validatePassword(myEditNewPassword.getText().toString().trim());
    }

    /**
     * The parameter shadows the field of the same name. The field is assigned only on the
     * expired-password path, once every rule passes.
     */
    private void validatePassword(String myNewPassword)
    {
        EditText myEditCurrentPasswordText = findViewById(R.id.EditPassword);
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        // Hash the current password
        String currentPasswordHash = Hashing.sha1().hashString(myEditCurrentPasswordText.getText().toString().trim(), Charset.defaultCharset()).toString();
        // With no stored user the local check is skipped and the server alone verifies the current
        // password.
        if (myUser == null || currentPasswordHash.equals(myUser.passwordHash))
        {
            int newPasswordLength = myNewPassword.length();
            // Count the number of lowercase characters
            String lowerCaseCharacters = CharMatcher.inRange('a', 'z').retainFrom(myNewPassword);
            int newPasswordLowercases = lowerCaseCharacters.length();
            // Count the number of uppercase characters
            String upperCaseCharacters = CharMatcher.inRange('A', 'Z').retainFrom(myNewPassword);
            int newPasswordUppercases = upperCaseCharacters.length();
            // Count the number of digit character
            String digitCharacters = CharMatcher.inRange('0', '9').retainFrom(myNewPassword);
            int newPasswordDigits = digitCharacters.length();
            // Count the number of special characters
            int newPasswordSpecials = newPasswordLength-newPasswordDigits-newPasswordUppercases-newPasswordLowercases;
            // The checks run in a fixed order and only the first failure is shown. A 5-character
            // password with no digits, for example, reports only that it is too short.
            if (newPasswordLength < this.passwordLength)
            {
                // Too short
                Log.i("myTag", "Length of password not correct.");
                myTextViewResult.setText(R.string.NewPasswordTooShort);
                myTextViewResult.setVisibility(View.VISIBLE);
            } else
            if (newPasswordUppercases < passwordUpperCases)
            {
                // Not enough uppercase
                Log.i("myTag", "Number of upper case letters in password not correct.");
                myTextViewResult.setText(R.string.passwordUpperError);
                myTextViewResult.setVisibility(View.VISIBLE);
            } else
            if (newPasswordDigits < this.passwordDigits)
            {
                // Not enough digits
                Log.i("myTag", "Number of digits in password not correct.");
                myTextViewResult.setText(R.string.passwordDigitsError);
                myTextViewResult.setVisibility(View.VISIBLE);
            } else
            if (newPasswordSpecials < passwordSpecialCharacters)
            {
                // Not enough symbols
                Log.i("myTag", "Number of symbols in password not correct.");
                myTextViewResult.setText(R.string.passwordSpecialError);
                myTextViewResult.setVisibility(View.VISIBLE);
            } else
            {
                // All ok
                Button saveChangeButton = findViewById(R.id.saveButton);
                // The button stays disabled until one of the four callbacks re-enables it, so only
                // one request is in flight.
                saveChangeButton.setEnabled(false);
                myEditCurrentPasswordText.clearFocus();
                // Save the new password
                ProgressBar myProgressBar = findViewById(R.id.animatedProgressChange);
                myProgressBar.setVisibility(View.VISIBLE);
                // Send the request to update the password
                RequestQueue myRequestQueue = SharvyModel.getRequestQueue(this);
                // In "MODIFY" mode the server receives the hash of the current password and the
                // new password as typed, together with the user's three e-mail preference flags.
                if (currentMode.equals("MODIFY")) {
                    // Update the password using the password modification API
                    UserApi.updateAccount(
                            myUser,
                            currentPasswordHash,
                            "",
                            myNewPassword,
                            myUser.noWeeklyReminderEmail.booleanValue(),
                            myUser.noConfirmationEmail.booleanValue(),
                            myUser.noAllocationEmail.booleanValue(),
                            myRequestQueue,
                            this
                    );
                }
                else
                {
                    // Keep new password in memory
                    this.myNewPassword = myNewPassword;
                    // Use the set expired password API
                    if (this.password.isEmpty()) {
                        // When no current password came with the intent, the one typed in the
                        // locked-or-editable field is used instead.
                        this.password = myEditCurrentPasswordText.getText().toString().trim();
                    }
                    // The current password is sent as text here, not hashed, together with the
                    // e-mail and company taken from the intent.
                    UserApi.setExpiredPassword(email, password, company, myNewPassword, myRequestQueue, this);
                }
            }
        }
        else
        {
            // The current password typed does not match the stored hash, so nothing is sent.
            Log.i("myTag", "Wrong password...");
            myTextViewResult.setText(R.string.passwordError);
            myTextViewResult.setVisibility(View.VISIBLE);
        }

    }

    /**
     ****************************************************************************************
     *
     * @Description  Store the new password hash locally once the account update succeeded
     *
     ****************************************************************************************
     */
    @Override
    public void onUpdateAccountSuccessResponse(SharvyModel.carSpotUser carspotuser) {
        SharvyModel myModel = new SharvyModel();
        Button saveChangeButton = findViewById(R.id.saveButton);
        saveChangeButton.setEnabled(true);
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setText("");
        myTextViewResult.setVisibility(View.GONE);
        ProgressBar myProgressBar = findViewById(R.id.animatedProgressChange);
        myProgressBar.setVisibility(View.GONE);
        EditText myEditCurrentPasswordText = findViewById(R.id.EditPassword);
        EditText myEditNewPassword = findViewById(R.id.EditNewPassword);
        // Update the current user's password hash locally (keep it in Shared Preferences)
        myUser.passwordHash = Hashing.sha1().hashString(myEditNewPassword.getText().toString().trim(), Charset.defaultCharset()).toString();
        // Preferences are re-read and only the user is replaced, so the rest of the stored
        // consolidated data is saved back unchanged.
        SharvyModel.ConsolidatedData myConsolidatedData = myModel.getConsolidatedDataInPreferences(getApplicationContext());
        myConsolidatedData.myUser = myUser;
        myModel.saveConsolidatedDataInPreferences(getApplicationContext(), myConsolidatedData);
        myEditCurrentPasswordText.setText("");
        myEditNewPassword.setText("");
        // Notify update is done!
        Toast toastSaved = Toast.makeText(getApplicationContext(), R.string.saved, Toast.LENGTH_SHORT);
        toastSaved.show();
    }

    /**
     ****************************************************************************************
     *
     * @Description  Show an error if the account update failed
     *
     ****************************************************************************************
     */
    @Override
    public void onUpdateAccountErrorResponse(VolleyError error) {
        Button saveChangeButton = findViewById(R.id.saveButton);
        saveChangeButton.setEnabled(true);
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        // Every update failure shows the same credentials message, whatever the status code.
        myTextViewResult.setText(R.string.InvalidCredentials);
        myTextViewResult.setVisibility(View.VISIBLE);
        ProgressBar myProgressBar = findViewById(R.id.animatedProgressChange);
        myProgressBar.setVisibility(View.GONE);
    }

    /**
     ****************************************************************************************
     *
     * @Description  Return the new password once the expired password has been replaced
     *
     ****************************************************************************************
     */
    @Override
    public void onSetExpiredPasswordSuccessResponse(int passwordUdpdated) {
        Button saveChangeButton = findViewById(R.id.saveButton);
        saveChangeButton.setEnabled(true);
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setText("");
        myTextViewResult.setVisibility(View.GONE);
        ProgressBar myProgressBar = findViewById(R.id.animatedProgressChange);
        myProgressBar.setVisibility(View.GONE);
        // Return new password for it to be used in sign-in
        Intent returnData = new Intent();
        returnData.putExtra("RESULT", "1");
        // The caller receives the password accepted by validatePassword so it can sign in with it.
        returnData.putExtra("newPassword", this.myNewPassword);
        setResult(RESULT_OK, returnData);
        // Remove the password activity
        finish();
    }

    /**
     ****************************************************************************************
     *
     * @Description  Show an error if the expired password could not be replaced
     *
     ****************************************************************************************
     */
    @Override
    public void onSetExpiredPasswordErrorResponse(VolleyError error) {
        Button saveChangeButton = findViewById(R.id.saveButton);
        saveChangeButton.setEnabled(true);
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        NetworkResponse response = error.networkResponse;
        // A 403 status is shown as a reused-password error. Any other status, or a failure with no
        // network response such as a timeout, shows the credentials message.
        if (response != null && response.statusCode == 403)
        {
            // If sent password is the same as previous one (including current password), forbid it
            myTextViewResult.setText(R.string.SamePasswordForbidden);
        }
        else
        {
            myTextViewResult.setText(R.string.InvalidCredentials);
        }
        myTextViewResult.setVisibility(View.VISIBLE);
        ProgressBar myProgressBar = findViewById(R.id.animatedProgressChange);
        myProgressBar.setVisibility(View.GONE);
    }
}
