/*
 * Exercises login through MainActivity against the replacement backend: field checks, password
 * login, the customer choice, refusals, network failures, identity-provider sign-in in a WebView,
 * password reset and expired-password changes. Tests chain AppHost helpers such as launch,
 * passwordScreen, acceptedLogin, follow, returnResult and followWhenStarted to move between
 * activities, handing results back by hand because Robolectric only records started activities.
 * For sign-in, fetch gets or posts pages over HTTPS and show passes them to the WebViewClient and
 * the JavaScript callback the app installed. Each Backend.stop is undone in a finally block, so
 * later tests find the backend running.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.acceptedLogin;
import static com.dorsavel.carspotclient.mycarspot.AppHost.followWhenStarted;
import static com.dorsavel.carspotclient.mycarspot.AppHost.message;
import static com.dorsavel.carspotclient.mycarspot.AppHost.passwordScreen;
import static com.dorsavel.carspotclient.mycarspot.AppHost.refusedLogin;
import static com.dorsavel.carspotclient.mycarspot.AppHost.sha1;
import static com.dorsavel.carspotclient.mycarspot.AppHost.submit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.NetworkError;
import com.google.gson.Gson;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;

import stubs.Backend;
import stubs.State;

/**
 * Logging in from the login screen against the replacement backend: password and
 * identity provider logins, the parking choice, refusals, the forgotten and the expired password.
 */
@RunWith(AppTestRunner.class)
public class LoginTest {

    /**
     * Backend users and their statuses are edited by several tests, so each test starts from a
     * fresh state.
     */
    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @Test
    public void theLoginScreenChecksItsFieldsBeforeAskingForTheCustomers() {
        MainActivity login = AppHost.launch(MainActivity.class);
        EditText email = login.findViewById(R.id.EditEmail);
        // An address with no dot after the @ keeps the e-mail button disabled.
        email.setText("alice@acme");
        assertFalse(login.findViewById(R.id.EmailButton).isEnabled());

        email.setText("alice@acme.example");
        login.findViewById(R.id.EmailButton).performClick();
        // The e-mail button asks the backend for the user's customers; the password step can only
        // be used once the login button appears.
        AppHost.waitFor(() -> login.findViewById(R.id.LoginButton).getVisibility() == View.VISIBLE);
        // Logging in with no password gives the mandatory-fields message.
        login.findViewById(R.id.LoginButton).performClick();
        assertEquals(login.getString(R.string.AllFieldsAreMandatory), message(login));

        // After the customers were fetched, an e-mail edited back to an invalid form is still
        // caught on submit.
        email.setText("alice@acme");
        submit(login, "Alice-pass1");
        assertEquals(login.getString(R.string.InvalidEmail), message(login));
    }

    @Test
    public void touchingThePasswordAfterTheEmailLostItsAtSignAsksForAValidEmail() {
        MainActivity login = passwordScreen("alice@acme.example");
        ((EditText) login.findViewById(R.id.EditEmail)).setText("alice.acme.example");
        // A single down event at (0,0) with zero times is enough to reach the password field's
        // touch handling.
        login.findViewById(R.id.EditPassword).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        AppHost.idle();
        submit(login, "Alice-pass1");
        assertEquals(login.getString(R.string.InvalidEmail), message(login));
    }

    @Test
    public void aUserOfOneCustomerLogsInToTheMainScreen() {
        State.User alice = Backend.state().user("alice@acme.example");
        // The backend user's language is set before login; the wait below passes once the default
        // Locale tag equals "de-DE".
        alice.language = "de-DE";
        Activity main = AppHost.login("alice@acme.example", "Alice-pass1");

        assertTrue(main instanceof Requests);
        assertEquals("Alice Martin", title(main));
        // the device's language is sent at login
        AppHost.waitFor(() -> Locale.getDefault().toLanguageTag().equals(alice.language));
    }

    @Test
    public void aUserOfSeveralCustomersChoosesTheParking() {
        // Max belongs to two customers, so the accepted login leads to the parking choice and not
        // to the main screen.
        MainActivity login = acceptedLogin("max@acme.example", "Max-pass1");
        Activity choice = AppHost.follow(login);
        assertTrue(choice instanceof SelectParkingConnection);
        ListView parkings = choice.findViewById(R.id.parkingListView);
        assertEquals(2, parkings.getCount());
        // Position 1 is Globex; choosing it makes the stored user's customerName Globex, as
        // checked at the end.
        assertEquals("Globex", parkings.getItemAtPosition(1));

        parkings.performItemClick(null, 1, 1);
        // The choice screen finishes with a result, which returnResult hands back to the login
        // screen by hand.
        AppHost.waitFor(choice::isFinishing);
        AppHost.returnResult(choice, login);
        Activity main = AppHost.follow(login);

        assertTrue(main instanceof Requests);
        assertEquals("Globex", new SharvyModel().getConsolidatedDataInPreferences(main).myUser.customerName);
    }

    @Test
    public void refusedLoginsShowTheirMessages() {
        Context app = RuntimeEnvironment.getApplication();
        // Each backend account status maps to its own message: wrong password, locked, disabled
        // and pending approval.
        assertEquals(app.getString(R.string.InvalidCredentials), refusedLogin("alice@acme.example", "Wrong-pass1"));
        assertEquals(app.getString(R.string.AccountLocked), refusedLogin("lucy.locked@acme.example", "Locked-pass1"));
        assertEquals(app.getString(R.string.accountDisabled), refusedLogin("dave.disabled@acme.example", "Disabled-pass1"));
        assertEquals(app.getString(R.string.accountPendingApproval), refusedLogin("paula.pending@acme.example", "Pending-pass1"));
    }

    @Test
    public void aBackendOutOfReachGivesTheNetworkMessage() {
        MainActivity login = passwordScreen("alice@acme.example");
        // the user's data comes back cut off, with no response to read
        login.onConsolidatedDataErrorResponse(new NetworkError());
        assertEquals(login.getString(R.string.networkError), message(login));

        // The backend stays down only for this block; finally restarts it even if an assertion
        // fails.
        Backend.stop();
        try {
            submit(login, "Alice-pass1");
            // The failing request completes asynchronously, so the test waits for any message
            // before comparing.
            AppHost.waitFor(() -> !message(login).isEmpty());
            assertEquals(login.getString(R.string.networkError), message(login));
        } finally {
            Backend.start();
        }
    }

    @Test
    public void aParkingChosenWhileTheBackendIsOutOfReachGoesBackToTheLogin() {
        MainActivity login = acceptedLogin("max@acme.example", "Max-pass1");
        Activity choice = AppHost.follow(login);
        Backend.stop();
        try {
            ((ListView) choice.findViewById(R.id.parkingListView)).performItemClick(null, 1, 1);
            AppHost.waitFor(choice::isFinishing);
        } finally {
            Backend.start();
        }
        // The result carries an empty ACTION and the chosen company; back on the login screen a
        // message appears and no activity is started.
        assertEquals("", shadowOf(choice).getResultIntent().getStringExtra("ACTION"));
        assertEquals("Globex", shadowOf(choice).getResultIntent().getStringExtra("Company"));
        AppHost.returnResult(choice, login);
        assertFalse(message(login).isEmpty());
        assertNull(shadowOf(login).getNextStartedActivity());
    }

    @Test
    public void aSingleSignOnUserLogsInThroughTheIdentityProviderPage() throws Exception {
        // A locked account: the login form comes back with the reason
        State.User sam = Backend.state().users.stream().filter(u -> u.email.equals("sam@initech.example")).findFirst().get();
        // The user object is the backend's own, so changing its status takes effect on the next
        // sign-in.
        sam.status = "locked";
        MainActivity locked = signInThroughTheIdentityProvider();
        AppHost.waitFor(() -> !message(locked).isEmpty());
        assertEquals(locked.getString(R.string.AccountLocked), message(locked));
        // After the refusal the login form is shown again and the loading layout is hidden.
        assertEquals(View.VISIBLE, locked.findViewById(R.id.mainLayout).getVisibility());
        assertEquals(View.GONE, locked.findViewById(R.id.mainLoadingLayout).getVisibility());

        // Unlocked, signing in again leads to the main screen
        sam.status = "active";
        // followWhenStarted waits until the login screen has started the next activity.
        Activity main = followWhenStarted(signInThroughTheIdentityProvider());
        assertTrue(main instanceof Requests);
        assertEquals("Sam Single-Sign-On", title(main));
    }

    /** The login screen, the e-mail of an identity-provider user, and the user signed in on its page. */
    private static MainActivity signInThroughTheIdentityProvider() throws Exception {
        // A fresh launch is used on each call, so the locked and the active attempts do not share
        // a screen.
        MainActivity login = AppHost.launch(MainActivity.class);
        ((EditText) login.findViewById(R.id.EditEmail)).setText("sam@initech.example");
        login.findViewById(R.id.EmailButton).performClick();
        WebView webView = login.findViewById(R.id.webViewSSO);
        // The app loads the identity provider's URL into the WebView on its own; the wait ends
        // once any URL has been loaded.
        AppHost.waitFor(() -> shadowOf(webView).getLastLoadedUrl() != null);
        assertEquals(View.VISIBLE, login.findViewById(R.id.webViewLayout).getVisibility());

        // The web engine's part: load the sign-in page, post its form as the user fills it, and
        // hand each page to the callbacks the app installed.
        URL page = new URL(shadowOf(webView).getLastLoadedUrl());
        String form = fetch(page, null);
        show(webView, page, form);
        // The form's action attribute is where the credentials are posted.
        Matcher action = Pattern.compile("action=\"([^\"]*)\"").matcher(form);
        assertTrue(action.find());
        // A relative action is resolved against the sign-in page's URL.
        URL signedIn = new URL(page, action.group(1));
        // the page has quoted values besides the user's, such as a percentage width
        show(webView, signedIn, fetch(signedIn, "email=sam%40initech.example&password=Sso-pass1").replace("<body>", "<body style=\"width:100%\">"));
        // The login screen is returned so the caller can wait for its message or for the next
        // activity.
        return login;
    }

    @Test
    public void aForgottenPasswordIsResetByMail() {
        MainActivity login = passwordScreen("alice@acme.example");
        login.findViewById(R.id.forgotPassword).performClick();
        Activity forgot = AppHost.follow(login);
        EditText email = forgot.findViewById(R.id.EditEmail);
        email.setText("alice@acme");
        forgot.findViewById(R.id.resetButton).performClick();
        assertEquals(forgot.getString(R.string.InvalidEmail), message(forgot));

        email.setText("alice@acme.example");
        forgot.findViewById(R.id.resetButton).performClick();
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog asks the user to check their mail, and the backend's outbox holds one mail
        // whose body has the reset link with the token the backend issued.
        assertEquals(forgot.getString(R.string.checkEmail), ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        assertEquals(1, Backend.state().outbox.size());
        State.Mail mail = Backend.state().outbox.get(0);
        assertEquals("alice@acme.example", mail.to);
        assertTrue(mail.body.contains("ResetPassword?email=alice@acme.example&token=" + Backend.state().resetTokens.get(0)));

        // The neutral button closes the dialog and finishes the forgot-password screen.
        dialog.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
        AppHost.idle();
        assertTrue(forgot.isFinishing());
    }

    @Test
    public void anExpiredPasswordIsChangedAndTheLoginGoesOn() {
        MainActivity login = acceptedLogin("eve.expired@acme.example", "Expired-pass1");
        Activity change = AppHost.follow(login);
        assertTrue(change instanceof ChangePassword);
        // The current password field is disabled because the login that led here already checked
        // it.
        assertFalse(change.findViewById(R.id.EditPassword).isEnabled());

        // newPassword returns the screen's message; an empty one means the change was accepted.
        assertEquals("", newPassword(change, "Expired-pass2!"));
        AppHost.waitFor(change::isFinishing);
        AppHost.returnResult(change, login);
        Activity main = followWhenStarted(login);

        assertTrue(main instanceof Requests);
        State.User eve = Backend.state().user("eve.expired@acme.example");
        // The backend now stores the SHA-1 of the new password and the account is active again.
        assertEquals(sha1("Expired-pass2!"), eve.passwordHash);
        assertEquals("active", eve.status);
    }

    @Test
    public void aPasswordExpiredSinceTheLastLoginIsChangedAndTheLoginGoesOn() {
        AppHost.login("alice@acme.example", "Alice-pass1");
        // Expiring the account after a stored login models an expiry between two starts.
        Backend.state().user("alice@acme.example").status = "expired";
        // the next start finds the stored login, and the main screen's refresh the expiry
        MainActivity login = AppHost.launch(MainActivity.class);
        Requests requests = (Requests) AppHost.follow(login);
        // Window focus starts the main screen's refresh, which finds the expiry and finishes that
        // screen.
        requests.onWindowFocusChanged(true);
        AppHost.waitFor(requests::isFinishing);
        AppHost.returnResult(requests, login);
        // The change screen is recreated before the check, so the expired-password title has to
        // survive recreation.
        ChangePassword change = AppHost.recreate((ChangePassword) AppHost.follow(login));
        assertEquals(change.getString(R.string.ChangePasswordExpiredTitle), AppHost.text(change, R.id.welcomeChangePassword));

        ((EditText) change.findViewById(R.id.EditPassword)).setText("Alice-pass1");
        assertEquals("", newPassword(change, "Alice-pass2!"));
        AppHost.waitFor(change::isFinishing);
        AppHost.returnResult(change, login);
        assertTrue(followWhenStarted(login) instanceof Requests);
        assertEquals(sha1("Alice-pass2!"), Backend.state().user("alice@acme.example").passwordHash);
    }

    @Test
    public void aNewPasswordMustMeetThePolicyAndDifferFromTheExpiredOne() {
        MainActivity login = acceptedLogin("eve.expired@acme.example", "Expired-pass1");
        Activity change = AppHost.follow(login);

        // Seven characters are refused on the screen as too short.
        assertEquals(change.getString(R.string.NewPasswordTooShort), newPassword(change, "Ex-pas1"));
        // the screen knows only the length before login; the backend holds the rest of the policy
        assertEquals(change.getString(R.string.InvalidCredentials), newPassword(change, "expired-pass2!"));
        // Reusing the expired password is refused as the same password.
        assertEquals(change.getString(R.string.SamePasswordForbidden), newPassword(change, "Expired-pass1"));

        State.User eve = Backend.state().user("eve.expired@acme.example");
        // All three refusals leave the stored hash and the expired status untouched.
        assertEquals(sha1("Expired-pass1"), eve.passwordHash);
        assertEquals("expired", eve.status);
    }

    /** Types a new password, saves, and returns the message shown once the screen has its answer. */
    private static String newPassword(Activity change, String password) {
        ((EditText) change.findViewById(R.id.EditNewPassword)).setText(password);
        change.findViewById(R.id.saveButton).performClick();
        // Hiding the progress view marks the end of the request, whether it was accepted or
        // refused.
        AppHost.waitFor(() -> change.findViewById(R.id.animatedProgressChange).getVisibility() != View.VISIBLE);
        return message(change);
    }

    private static String title(Activity main) {
        // String.valueOf turns a null title into the text "null" instead of throwing.
        return String.valueOf(((Toolbar) main.findViewById(R.id.app_RequestsBar)).getTitle());
    }

    /** GET, or POST of a filled-in form, as the web engine would send it. */
    private static String fetch(URL url, String form) throws Exception {
        // The cast requires an https URL; for a POST, setDoOutput must come before
        // getOutputStream.
        HttpsURLConnection connection = (HttpsURLConnection) url.openConnection();
        if (form != null) {
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
            try (OutputStream out = connection.getOutputStream()) {
                out.write(form.getBytes(StandardCharsets.UTF_8));
            }
        }
        // getInputStream throws on an error status, which fails the test instead of returning an
        // error page.
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The page has loaded: the app's client is told, and its script gets the page's HTML. */
    private static void show(WebView webView, URL url, String html) {
        // The WebViewClient the app installed is told that the page has finished loading, as the
        // web engine would.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, url.toString());
        // What lies between the first <html> and the last </html> is wrapped in a head element,
        // and Gson turns it into the JSON string form that evaluateJavascript hands to its
        // callback.
        String inner = html.substring(html.indexOf("<html>") + "<html>".length(), html.lastIndexOf("</html>"));
        shadowOf(webView).getLastEvaluatedJavascriptCallback().onReceiveValue(new Gson().toJson("<head>" + inner + "</head>"));
        // Idle lets the app act on the page before the caller continues.
        AppHost.idle();
    }
}
