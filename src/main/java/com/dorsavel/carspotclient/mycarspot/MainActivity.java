/*
 * Runs the login screen, which works in two steps: the user enters an email, and a lookup on its
 * domain decides what comes next. If the lookup returns no provider, the screen shows a password
 * field; otherwise it loads a provider sign-in page in a WebView. A password login requests the
 * user's parking list and then the consolidated user data. A provider login reads the user JSON
 * from the sign-in page and requests the consolidated data. Every success saves that data and
 * opens Requests for a result, and onActivityResult either reopens a screen or shows an error. The
 * fields email, password, currentCustomer and queue carry values between the asynchronous model
 * callbacks.
 */
package com.dorsavel.carspotclient.mycarspot;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieManager;
import android.webkit.HttpAuthHandler;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;

import com.android.volley.NoConnectionError;
import com.android.volley.RequestQueue;
import com.android.volley.TimeoutError;
import com.android.volley.VolleyError;
import com.google.common.hash.HashCode;
import com.google.common.hash.Hashing;
import com.google.gson.Gson;
import com.dorsavel.carspotclient.mycarspot.api.UserApi;
import com.dorsavel.carspotclient.mycarspot.core.ActivityCore;
import com.dorsavel.carspotclient.mycarspot.helpers.EmailHelper;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Each model request below is given MainActivity.this as its callback, so its result comes back
 * through one of the four interface methods implemented here.
 */
public class MainActivity extends AppCompatActivity implements
    SharvyModel.UserParkingListCallback,
    SharvyModel.DomainIdentityCallback,
    SharvyModel.IdentityProviderURLCallBack,
    SharvyModel.ConsolidatedDataCallback {

    // Properties
    RequestQueue queue;
    /**
     * Request code for every Requests, SelectParkingConnection and SelectParkingRequests launch;
     * onActivityResult reads the ACTION and ERROR extras only under this code.
     */
    final int endactivity = 100;
    /**
     * Request code for the ChangePassword launch; its result is handled apart from the Requests
     * results because it carries RESULT and newPassword extras instead.
     */
    final int endpasswordchange = 101;
    /**
     * Set to the only parking in a one-entry list, or from the Company extra of a 417 result, and
     * read later when consolidated data is fetched after a password change or on a 417 error.
     */
    String currentCustomer = "";
    /**
     * The parking-list callback gets only the list, so the typed email and password are kept here
     * from LoginNow until onUserParkingListSuccessResponse hashes or forwards them.
     */
    private String email ="";
    private String password = "";
    /**
     * Milliseconds to sleep in onPageFinished before the page HTML is read.
     */
    final int PAGE_FINISHED_DELAY = 500;

    // Open the Infrastructure activity
    public void onClickProdInfra(View view){
        Intent myIntent = new Intent(getApplicationContext(), Infrastructure.class);
        myIntent.putExtra("backEnabled", true);
        this.startActivity(myIntent);
    }

    @Override
    public void onResume(){
        super.onResume();
        // Re-evaluated on each resume, so the test-server label matches whatever value MCS_SERVER
        // holds each time the screen comes back to the foreground.
        CheckIfTestInfrastructure();
    }

    @Override
    protected void onStop() {
        super.onStop();

        // Hides the full-screen loader that processHTML shows during a provider login, so the
        // overlay is gone when this screen is shown again.
        toggleLoader(false);
    }

    /**
     * Email button handler: clears any old message and wipes the stored user, working days and
     * consolidated data before the domain lookup. After this, onCreate's auto-login check finds no
     * data until a new login saves some.
     */
    private final View.OnClickListener CheckDomainIdentityProvider = t -> {
        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
        myTextViewResult.setText("");

        // We always clear previous user and working days settings when coming back to the login page
        SharvyModel sharvyModel = new SharvyModel();
        sharvyModel.clearUserInPreferences(getApplicationContext());
        sharvyModel.clearWorkingDays(getApplicationContext());
        sharvyModel.clearConsolidatedDataInPreferences(getApplicationContext());

        verifyIdentityProvider();
    };

    /**
     * Password login: both fields must be filled and the email must be valid, and then the parking
     * list is requested with the SHA-1 hash. Each early exit re-enables the button, and otherwise
     * the parking-list or consolidated-data callbacks re-enable it.
     */
    private final View.OnClickListener LoginNow = new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                queue = SharvyModel.getRequestQueue(MainActivity.this);
                Log.i("myTag", "Login pressed");
                // Disabled so a second tap cannot send a second request while the first is in
                // flight.
                view.setEnabled(false);

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                // The keyboard is closed before validation so that an error message is not hidden
                // behind it.
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);

                final EditText EditEmail = findViewById(R.id.EditEmail);
                final EditText EditPassword = findViewById(R.id.EditPassword);

                // Check to see if Fields are not empty before continuing
                if (EditEmail.getText().length() > 0 && EditPassword.getText().length() > 0){

                    // Check to see if Email is valid format, if not, display error
                    if (!EmailHelper.isValidEmail(EditEmail.getText().toString()))
                    {
                        TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                        myTextViewResult.setText(R.string.InvalidEmail);
                        myTextViewResult.setVisibility(View.VISIBLE);

                        view.setEnabled(true);

                        return;
                    }

                    TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                    myTextViewResult.setVisibility(View.GONE);

                    // The model is created fresh for each use here and throughout the class; any
                    // shared state comes through the static queue, the server fields and
                    // preferences.
                    SharvyModel sharvyModel = new SharvyModel();

                    // Show progress bar
                    ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
                    progressBar.setVisibility(View.VISIBLE);

                    // Request list of user's Parking
                    email =EditEmail.getText().toString();
                    // Both values are stored in fields because onUserParkingListSuccessResponse
                    // needs them again: it rehashes the password and may pass the plain value to
                    // SelectParkingConnection.
                    password = EditPassword.getText().toString();

                    EditEmail.clearFocus();
                    EditPassword.clearFocus();

                    // Hash password and ask user for Parking list
                    HashCode passwordHash = Hashing.sha1().hashString(password, Charset.defaultCharset());

                    // The server gets the lowercase hex form of the SHA-1 digest, 40 characters,
                    // computed from the platform default charset. The same scheme is repeated in
                    // onUserParkingListSuccessResponse and onActivityResult, so a change here must
                    // be made in all three places.
                    sharvyModel.getUserParkingList(email, passwordHash.toString(), queue, MainActivity.this);

                }
                else
                {
                    // Display error message : Email and Password must be filled-in
                    TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                    myTextViewResult.setText(R.string.AllFieldsAreMandatory);
                    myTextViewResult.setVisibility(View.VISIBLE);

                    view.setEnabled(true);
                }
            }
        };





    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        View rootView = findViewById(R.id.mainActivityLayout);
        // Edge-to-edge drawing is applied to the root layout; toggleLoader later colors this same
        // root view on API 35 and above.
        ActivityCore.ApplyEdgeToEdgeDisplay(getWindow(), rootView);

        // Fetched again before later requests in LoginNow, verifyIdentityProvider and the provider
        // branch, so each of them uses the instance the model currently returns.
        queue = SharvyModel.getRequestQueue(this);

        // Limit the main layout width to 400dp
        ConstraintLayout cl = findViewById(R.id.mainLayout);

        // Get the application context
        Context mContext = getApplicationContext();
        Resources r = mContext.getResources();
        // Converts 400dp to pixels, and the added 0.5 makes the int cast round to nearest. With
        // density 1.33125 the sum is 532.5 + 0.5 = 533.0, which gives 533 px; with density 2.0 it
        // is 800.5, which gives 800 px.
        float standardWidth = 400 * r.getDisplayMetrics().density + 0.5f;
        int finalSize = (int) standardWidth;

        // Set layout MaxWidth
        cl.setMaxWidth(finalSize);

        // Check if user already authenticated, if so, continue
        SharvyModel sharvyModel = new SharvyModel();
        // Data stored here means an earlier login succeeded; it is read before the server fields
        // are set, and it is used after they are set.
        SharvyModel.ConsolidatedData consolidatedData = sharvyModel.getConsolidatedDataInPreferences(getApplicationContext());

        // DEFINE IF TEST OR PROD SERVER TO CONNECT TO
        SharvyModel.MCS_SERVER = sharvyModel.getServerAddress(getApplicationContext());
        // MCS_SERVER is static and is assigned above before CheckIfTestInfrastructure reads it and
        // before any request can use it, so this order must stay.
        Log.i("myTag", "SERVER USED: " + SharvyModel.MCS_SERVER);

        // DEFINE IF TEST OR PROD SOCKET IO SERVER TO CONNECT TO
        SharvyModel.SOCKET_IO_SERVER = sharvyModel.getSocketIOServerAddress(getApplicationContext());

        CheckIfTestInfrastructure();

        // Auto-login: with stored data the screen goes straight to Requests. The rest of onCreate
        // still runs, so the form is ready if Requests returns here.
        if (consolidatedData!= null) {

            // Set user language here as well...
            // using next device language...
            UserApi.setUserLanguage(consolidatedData.myUser.email, consolidatedData.myUser.passwordHash, consolidatedData.myUser.customerName, Locale.getDefault().toLanguageTag(), queue);

            // ... and continue to Requests activity...
            Intent intent = new Intent(getApplicationContext(), Requests.class);// New activity
            // The result comes back to onActivityResult under endactivity, and that branch decides
            // whether Requests is reopened or a message is shown.
            startActivityForResult(intent, endactivity);
        }

        //Handling the back button
        Toolbar myToolbar = findViewById(R.id.app_bar);
        myToolbar.setTitle(R.string.Back);
        myToolbar.setTitleTextColor(ContextCompat.getColor(this, R.color.colorTextBlue));
        setSupportActionBar(myToolbar);
        ActionBar actionBar = getSupportActionBar();
        // getSupportActionBar returns the toolbar set on the line above, so the up arrow appears
        // on it.
        actionBar.setDisplayHomeAsUpEnabled(true);
        // A tap anywhere on the toolbar, as well as any menu item through onOptionsItemSelected,
        // closes the activity.
        myToolbar.setOnClickListener(v -> finish());

        LinearLayout mainLoadingLayout = findViewById(R.id.mainLoadingLayout);
        ProgressBar progressBar = mainLoadingLayout.findViewById(R.id.loadingLayoutProgress);
        // Tints the loader's spinner with the app's blue through a MULTIPLY filter on its
        // indeterminate drawable.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        // Underline LINK!
        TextView textView = findViewById(R.id.forgotPassword);
        textView.setPaintFlags(textView.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

        // Get an instance of the "LoginNow" button to attach the click event to
        final Button  button = findViewById(R.id.LoginButton);
        final Button  emailbutton = findViewById(R.id.EmailButton);
        final TextView textViewPWD  = findViewById(R.id.textViewPassword);
        final TextView forgotPassword = findViewById(R.id.forgotPassword);
        final EditText EditPassword = findViewById(R.id.EditPassword);
        final EditText EditEmail = findViewById(R.id.EditEmail);
        final ImageButton btnShowHidePassword = findViewById(R.id.ShowHidePasswordButton);

        // Set Forgot Password TextView visible to GONE by default & LoginButton as well
        forgotPassword.setVisibility(View.GONE);
        button.setOnClickListener(LoginNow);
        // The login button and the password step stay hidden until onDomainIdentitySuccessResponse
        // gets an empty provider, which means password login.
        button.setVisibility(View.GONE);

        emailbutton.setOnClickListener(CheckDomainIdentityProvider);

        // Set EditPassword visible to GONE by default
        textViewPWD.setVisibility(View.GONE);
        // ClearForm puts back this same hidden state, so the two must stay in step.
        EditPassword.setVisibility(View.GONE);

        // Touching the password field verifies the identity provider
        EditPassword.setOnTouchListener((v, event) -> {

            // Only ACTION_DOWN with a valid email re-runs the lookup. Returning true consumes the
            // touch, so the field's own touch handling does not run; any other touch event returns
            // false and passes through.
            if (event.getAction() == MotionEvent.ACTION_DOWN && EmailHelper.isValidEmail(EditEmail.getText().toString()))
            {
                TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                myTextViewResult.setText("");
                verifyIdentityProvider();

                return true;
            }
            return false;
        });
        btnShowHidePassword.setOnTouchListener((v, event) -> {

            final EditText EditPassword1 = findViewById(R.id.EditPassword);
            final ImageButton btnShowHidePassword1 = findViewById(R.id.ShowHidePasswordButton);

            // Press-and-hold reveal: the password shows while the finger is down and hides again
            // on ACTION_UP or ACTION_OUTSIDE. Each branch moves the cursor back to the end after
            // the input type changes.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                EditPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD); // Show password
                EditPassword1.setSelection(EditPassword1.length()); // Set cursor at the end of the EditText
                btnShowHidePassword1.setBackgroundResource(R.drawable.ic_eye_off);
                return true; // return true to consume event
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_OUTSIDE) {
                EditPassword1.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD); // Hide password
                EditPassword1.setSelection(EditPassword1.length()); // Set cursor at the end of the EditText
                btnShowHidePassword1.setBackgroundResource(R.drawable.ic_eye);
                return true; // return true to consume event
            } else {
                return false;
            }
        });

        // Setup listener on the email EditText so we can detect if Email button can be enabled or not.
        EditEmail.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Check if Password field is GONE, if so clear and disable it along with the Login button
                EditText EditPassword1 = findViewById(R.id.EditPassword);
                // While the password step is still hidden, any change to the email empties and
                // disables the password and the login button. Once the step is shown, editing the
                // email leaves them as they are.
                if (EditPassword1.getVisibility() == View.GONE){
                    EditPassword1.setText("");
                    EditPassword1.setEnabled(false);
                    Button button1 = findViewById(R.id.LoginButton);
                    button1.setEnabled(false);
                }

                final Button EmailButton1 = findViewById(R.id.EmailButton);
                final String EmailValue = s.toString().trim();
                EmailButton1.setEnabled(EmailHelper.isValidEmail(EmailValue));
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {

            }
        });

        // Setup Keyboard Done action manager
        @SuppressLint("ClickableViewAccessibility")
        EditText.OnEditorActionListener doneListener = (v, actionId, event) -> {

            // Check to see if email is valid, if so, users can move on
            if (EmailHelper.isValidEmail(EditEmail.getText().toString()))
            {
                // The soft keyboard's Done key arrives as IME_ACTION_DONE. A hardware Enter
                // arrives as IME_NULL with a key event, and event is read only on that path
                // because the && stops first when actionId differs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Call verifyIdentity provider
                    verifyIdentityProvider();

                    return true;
                }
                if (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                    InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                    // Call verifyIdentity provider
                    verifyIdentityProvider();

                    return true;
                }
                return false;
            }
            // For an invalid email, false leaves the key to the editor's default handling, so
            // nothing is submitted.
            return false;
        };
        // Setup Keyboard Done action manager
        ProgressBar progressBar1 = findViewById(R.id.animatedProgressMain);
        progressBar1.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this, R.color.colorTextBlue), PorterDuff.Mode.MULTIPLY);

        // Setup Keyboard Done action manager
        EditText.OnEditorActionListener pwddoneListener = (v, actionId, event) -> {
            // Done on the password field triggers the login button's click, so the same
            // validation, hashing and request path runs as for a tap.
            if (actionId == EditorInfo.IME_ACTION_DONE) {

                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Call button
                button.performClick();

                return true;
            }
            if (actionId == EditorInfo.IME_NULL && event.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
                InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                // Call button
                button.performClick();

                return true;
            }
            return false;
        };
        // Setup Keyboard Done action manager

        //  Add password EditText Listener to display hide/display password button or not
        EditPassword.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                int len = s.length();

                // Check if password field length is 0, if so, don't display Show/Hide password button
                btnShowHidePassword.setVisibility(len > 0 ? View.VISIBLE : View.INVISIBLE);
            }
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }
            public void afterTextChanged(Editable s) {
            }
        });
        EditEmail.setOnEditorActionListener(doneListener);
        EditPassword.setOnEditorActionListener(pwddoneListener);
    }

    private void CheckIfTestInfrastructure() {
        TextView test_server = findViewById(R.id.debugTextview);

        // Any address that contains the substring "test." anywhere counts as the test server.
        if (SharvyModel.MCS_SERVER.contains("test.")) {
            test_server.setVisibility(View.VISIBLE);
        }
        else
        {
            test_server.setVisibility(View.GONE);
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Every menu item, the home/up arrow included, closes the activity.
        finish();
        return super.onOptionsItemSelected(item);
    }

    private void verifyIdentityProvider(){
        queue = SharvyModel.getRequestQueue(MainActivity.this);

        Button EmailButton = findViewById(R.id.EmailButton);
        EmailButton.setEnabled(false);

        // Request List of identity provider URL for that email domain
        EditText EditEmail = findViewById(R.id.EditEmail);
        String[] separated = EditEmail.getText().toString().split("@");
        SharvyModel sharvyModel = new SharvyModel();

        // Show progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.VISIBLE);

        // The answer arrives in onDomainIdentitySuccessResponse or onDomainIdentityErrorResponse,
        // and both hide the progress bar shown above.
        sharvyModel.getDomainIdentityProvider(separated[1], queue, MainActivity.this);
    }

    // An empty identity provider means password login, otherwise the provider's redirect URL is requested
    @Override
    public void onDomainIdentitySuccessResponse(String identityProvider) {

        Log.i("myTag","IdentityProvider: " + identityProvider);

        // An empty provider string means password login: the password step is shown here. Any
        // other value is a provider name sent on to fetch its redirect URL.
        if(identityProvider.isEmpty()){

            SharvyModel sharvyModel = new SharvyModel();
            // Clear SSO Authentication boolean in preferences...
            sharvyModel.saveSSOAuthenticated(getApplicationContext(), false);

            // Stop progressbar
            ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
            progressBar.setVisibility(View.GONE);

            // Gone email button...
            Button EmailButton = findViewById(R.id.EmailButton);
            EmailButton.setVisibility(View.GONE);

            // Display Login button...
            // Set EditPassword visible...
            final TextView textViewPWD  = findViewById(R.id.textViewPassword);
            textViewPWD.setVisibility(View.VISIBLE);

            final EditText EditPassword = findViewById(R.id.EditPassword);
            EditPassword.setVisibility(View.VISIBLE);

            EditPassword.setEnabled(true);

            EditPassword.requestFocus();
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            // SHOW_IMPLICIT asks for the keyboard as a soft request, so the system may decline to
            // show it.
            imm.showSoftInput(EditPassword, InputMethodManager.SHOW_IMPLICIT);

            final Button button = findViewById(R.id.LoginButton);
            button.setEnabled(true);
            button.setVisibility(View.VISIBLE);

            // Set Forgot Password TextView visible...
            final TextView forgotPassword = findViewById(R.id.forgotPassword);
            forgotPassword.setPaintFlags(forgotPassword.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);
            forgotPassword.setVisibility(View.VISIBLE);
        }
        else{

            queue = SharvyModel.getRequestQueue(MainActivity.this);

            // Get identity Provider URL
            final EditText EditEmail = findViewById(R.id.EditEmail);
            InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(EditEmail.getWindowToken(), 0);

            SharvyModel sharvyModel = new SharvyModel();
            // An empty second argument goes with the provider name. The URL comes back through
            // onIdentityProviderURLSuccessResponse or onIdentityProviderURLErrorResponse.
            sharvyModel.getIdentityProviderRedirectURL(identityProvider, "",queue, MainActivity.this);
        }
    }

    @Override
    public void onDomainIdentityErrorResponse(VolleyError returnVolleyError) {
        Log.i("myTag", "Error: " + returnVolleyError);
        TextView myTextViewResult =  findViewById(R.id.myTextViewResult);

        // Network problem
        if (returnVolleyError instanceof TimeoutError || returnVolleyError instanceof NoConnectionError) {
            myTextViewResult.setText(R.string.networkError);
        }
        // Any other error
        else{
            myTextViewResult.setText(R.string.InvalidCredentials);
        }
        myTextViewResult.setVisibility(View.VISIBLE);

        // Hide progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.GONE);
    }

    // Request IdentityURL...
    @SuppressLint({"SetJavaScriptEnabled", "ClickableViewAccessibility"})
    @Override
    public void onIdentityProviderURLSuccessResponse(String returnedURL){
        // Replaces the login form with the WebView and loads the provider page. When a listed host
        // finishes loading, the page is read for the user JSON.
        Log.i("myTag", "URL Received: " + returnedURL);

        // Redirect to webview with returnedURL in it...
        ConstraintLayout mainLayout = findViewById(R.id.mainLayout);
        mainLayout.setVisibility(View.GONE);

        ConstraintLayout webViewLayout = findViewById(R.id.webViewLayout);
        webViewLayout.setVisibility(View.VISIBLE);

        // Hide progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.GONE);

        WebView webView = findViewById(R.id.webViewSSO);
        // JavaScript is needed both for the provider pages and for evaluateJavascript in
        // readPageHtml.
        webView.getSettings().setJavaScriptEnabled(true);

        // REMOVE ALL COOKIE
        // Remove Cookie That May Already Exist
        CookieManager cookieManager = CookieManager.getInstance();
        // Removing all cookies means the provider page starts without session cookies from an
        // earlier sign-in. Removal runs asynchronously, and the callback only logs whether
        // anything was removed.
        cookieManager.removeAllCookies(aBoolean -> Log.d("myTag", "Cookie removed: " + aBoolean));

        webView.setWebViewClient(new WebViewClient() {

            // Prompt for HTTP authentication credentials
            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler,
                                                  String host, String realm) {

                Context ctx = view.getContext();
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                // A fresh LinearLayout is passed as the inflate root, so the dialog layout's own
                // layout parameters are applied.
                final View dialogView = LayoutInflater.from(ctx)
                        .inflate(R.layout.auth_dialog, new LinearLayout(ctx));

                final EditText usernameEditBox = dialogView.findViewById(R.id.username);
                final EditText passwordEditBox = dialogView.findViewById(R.id.password);

                // The OK button passes the typed user name and password to handler.proceed; cancel
                // or dismissing the dialog calls handler.cancel.
                builder
                        .setView(dialogView)
                        .setTitle(R.string.authenticationRequired)
                        .setPositiveButton(R.string.EnterpriseLogin, (d, id) -> handler.proceed(usernameEditBox.getText().toString(), passwordEditBox.getText().toString()))
                        .setNegativeButton(android.R.string.cancel, (dialog, id) -> handler.cancel())
                        .setOnDismissListener(dialog -> handler.cancel())
                        .show();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // Check url to see if we need to continue and if so inject javascript
                if(isIdentityPageHost(url)) {

                    // Add a delay of 500 ms before loading the JavaScript
                    try {
                        // An interrupt during the wait is rethrown as an unchecked
                        // RuntimeException.
                        TimeUnit.MILLISECONDS.sleep(PAGE_FINISHED_DELAY);
                    } catch (InterruptedException e) {
                        throw new RuntimeException(e);
                    }

                    readPageHtml(webView);
                }
            }

            @Override
            public void onPageCommitVisible(WebView view, String url) {
                super.onPageCommitVisible(view, url);

                // Check url to see if we need to continue and if so inject javascript
                if(isIdentityPageHost(url)){
                    // The same page can be read from both onPageCommitVisible and onPageFinished.
                    // The SSO flag check in processHTML lets only the first read that finds a user
                    // go on to a request.
                    readPageHtml(webView);
                }
            }
        });

        // Check for azure or ADFS provider to submit email, hopefully will avoid entering email on these login pages
        if (returnedURL.contains("microsoftonline") || returnedURL.contains("adfs")){
            final EditText EditEmail = findViewById(R.id.EditEmail);

            try {
                returnedURL += "&login_hint=" + URLEncoder.encode(EditEmail.getText().toString().toLowerCase(), StandardCharsets.UTF_8.toString());
            } catch (UnsupportedEncodingException e) {
                Log.i("myTag", "Main activity URL ENCODE failed");
                // Fallback only if UTF-8 is not supported: the lowercased email is then appended
                // without encoding.
                returnedURL += "&login_hint=" + EditEmail.getText().toString().toLowerCase();
            }
        }

        webView.loadUrl(returnedURL);
    }

    /**
     * A null URL or a URL with no host returns false. The host is lowercased with Locale.ROOT and
     * matches a listed domain exactly or as a subdomain. "login." plus a domain matches, but a
     * host that only ends in the domain's text with no dot before it does not.
     */
    private static boolean isIdentityPageHost(String url) {
        String host = url == null ? null : Uri.parse(url).getHost();
        if (host == null) {
            return false;
        }
        host = host.toLowerCase(Locale.ROOT);
        for (String domain : new String[]{"lotpass.example", "bayfinder.example"}) {
            if (host.equals(domain) || host.endsWith("." + domain)) {
                return true;
            }
        }
        return false;
    }

    /**
     * evaluateJavascript hands back the script result as a JSON value, so Gson turns the quoted
     * string into plain text. A JavaScript null arrives as the text null and parses to a Java
     * null, which is skipped.
     */
    private void readPageHtml(WebView webView) {
        webView.evaluateJavascript("'<head>'+document.getElementsByTagName('html')[0].innerHTML+'</head>'", value -> {
            String html = new Gson().fromJson(value, String.class);
            if (html != null) {
                // processHTML is called directly from the evaluateJavascript callback on a new
                // instance, not through a JavaScript bridge.
                new MyJavaScriptInterface().processHTML(html);
            }
        });
    }

    // Request IdentityURL...
    @Override
    public void onIdentityProviderURLErrorResponse(VolleyError returnVolleyError){
        Log.i("myTag", "Error: " + returnVolleyError);
        TextView myTextViewResult =  findViewById(R.id.myTextViewResult);

        // Network problem
        if (returnVolleyError instanceof TimeoutError || returnVolleyError instanceof NoConnectionError) {
            myTextViewResult.setText(R.string.networkError);
        }
        // Any other error
        else{
            myTextViewResult.setText(R.string.InvalidCredentials);
        }
        myTextViewResult.setVisibility(View.VISIBLE);

        // Hide progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Inner, not static, class so processHTML can use the activity's context, queue, runOnUiThread
     * and toggleLoader.
     */
    class MyJavaScriptInterface {
        @JavascriptInterface
        public void processHTML(String html) {
            // Look for the authenticated user JSON among the quoted values of the page
            Pattern p = Pattern.compile("\"([^\"]*)\"");
            Matcher m = p.matcher(html);
            while (m.find()) {

                // Decode HTML entities of the matched value
                String jsonUser = m.group(1)
                        .replace("&quot;0001-01-01T00:00:00&quot;", "&quot;0001-01-01T00:00:00Z&quot;")
                        .replace("&quot;", "\"")
                        .replace("&apos;", "'")
                        .replace("&gt;", ">")
                        .replace("&lt;", "<")
                        .replace("&amp;", "&");

                String urlDecodedJsonUser = "";
                try {
                    // A second candidate is built by URL-decoding the raw group, for values that
                    // are percent-encoded. A decoding failure leaves it empty, so it cannot
                    // contain "customerName".
                    urlDecodedJsonUser = URLDecoder.decode(m.group(1), "UTF-8");
                } catch (UnsupportedEncodingException | IllegalArgumentException e) {
                }

                try {
                    // The entity-decoded candidate is tried first. A Gson parse failure is
                    // swallowed by the catch below, so the URL-decoded candidate and then the next
                    // match are tried instead.
                    if (jsonUser.contains("customerName")) {

                        Gson gson = new Gson();
                        SharvyModel.carSpotUser user = gson.fromJson(jsonUser, SharvyModel.carSpotUser.class);

                        SharvyModel sharvyModel = new SharvyModel();

                        // Check if user is really NOT authenticated... if so, continue, if not, stop...
                        if (sharvyModel.getSSOAuthenticated(getApplicationContext())) {
                            // If the flag is already true, a user was already found from this or
                            // an earlier page read, and the whole scan ends without a second
                            // request.
                            return;
                        }

                        // The loader covers the WebView while the consolidated data is fetched;
                        // onConsolidatedDataErrorResponse removes it, and onStop hides it once
                        // Requests has opened.
                        runOnUiThread(() -> {
                            // Stuff that updates the UI
                            toggleLoader(true);
                        });

                        // Save in preferences that SSO is True so we can check this earlier in process
                        sharvyModel.saveSSOAuthenticated(getApplicationContext(), true);

                        // Retrieve user data and continue...
                        sharvyModel.getConsolidatedData(user.customerName, user.email, user.passwordHash, queue, "", MainActivity.this);
                        // The first user found ends the scan; the result goes to
                        // onConsolidatedDataSuccessResponse or onConsolidatedDataErrorResponse.
                        return; // stop there
                    }

                } catch (Exception e) {
                }

                try {
                    // Same steps as the block above, but applied to the URL-decoded form of the
                    // value.
                    if (urlDecodedJsonUser.contains("customerName")) {
                        Gson gson = new Gson();
                        SharvyModel.carSpotUser user = gson.fromJson(urlDecodedJsonUser, SharvyModel.carSpotUser.class);

                        SharvyModel sharvyModel = new SharvyModel();

                        // Check if user is really NOT authenticated... if so, continue, if not, stop...
                        if (sharvyModel.getSSOAuthenticated(getApplicationContext())) {
                            return;
                        }

                        runOnUiThread(() -> {
                            // Stuff that updates the UI
                            toggleLoader(true);
                        });

                        // Save in preferences that SSO is True so we can check this earlier in process
                        sharvyModel.saveSSOAuthenticated(getApplicationContext(), true);

                        sharvyModel.getConsolidatedData(user.customerName, user.email, user.passwordHash, queue, "", MainActivity.this);
                        return; // stop there
                    }
                } catch (Exception e) {
                }
            }
        }
    }

    // From the Main Activity result
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent data){
        // Results come in two groups: the Requests and parking-selection screens return under
        // endactivity, and ChangePassword returns under endpasswordchange. Other request codes and
        // non-OK Requests results are ignored.
        super.onActivityResult(requestCode, resultCode, data);

        Log.i("myTag", "Main activity result, REQUEST CODE: " + requestCode + " , RESULT CODE: " + resultCode);

        final Context context = getApplicationContext();
        // Result of the Requests flow
        if(requestCode==endactivity) {
            // fetch the message here...
            if (resultCode == RESULT_OK) {
                String action = "";
                int error = 0;

                // With no extras, action stays "" and error stays 0, so the "" case falls to
                // default and shows the invalid-credentials text.
                Bundle extras = data.getExtras();
                if (extras != null) {
                    action = extras.getString("ACTION");
                    // getInt returns 0 when the ERROR key is absent.
                    error = extras.getInt("ERROR"); // 0 is for no error...
                    Log.i("myTag", "Main activity ACTION=: " + action + " , ERROR: " + error);
                }

                // A switch on a null String throws NullPointerException, so a missing ACTION extra
                // skips the switch.
                if (action != null) {
                    switch (action) {
                        case "":
                            TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                            switch (error) {
                                case 403:
                                    myTextViewResult.setText(R.string.AccountLocked);
                                    break;
                                // The email and company are stored in fields because the
                                // endpasswordchange branch logs in with them and the new
                                // password's hash once ChangePassword returns.
                                case 417:
                                    // call CHANGE PASSWORD
                                    // The login that follows the change needs the e-mail and customer
                                    email = extras.getString("Email");
                                    currentCustomer = extras.getString("Company");
                                    changePassword(email, extras.getString("Password"), currentCustomer);
                                    break;
                                case 406:
                                    // Call Disabled Account...
                                    myTextViewResult.setText(R.string.accountDisabled);
                                    break;
                                case 412:
                                    // Display Error Message ACCOUNT PENDING APPROVAL
                                    myTextViewResult.setText(R.string.accountPendingApproval);
                                    break;
                                // Refills the email from the extras and re-runs the domain lookup,
                                // as if the user had pressed the email button.
                                case 499:
                                    // Retrieve Email from extra and simulate Enter Button Click
                                    final EditText EditEmail = findViewById(R.id.EditEmail);
                                    EditEmail.setText(extras.getString("Email"));
                                    verifyIdentityProvider();
                                    break;
                                default:
                                    // Display Error Message Invalid email and/or password
                                    myTextViewResult.setText(R.string.InvalidCredentials);
                            }
                            // Runs for every error code; 417 and 499 set no text here, so the view
                            // shows the text it already held.
                            myTextViewResult.setVisibility(View.VISIBLE);
                            break;

                        case "VALID":
                            // Refreshing requests list
                            Intent intent = new Intent(MainActivity.this, Requests.class);
                            // Valid results reopen Requests under the same request code, so the
                            // two screens keep returning to each other until some other action
                            // arrives.
                            startActivityForResult(intent, endactivity);
                            break;

                        case "REQUESTER":
                        case "OWNER":
                            // Refreshing requests list
                            intent = new Intent(MainActivity.this, Requests.class);
                            startActivityForResult(intent, endactivity);
                            break;

                        case "SELECTPARKING":
                            // Reads the user from the stored consolidated data, so this case needs
                            // a completed login first. An empty string goes in the password extra;
                            // only the hash is passed.
                            SharvyModel.carSpotUser user = new SharvyModel().getConsolidatedDataInPreferences(context).myUser;
                            ArrayList<String> parkings = extras.getStringArrayList("PARKINGS");

                            // Open parking selection
                            Intent SelectParkingRequestsintent = new Intent(getApplicationContext(), SelectParkingRequests.class);
                            SelectParkingRequestsintent.putStringArrayListExtra("parking_array", parkings);
                            SelectParkingRequestsintent.putExtra("email", user.email);
                            SelectParkingRequestsintent.putExtra("passwordHash", user.passwordHash);
                            SelectParkingRequestsintent.putExtra("password", ""); // DO NOT SEND THE PASSWORD
                            SelectParkingRequestsintent.putExtra("backEnabled", false);
                            startActivityForResult(SelectParkingRequestsintent, endactivity);
                            break;
                    }
                }
            }
        }
        else if (requestCode == endpasswordchange){
            // Any result other than OK, including the user backing out, shows the password-expired
            // message, and no login is tried.
            if (resultCode != RESULT_OK) {
                TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                myTextViewResult.setText(R.string.PasswordExpired);
                myTextViewResult.setVisibility(View.VISIBLE);
                return;
            }

            // Else continue, We can now Retrieve success result...
            String result = "";
            String newPwd = "";

            // Get the result of the Change Password Activity...
            Bundle extras = data.getExtras();
            if (extras != null) {
                result = extras.getString("RESULT");
                newPwd = extras.getString("newPassword");
            }

            // Login happens only when RESULT is "1" and a non-empty new password came back. It
            // reuses the stored email and currentCustomer with the new password's SHA-1 hex hash.
            if (result != null && result.equals("1")) {
                if (newPwd != null && !newPwd.isEmpty()) {
                    // We can now Authenticate the user
                    TextView myTextViewResult = findViewById(R.id.myTextViewResult);
                    myTextViewResult.setText("");
                    myTextViewResult.setVisibility(View.GONE);

                    SharvyModel sharvyModel = new SharvyModel();

                    // Hash the new password
                    HashCode passwordHash = Hashing.sha1().hashString(newPwd, Charset.defaultCharset());

                    sharvyModel.getConsolidatedData(currentCustomer, email, passwordHash.toString(), queue, "", MainActivity.this);
                }
            }
        }
    }

    // Open the Change Password activity for an expired password
    public void changePassword(String Email, String Password, String companyName){
        // Opens ChangePassword in its EXPIRED mode with 8 as the expected password length and the
        // current credentials; the result comes back under endpasswordchange.
        Intent intent = new Intent(getApplicationContext(), ChangePassword.class);// New activity

        // Set expected password length
        intent.putExtra("passwordLength", 8);
        intent.putExtra("currentPassword", Password);
        intent.putExtra("currentEmail", Email);
        intent.putExtra("currentCompany", companyName);
        intent.putExtra("mode", "EXPIRED");

        this.startActivityForResult(intent, endpasswordchange);
    }

    @Override
    public void onConsolidatedDataSuccessResponse(SharvyModel.ConsolidatedData data) {
        // A null body is treated like rejected credentials: the button comes back, the message
        // shows and the progress bar hides.
        if(data==null){
            Log.i("myTag", "Authentication error... empty data...");
            final Button button = findViewById(R.id.LoginButton);
            button.setEnabled(true);

            TextView myTextViewResult =  findViewById(R.id.myTextViewResult);
            myTextViewResult.setText(R.string.InvalidCredentials);
            myTextViewResult.setVisibility(View.VISIBLE);

            // Hide animated progress bar
            ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
            progressBar.setVisibility(View.GONE);
            return;
        }

        SharvyModel sharvyModel = new SharvyModel();
        // Saved before Requests opens, so the SELECTPARKING result and onCreate's auto-login find
        // the data later.
        sharvyModel.saveConsolidatedDataInPreferences(getApplicationContext(),data);

        // Hide animated progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.GONE);

        final Button button = findViewById(R.id.LoginButton);
        // Sends the device language tag, such as "fr-FR", with the user's email, hash and customer
        // name.
        UserApi.setUserLanguage(data.myUser.email, data.myUser.passwordHash, data.myUser.customerName, Locale.getDefault().toLanguageTag(), queue);

        // logging is done so we can launch Requests activity
        Intent intent = new Intent(MainActivity.this, Requests.class);
        startActivityForResult(intent, endactivity);

        // Returns the form to the email step, so the screen is fresh whenever Requests comes back
        // here.
        ClearForm();
        button.setEnabled(true);
    }

    @Override
    public void onConsolidatedDataErrorResponse(VolleyError returnVolleyError) {
        Log.i("myTag", "Authentication error: " + returnVolleyError);

        final Button button = findViewById(R.id.LoginButton);
        button.setEnabled(true);

        TextView myTextViewResult =  findViewById(R.id.myTextViewResult);

        // Network problem, or no answer read from the server
        if (returnVolleyError instanceof TimeoutError || returnVolleyError instanceof NoConnectionError || returnVolleyError.networkResponse == null) {
            myTextViewResult.setText(R.string.networkError);
        }
        // Check to see server returned 403 http code (ForbiddenError = Account is locked)
        else if (returnVolleyError.networkResponse.statusCode == 403) {
            // Display Error Message...
            myTextViewResult.setText(R.string.AccountLocked);
        }
        else if (returnVolleyError.networkResponse.statusCode == 406) {
            // Call Disabled Account...
            myTextViewResult.setText(R.string.accountDisabled);
        }
        else if (returnVolleyError.networkResponse.statusCode == 412) {
            // Display Error Message ACCOUNT PENDING APPROVAL
            myTextViewResult.setText(R.string.accountPendingApproval);
        }
        else if (returnVolleyError.networkResponse.statusCode == 417) {
            // call CHANGE PASSWORD
            final EditText EditEmail = findViewById(R.id.EditEmail);
            final EditText EditPassword = findViewById(R.id.EditPassword);

            // Uses the trimmed typed email and password, plus whatever currentCustomer holds from
            // the parking-list step.
            changePassword(EditEmail.getText().toString().trim(), EditPassword.getText().toString().trim(), currentCustomer);
        }
        else {
            // Display Error Message...
            myTextViewResult.setText(R.string.InvalidCredentials);
        }
        myTextViewResult.setVisibility(View.VISIBLE);

        // Hide animated progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.GONE);

        // An identity-provider login waits behind the loader and the sign-in page: the message shows
        // on the login form
        toggleLoader(false);
        // A provider login fails behind the WebView, so the form is shown again to make the
        // message visible.
        findViewById(R.id.webViewLayout).setVisibility(View.GONE);
        findViewById(R.id.mainLayout).setVisibility(View.VISIBLE);
    }

    public void forgotPassword(View view) {
        Intent intent = new Intent(MainActivity.this, ForgotPassword.class);// New activity
        startActivity(intent);
    }

    /**
     * Puts back the email-step state that onCreate sets up: email enabled and visible, password
     * step and login button hidden, and the WebView swapped out for the form.
     */
    public void ClearForm(){
        final EditText EditEmail = findViewById(R.id.EditEmail);
        EditEmail.setText("");
        EditEmail.setEnabled(true);
        EditEmail.setVisibility(View.VISIBLE);

        final Button EmailButton = findViewById(R.id.EmailButton);
        EmailButton.setEnabled(true);
        EmailButton.setVisibility(View.VISIBLE);

        final TextView textViewPWD  = findViewById(R.id.textViewPassword);
        textViewPWD.setVisibility(View.GONE);

        final EditText EditPassword = findViewById(R.id.EditPassword);
        EditPassword.setText("");
        // The password is disabled as well as hidden, matching what the email text watcher does
        // before the password step is shown.
        EditPassword.setEnabled(false);
        EditPassword.setVisibility(View.GONE);

        final TextView forgotPassword  = findViewById(R.id.forgotPassword);
        forgotPassword.setVisibility(View.GONE);

        final Button button = findViewById(R.id.LoginButton);
        button.setEnabled(false);
        button.setVisibility(View.GONE);

        // Reinit webViewLayout Visibility model
        ConstraintLayout MainLayout = findViewById(R.id.mainLayout);
        MainLayout.setVisibility(View.VISIBLE);

        ConstraintLayout webViewLayout = findViewById(R.id.webViewLayout);
        webViewLayout.setVisibility(View.GONE);
    }

    @Override
    public void onUserParkingListSuccessResponse(ArrayList<String> parkingList) {

        // if size is bigger than one then parkings are more than one
        // User have to select the parking from which he wants to connect
        if (parkingList.size() > 1){

            final Button button = findViewById(R.id.LoginButton);
            button.setEnabled(true);

            // Hide progress bar
            ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
            progressBar.setVisibility(View.GONE);

            // Hash password with sha1
            HashCode passwordHash = Hashing.sha1().hashString(password, Charset.defaultCharset());

            // Open parking selection
            Intent SelectParkingConnectionintent = new Intent(getApplicationContext(), SelectParkingConnection.class);
            SelectParkingConnectionintent.putStringArrayListExtra("parking_array", parkingList);
            SelectParkingConnectionintent.putExtra("email", email);
            SelectParkingConnectionintent.putExtra("passwordHash", passwordHash.toString());
            SelectParkingConnectionintent.putExtra("password", password);
            SelectParkingConnectionintent.putExtra("backEnabled", true);
            startActivityForResult(SelectParkingConnectionintent, endactivity);

            ClearForm();
        }
        else if(parkingList.isEmpty()){

            final Button button = findViewById(R.id.LoginButton);
            button.setEnabled(true);

            TextView myTextViewResult =  findViewById(R.id.myTextViewResult);

            // Display Error Message...
            myTextViewResult.setText(R.string.InvalidCredentials);
            myTextViewResult.setVisibility(View.VISIBLE);

            // Hide progress bar
            ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
            progressBar.setVisibility(View.GONE);
        }
        // Unique parking...
        else{
            // Retrieve user
            SharvyModel sharvyModel = new SharvyModel();

            // Hash password
            HashCode passwordHash = Hashing.sha1().hashString(password, Charset.defaultCharset());

            // A single parking becomes the customer directly. The login button stays disabled
            // until a consolidated-data callback re-enables it.
            currentCustomer = parkingList.get(0);
            // Retrieve proper User
            sharvyModel.getConsolidatedData(currentCustomer, email, passwordHash.toString(), queue, "", MainActivity.this);
        }
    }

    @Override
    public void onUserParkingListErrorResponse(VolleyError returnVolleyError) {
        Log.i("myTag", "Error: " + returnVolleyError);
        final Button button = findViewById(R.id.LoginButton);
        button.setEnabled(true);

        TextView myTextViewResult =  findViewById(R.id.myTextViewResult);

        // Network problem
        if (returnVolleyError instanceof TimeoutError || returnVolleyError instanceof NoConnectionError) {
            myTextViewResult.setText(R.string.networkError);
        }
        // Any other error
        else{
            // Display Error Message...
            myTextViewResult.setText(R.string.InvalidCredentials);
        }

        myTextViewResult.setVisibility(View.VISIBLE);

        // Hide progress bar
        ProgressBar progressBar = findViewById(R.id.animatedProgressMain);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Shows or hides the loader overlay and switches the background between the light blue and the
     * normal color. On API 35 and above the root view's background is changed; below that, the
     * window's status and navigation bar colors are set.
     */
    private void toggleLoader(boolean visible) {
        LinearLayout mainLoadingLayout = findViewById(R.id.mainLoadingLayout);
        mainLoadingLayout.setVisibility(visible ? View.VISIBLE : View.GONE);

        int backgroundColor = ContextCompat.getColor(this, visible ? R.color.colorBlueExtraLight : R.color.colorBackground);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            findViewById(R.id.mainActivityLayout).setBackgroundColor(backgroundColor);
        }
        else {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            // Clearing the translucent-status flag and adding FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS
            // lets the window draw its own bar backgrounds, which setStatusBarColor needs before
            // it has any effect.
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(backgroundColor);
            window.setNavigationBarColor(backgroundColor);
        }
    }
}
