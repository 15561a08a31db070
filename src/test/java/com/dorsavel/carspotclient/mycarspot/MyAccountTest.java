/*
 * Drives the account screens end to end under Robolectric, from a real login through the main
 * menu. Each test clicks views, follows the activity each click starts with AppHost.follow, and
 * hands results back with AppHost.returnResult. It then checks both what the screens show and what
 * the stub backend's state and the stored preferences hold. Saves run asynchronously, so the tests
 * wait with AppHost.waitFor on a toast, a hidden progress view, a re-enabled button or a finishing
 * screen before asserting. The helpers at the end render list rows and backend plates in the same
 * "plate country description" form so the two can be compared as plain strings.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.logOut;
import static com.dorsavel.carspotclient.mycarspot.AppHost.sha1;
import static com.dorsavel.carspotclient.mycarspot.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.dorsavel.carspotclient.mycarspot.managers.CarPlateManager;
import com.dorsavel.carspotclient.mycarspot.managers.VehicleManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.stream.Collectors;

import stubs.Backend;
import stubs.State;

/**
 * My account, car plates and deleting the account (jobs 7, 22-26), from the main screen's menu,
 * against the replacement backend.
 */
@RunWith(AppTestRunner.class)
public class MyAccountTest {

    /**
     * Runs before every test so that names, switches, plates, passwords or deleted users saved by
     * one test are back to the seeded data for the next.
     */
    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @Test
    public void theNameSwitchesAndSpaceTypeAreSavedAndShownAtTheNextLogin() {
        // The cast holds only when the login succeeds, because a successful login lands on the
        // main requests screen.
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        MyAccount account = openMyAccount(requests);
        // Keeps the reference to the data loaded at opening; the later wait detects the reload by
        // this reference changing, which a successful save alone would not show.
        SharvyModel.ConsolidatedData loaded = account.serverData;
        EditText name = account.findViewById(R.id.EditFirstNameLastName);
        assertEquals("Alice Martin", name.getText().toString());

        // A blank name is refused on the screen
        name.setText("   ");
        // A name of spaces only is rejected before any request is sent, which is why the backend
        // name below is still the seeded one.
        account.findViewById(R.id.saveButton).performClick();
        assertEquals(account.getString(R.string.FirstNameLastNameTooShort), text(account, R.id.myTextViewResult));
        assertEquals("Alice Martin", Backend.state().user("alice@acme.example").name);

        // Alice's credits cover cars: the information shows for a standard space
        View info = account.findViewById(R.id.iconInfo);
        // For this user's standard space the credit information icon is shown; choosing another
        // space type later hides it.
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        Activity information = AppHost.follow(account);
        assertTrue(information instanceof Information);
        // Only the start of the message is compared, with the seeded credits giving 10 of 10 days.
        assertTrue(text(information, R.id.informationMessage).startsWith("10 of 10 days left"));

        name.setText("Alice Smith");
        // Each switch starts checked and one click turns it off, which the backend stores as the
        // matching no-email flag set to true.
        account.findViewById(R.id.switchWeeklyReminder).performClick();
        account.findViewById(R.id.switchConfirmationEmail).performClick();
        account.findViewById(R.id.switchReservationEmail).performClick();
        account.findViewById(R.id.textSpace).performClick();
        Activity select = AppHost.follow(account);
        assertTrue(select instanceof SelectSpaceTypeMyAccount);
        // The selection screen returns its choice as an activity result, so the account text only
        // changes after returnResult delivers it.
        AppHost.chooseSpaceType(select, R.string.spaceElectric);
        AppHost.returnResult(select, account);
        assertEquals(account.getString(R.string.spaceElectric), text(account, R.id.textSpace));
        // INVISIBLE rather than GONE: the icon is hidden for an electric space but keeps its place
        // in the layout.
        assertEquals(View.INVISIBLE, info.getVisibility());
        account.findViewById(R.id.saveButton).performClick();
        // The save is asynchronous; the "saved" toast marks that the backend answered.
        AppHost.waitFor(() -> account.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // The returned user is stored, then the data is reloaded
        AppHost.waitFor(() -> account.serverData != loaded);
        // A fresh SharvyModel reads what the save stored in the application's preferences, showing
        // the returned user was persisted and not just kept on screen.
        assertTrue(new SharvyModel().getConsolidatedDataInPreferences(account.getApplicationContext()).myUser.electricVehicle);

        State.User alice = Backend.state().user("alice@acme.example");
        // The backend stores the space type as the vehicle string "Electric".
        assertEquals("Electric", alice.vehicle);
        assertEquals("Alice Smith", alice.name);
        // The three email flags have the opposite sense of the switches: off on screen means true
        // here.
        assertTrue(alice.noConfirmationEmail);
        assertTrue(alice.noAllocationEmail);
        assertTrue(alice.noWeeklyReminderEmail);
        assertEquals("Alice Smith", new SharvyModel().getConsolidatedDataInPreferences(account.getApplicationContext()).myUser.name);

        // The next login shows what was saved
        account.finish();
        logOut(requests);
        MyAccount next = openMyAccount((Requests) AppHost.login("alice@acme.example", "Alice-pass1"));
        assertEquals("Alice Smith", ((EditText) next.findViewById(R.id.EditFirstNameLastName)).getText().toString());
        assertFalse(((CompoundButton) next.findViewById(R.id.switchConfirmationEmail)).isChecked());
        assertFalse(((CompoundButton) next.findViewById(R.id.switchReservationEmail)).isChecked());
        assertFalse(((CompoundButton) next.findViewById(R.id.switchWeeklyReminder)).isChecked());
        // The resource string is read from the old screen; both screens share the same resources.
        assertEquals(account.getString(R.string.spaceElectric), text(next, R.id.textSpace));
    }

    @Test
    public void anOwnerSeesHisSpotAndTheTermsOfUseLink() {
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        MyAccount account = openMyAccount(requests);
        // An owner's account shows the spot from the backend instead of a space type choice.
        assertEquals("A-01", text(account, R.id.EditMySpot));
        // GONE, not INVISIBLE: the space type row takes no room at all for an owner.
        assertEquals(View.GONE, account.findViewById(R.id.currentTypeOfSpace).getVisibility());

        // The terms of use open in the browser
        TextView terms = account.findViewById(R.id.viewTermsAndConditions);
        // The terms text is a Spanned holding exactly one URLSpan, the link checked below.
        URLSpan[] links = ((Spanned) terms.getText()).getSpans(0, terms.getText().length(), URLSpan.class);
        assertEquals(1, links.length);
        // Clicking the span starts an ACTION_VIEW intent, which Robolectric records instead of
        // opening a browser.
        links[0].onClick(terms);
        Intent browser = shadowOf(account).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://app.parkingservice.example/Acme/ParkingCgu", browser.getDataString());
    }

    @Test
    public void thePasswordChangedWhileLoggedInReplacesTheOldOne() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        // Both screens are turned: the account keeps its vehicles link, the password screen its policy
        MyAccount account = AppHost.recreate(openMyAccount(requests));
        assertEquals(View.VISIBLE, account.findViewById(R.id.manageMyVehicles).getVisibility());
        account.findViewById(R.id.changePassword).performClick();
        // The password screen is also rebuilt before typing, so its password policy must survive
        // recreation.
        Activity change = AppHost.recreate(AppHost.follow(account));
        assertTrue(change instanceof ChangePassword);
        ((EditText) change.findViewById(R.id.EditPassword)).setText("Alice-pass1");

        // The subscription asks for an upper case letter
        ((EditText) change.findViewById(R.id.EditNewPassword)).setText("newpass-12");
        change.findViewById(R.id.saveButton).performClick();
        // "newpass-12" has no upper case letter, so the policy check rejects it before anything is
        // sent.
        assertEquals(change.getString(R.string.passwordUpperError), text(change, R.id.myTextViewResult));

        ((EditText) change.findViewById(R.id.EditNewPassword)).setText("Newpass-12");
        change.findViewById(R.id.saveButton).performClick();
        AppHost.waitFor(() -> change.getString(R.string.saved).equals(ShadowToast.getTextOfLatestToast()));
        // The backend keeps the SHA-1 hash of the new password, not the password itself.
        assertEquals(sha1("Newpass-12"), Backend.state().user("alice@acme.example").passwordHash);
        // The stored user's hash is updated too, so the preferences match the backend after the
        // change.
        assertEquals(sha1("Newpass-12"), new SharvyModel().getConsolidatedDataInPreferences(change.getApplicationContext()).myUser.passwordHash);
        change.findViewById(R.id.app_ChangeBar).performClick();
        // Hands the password screen's result back to the account screen, as Android would on its
        // return.
        AppHost.returnResult(change, account);

        account.finish();
        logOut(requests);
        // After logging out, the old password is refused with the invalid credentials message.
        assertEquals(account.getString(R.string.InvalidCredentials), AppHost.refusedLogin("alice@acme.example", "Alice-pass1"));
        assertTrue(AppHost.login("alice@acme.example", "Newpass-12") instanceof Requests);
    }

    @Test
    public void carPlatesAreListedAddedAndDeleted() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        VehicleManager vehicles = openVehicles(openMyAccount(requests));
        // The seeded plate is row 0 of the list.
        assertEquals("AB-123-CD France Blue hatchback", row(vehicles, 0));
        assertEquals(View.VISIBLE, vehicles.findViewById(R.id.addButton).getVisibility());

        // A plate and a description with spaces, from another country
        vehicles.findViewById(R.id.addButton).performClick();
        CarPlateManager add = (CarPlateManager) AppHost.follow(vehicles);
        add.findViewById(R.id.countryTextView).performClick();
        Activity country = AppHost.follow(add);
        ((ListView) country.findViewById(R.id.countryListView)).performItemClick(null, 4, 4);
        AppHost.returnResult(country, add);
        assertEquals("Germany", text(add, R.id.countryTextView));
        ((EditText) add.findViewById(R.id.EditVehiclePlate)).setText("GH 456 JK");
        ((EditText) add.findViewById(R.id.EditVehicleDescription)).setText("My car");
        add.findViewById(R.id.savePlateButton).performClick();
        // A successful save finishes the add screen, so waiting for it to finish waits for the
        // backend's answer.
        AppHost.waitFor(add::isFinishing);
        // The backend keeps the plate as typed, spaces included, after the seeded one.
        assertEquals("AB-123-CD France Blue hatchback, GH 456 JK Germany My car", plates("alice@acme.example"));

        // Back on the list: two plates is the subscription's maximum
        vehicles.onWindowFocusChanged(true);
        AppHost.waitFor(() -> ((ListView) vehicles.findViewById(R.id.listOfVehicles)).getAdapter().getCount() == 2);
        assertEquals("GH 456 JK Germany My car", row(vehicles, 1));
        // At two plates, the subscription's maximum, the add button is removed and the limit
        // message shown instead.
        assertEquals(View.GONE, vehicles.findViewById(R.id.addButton).getVisibility());
        assertEquals(View.VISIBLE, vehicles.findViewById(R.id.maxPlatesReached).getVisibility());

        // Deleting asks first
        ListView list = vehicles.findViewById(R.id.listOfVehicles);
        // getView builds a fresh row for position 1, the added plate, whose delete button is then
        // clicked.
        View delete = list.getAdapter().getView(1, null, list).findViewById(R.id.deletePlate);
        delete.performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Nothing is deleted until the confirmation dialog's positive button is pressed.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppHost.waitFor(() -> ((ListView) vehicles.findViewById(R.id.listOfVehicles)).getAdapter().getCount() == 1);
        assertEquals("AB-123-CD France Blue hatchback", plates("alice@acme.example"));
        // Back below the maximum, the add button reappears.
        assertEquals(View.VISIBLE, vehicles.findViewById(R.id.addButton).getVisibility());
    }

    @Test
    public void aPlateNeedsANumberAndADescriptionAndMustBeNew() {
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        VehicleManager vehicles = openVehicles(openMyAccount(requests));
        // The owner has no plate yet, so the empty-list view shows.
        assertEquals(View.VISIBLE, vehicles.findViewById(R.id.noVehicle).getVisibility());
        vehicles.findViewById(R.id.addButton).performClick();
        CarPlateManager add = (CarPlateManager) AppHost.follow(vehicles);
        EditText plate = add.findViewById(R.id.EditVehiclePlate);
        EditText description = add.findViewById(R.id.EditVehicleDescription);
        View save = add.findViewById(R.id.savePlateButton);

        description.setText("Grey van");
        save.performClick();
        // The plate is checked first: with no plate typed, its error shows even though the
        // description is filled.
        assertEquals(add.getString(R.string.CarPlateTooShort), text(add, R.id.myTextViewResult));
        plate.setText("QR-555-ST");
        description.setText(" ");
        save.performClick();
        // A description of one space is refused as too short.
        assertEquals(add.getString(R.string.CarPlateDescriptionTooShort), text(add, R.id.myTextViewResult));

        // Alice's plate is taken within the customer
        plate.setText("ab-123-cd");
        description.setText("Grey van");
        save.performClick();
        // The save button is disabled during the request and enabled again on the answer, so this
        // waits for the duplicate reply.
        AppHost.waitFor(save::isEnabled);
        assertEquals(add.getString(R.string.CarPlateDuplicate), text(add, R.id.myTextViewResult));
        assertFalse(add.isFinishing());
        // The plate was not added: the joined list of this user's plates is empty.
        assertEquals("", plates("oscar@acme.example"));

        // A save the backend never gets can be tried again
        plate.setText("QR-555-ST");
        // With the backend stopped the request fails; finally restarts it even if the wait times
        // out, so the retry below and later tests have a backend.
        Backend.stop();
        try {
            save.performClick();
            // The progress view is hidden once the failure is handled.
            AppHost.waitFor(() -> add.findViewById(R.id.animatedProgressCarPlate).getVisibility() == View.GONE);
        } finally {
            Backend.start();
        }
        // After the failed save, the button is enabled again so the user can retry.
        assertTrue(save.isEnabled());
        save.performClick();
        AppHost.waitFor(add::isFinishing);
        // The country was not chosen, so the screen's default country is what the backend stores.
        assertEquals("QR-555-ST " + text(add, R.id.countryTextView) + " Grey van", plates("oscar@acme.example"));
    }

    @Test
    public void aFullPlateListStaysFullWhenTheScreenTurns() {
        // A second plate is added to the backend before login, so the list opens already at the
        // two-plate maximum.
        State.Plate second = new State.Plate();
        second.id = "plate-2";
        second.carPlate = "EF-789-GH";
        second.carPlateCountry = "France";
        second.carPlateDescription = "Van";
        Backend.state().user("alice@acme.example").plates.add(second);
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        VehicleManager vehicles = openVehicles(openMyAccount(requests));
        assertEquals(View.GONE, vehicles.findViewById(R.id.addButton).getVisibility());

        // After the rotation the list loads again, so the check waits for its progress view to go
        // before reading the buttons.
        Activity turned = AppHost.recreate(vehicles);
        AppHost.waitFor(() -> turned.findViewById(R.id.animatedProgressManageVehicle).getVisibility() == View.GONE);
        assertEquals(View.GONE, turned.findViewById(R.id.addButton).getVisibility());
        assertEquals(View.VISIBLE, turned.findViewById(R.id.maxPlatesReached).getVisibility());
    }

    @Test
    public void deletingMyAccountNeedsMyEmailAndEndsMyLogin() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        MyAccount account = openMyAccount(requests);
        account.findViewById(R.id.deleteAccount).performClick();
        Activity delete = AppHost.follow(account);
        assertTrue(delete instanceof DeleteAccount);
        EditText email = delete.findViewById(R.id.emailToDelete);
        // The delete button is found as the view right after the email field in the same parent.
        View button = ((ViewGroup) email.getParent()).getChildAt(((ViewGroup) email.getParent()).indexOfChild(email) + 1);

        email.setText("oscar@acme.example");
        button.performClick();
        // Another user's email is refused with an error, and the account is not deleted.
        assertEquals(delete.getString(R.string.DeleteAccountError), text(delete, R.id.myTextViewResult));
        assertNotNull(Backend.state().user("alice@acme.example"));

        email.setText("alice@acme.example");
        button.performClick();
        // The matching email deletes the account and closes the screen.
        AppHost.waitFor(delete::isFinishing);
        Intent next = shadowOf(delete).getNextStartedActivity();
        // After deletion the app goes to the onboarding screen.
        assertEquals(Presentation.class.getName(), next.getComponent().getClassName());
        // The stored data is removed, so reading the preferences gives null.
        assertNull(new SharvyModel().getConsolidatedDataInPreferences(delete.getApplicationContext()));
        assertTrue(Backend.state().users.stream().noneMatch(u -> u.email.equals("alice@acme.example")));
        // With nothing stored, the onboarding stays on screen
        Activity presentation = AppHost.open(next);
        // With no stored user, opening the onboarding starts no further screen.
        assertNull(shadowOf(presentation).getNextStartedActivity());

        // The deleted user can no longer log in.
        assertEquals(delete.getString(R.string.InvalidCredentials), AppHost.refusedLogin("alice@acme.example", "Alice-pass1"));
    }

    // ---- helpers ----

    private static MyAccount openMyAccount(Requests requests) {
        // The cast holds because this menu entry opens the account screen.
        return (MyAccount) AppHost.openFromMenu(requests, R.id.menuMyAccount);
    }

    private static VehicleManager openVehicles(MyAccount account) {
        account.findViewById(R.id.manageMyVehicles).performClick();
        VehicleManager vehicles = (VehicleManager) AppHost.follow(account);
        // The plate list loads asynchronously; callers get the screen only after its progress view
        // is gone.
        AppHost.waitFor(() -> vehicles.findViewById(R.id.animatedProgressManageVehicle).getVisibility() == View.GONE);
        return vehicles;
    }

    /** A row of the plate list as it shows: plate, country, description. */
    private static String row(VehicleManager vehicles, int position) {
        ListView list = vehicles.findViewById(R.id.listOfVehicles);
        View row = list.getAdapter().getView(position, null, list);
        // Joins plate, country and description with single spaces, the same form the plates helper
        // builds from the backend.
        return text(row, R.id.carPlate) + " " + text(row, R.id.carPlateCountry) + " " + text(row, R.id.carPlateDescription);
    }

    /** The plates the backend holds for a user, in the same form. */
    private static String plates(String email) {
        // Plates keep the backend list's order and are joined with ", "; a user with no plate
        // gives an empty string.
        return Backend.state().user(email).plates.stream().map(p -> p.carPlate + " " + p.carPlateCountry + " " + p.carPlateDescription).collect(Collectors.joining(", "));
    }
}
