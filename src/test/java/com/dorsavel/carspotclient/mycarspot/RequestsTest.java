package com.dorsavel.carspotclient.mycarspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.common.hash.Hashing;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;
import java.util.List;

import stubs.Backend;
import stubs.State;

/**
 * The main screen's jobs (issue 4) through the app from login, against the replacement backend.
 */
@RunWith(AppTestRunner.class)
public class RequestsTest {

    private static final String PASSWORD = "Tests-2026!";

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @Test
    public void planningShowsTheWorkingDaysOfTheWeeksAndRefreshesByPull() {
        Requests requests = logIn("alice@acme.example");
        // Acme: five working days, one additional week
        RecyclerView carousel = requests.findViewById(R.id.carousel);
        assertEquals(15, carousel.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, requests.findViewById(R.id.thirdWeekEmpty).getVisibility());
        assertEquals(View.GONE, requests.findViewById(R.id.fourthWeekEmpty).getVisibility());
        assertEquals(View.GONE, requests.findViewById(R.id.firstWeekEmpty).findViewById(R.id.Saturday).getVisibility());

        // A request made elsewhere shows after a pull
        int position = nextWorkingDay(requests);
        State.ParkingRequest request = new State.ParkingRequest();
        request.id = "test-request";
        request.customer = "Acme";
        request.email = "alice@acme.example";
        request.day = localDate(requests, position);
        request.morning = true;
        request.createdAt = Backend.clock.instant();
        Backend.state().parkingRequests.add(request);
        pull(requests);
        assertEquals(request.spotId != null ? spotName(request.spotId) : requests.getString(R.string.pending), parkingText(requests, position, true));
    }

    @Test
    public void aRequesterAsksForAMorningThenCancelsIt() {
        Requests requests = logIn("alice@acme.example");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);

        parkingButton(requests, position, true).performClick();
        View submit = requests.findViewById(R.id.requestsSubmitButton);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        waitForSubmit(requests);

        State.ParkingRequest held = request("alice@acme.example", day, true);
        assertNotNull(held);
        assertEquals(held.spotId != null ? spotName(held.spotId) : requests.getString(R.string.pending), parkingText(requests, position, true));
        assertEquals(View.GONE, submit.getVisibility());

        // Cancelling asks for a confirmation first
        parkingButton(requests, position, true).performClick();
        submit.performClick();
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(request("alice@acme.example", day, true));
        assertEquals(requests.getString(R.string.NoRequest), parkingText(requests, position, true));
    }

    @Test
    public void anOwnerReleasesHisSpotAndARequesterGetsIt() {
        Requests owner = logIn("oscar@acme.example");
        int position = nextWorkingDay(owner);
        LocalDate day = localDate(owner, position);
        assertEquals("A-01", parkingText(owner, position, true));

        parkingButton(owner, position, true).performClick();
        owner.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(owner);
        waitForSubmit(owner);
        assertTrue(Backend.state().releases.stream().anyMatch(r -> r.id.equals("spot-a01") && r.day.equals(day) && r.morning));
        assertEquals(owner.getString(R.string.freeParkingPlace), parkingText(owner, position, true));
        logOut(owner);

        // Released spots are given first
        Requests requester = logIn("alice@acme.example");
        parkingButton(requester, position, true).performClick();
        requester.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requester);
        assertEquals("spot-a01", request("alice@acme.example", day, true).spotId);
        assertEquals("A-01", parkingText(requester, position, true));

        // The details name the owner
        card(requester, position).findViewById(R.id.infoAM).performClick();
        Intent details = shadowOf(requester).getNextStartedActivity();
        assertEquals(ReservationDetails.class.getName(), details.getComponent().getClassName());
        assertTrue(details.getStringArrayListExtra("informationMessages").stream().anyMatch(m -> m.contains("Oscar Owner")));
        AppHost.open(details);
    }

    @Test
    public void theSpaceTypeChosenGoesWithTheRequest() {
        Requests requests = logIn("alice@acme.example");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);

        card(requests, position).findViewById(R.id.typeOfPlaceAM).performClick();
        Activity select = AppHost.follow(requests);
        assertTrue(select instanceof SelectSpaceTypeRequests);
        LinearLayout cars = select.findViewById(R.id.carsListview);
        for (int i = 0; i < cars.getChildCount(); i++) {
            TextView label = cars.getChildAt(i).findViewById(R.id.textSpace);
            if (label.getText().toString().startsWith(select.getString(R.string.spaceElectric))) cars.getChildAt(i).performClick();
        }
        returnResult(select, requests);

        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        State.ParkingRequest held = request("alice@acme.example", day, true);
        assertEquals(State.TYPES.indexOf("Electric"), held.type);
        assertEquals("spot-e01", held.spotId);
    }

    @Test
    public void termsOfUseMustBeAcceptedFirst() {
        Requests requests = logIn("victor@acme.example");
        Activity terms = AppHost.follow(requests);
        assertTrue(terms instanceof TermsOfUse);
        terms.findViewById(R.id.acceptButton).performClick();
        AppHost.waitFor(terms::isFinishing);
        returnResult(terms, requests);
        AppHost.waitFor(() -> requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);

        assertNotNull(user("victor@acme.example").termsAcceptedAt);
        assertFalse(requests.isFinishing());
        assertNull(shadowOf(requests).getNextStartedActivity());
    }

    @Test
    public void anExpiredSubscriptionShowsTheNoticeAndLeaves() {
        Backend.state().customers.stream().filter(c -> c.name.equals("Acme")).forEach(c -> c.contractDaysLeft = -1);
        Requests requests = logIn("alice@acme.example");
        Activity expiration = AppHost.follow(requests);
        assertTrue(expiration instanceof Expiration);
        assertEquals(requests.getString(R.string.requestsContractExpiredTitle), ((TextView) expiration.findViewById(R.id.expirationTitle)).getText().toString());
        expiration.finish();
        returnResult(expiration, requests);
        assertTrue(requests.isFinishing());
    }

    @Test
    public void aDelegateBooksForTheColleagueHeChose() {
        Requests requests = logIn("dana@acme.example");
        assertTrue(menuItemVisible(requests, R.id.menuDelegation));
        shadowOf(requests).clickMenuItem(R.id.menuDelegation);
        Activity select = AppHost.follow(requests);
        assertEquals(Arrays.asList("Dana Delegate", "Oscar Owner", "Alice Martin"), select.getIntent().getStringArrayListExtra("delegations_array"));
        ListView list = select.findViewById(R.id.delegationListView);
        list.performItemClick(null, 2, 2);
        returnResult(select, requests);
        AppHost.waitFor(() -> "Alice Martin".contentEquals(((Toolbar) requests.findViewById(R.id.app_RequestsBar)).getTitle()));

        int position = nextWorkingDay(requests);
        parkingButton(requests, position, false).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        assertNotNull(request("alice@acme.example", localDate(requests, position), false));
        assertNull(request("dana@acme.example", localDate(requests, position), false));
    }

    @Test
    public void changingParkingGoesBackToTheParkingChoice() {
        MainActivity main = AppHost.launch(MainActivity.class);
        Activity choice = AppHost.follow(submitLogin(main, "max@acme.example"));
        ((ListView) choice.findViewById(R.id.parkingListView)).performItemClick(null, 0, 0);
        AppHost.waitFor(choice::isFinishing);
        returnResult(choice, main);
        Requests requests = (Requests) AppHost.follow(main);

        assertTrue(menuItemVisible(requests, R.id.menuChangeParking));
        shadowOf(requests).clickMenuItem(R.id.menuChangeParking);
        assertTrue(requests.isFinishing());
        returnResult(requests, main);
        Activity again = AppHost.follow(main);
        assertTrue(again instanceof SelectParkingRequests);
        assertEquals(Arrays.asList("Acme", "Globex"), again.getIntent().getStringArrayListExtra("parking_array"));
    }

    @Test
    public void loggingOutClearsTheStoredDataAndGoesBackToTheLogin() {
        Requests requests = logIn("alice@acme.example");
        logOut(requests);
        assertTrue(requests.isFinishing());
        assertNull(new SharvyModel().getConsolidatedDataInPreferences(requests.getApplicationContext()));
    }

    @Test
    public void theMenuOpensTheOtherScreensWithTheirExtras() {
        Requests requests = logIn("alice@acme.example");

        shadowOf(requests).clickMenuItem(R.id.menuAvailabilities);
        assertTrue(AppHost.follow(requests) instanceof Availabilities);

        shadowOf(requests).clickMenuItem(R.id.menuMyAccount);
        Activity account = AppHost.follow(requests);
        assertTrue(account instanceof MyAccount);
        assertTrue(account.getIntent().getBooleanExtra("AllowCarPlates", false));
        assertEquals(2, account.getIntent().getIntExtra("MaxCarPlates", 0));
        assertEquals(1, account.getIntent().getIntExtra("passwordDigits", 0));

        shadowOf(requests).clickMenuItem(R.id.menuIncidentReport);
        assertTrue(AppHost.follow(requests) instanceof IncidentReport);

        assertTrue(menuItemVisible(requests, R.id.menuGates));
        shadowOf(requests).clickMenuItem(R.id.menuGates);
        assertTrue(AppHost.follow(requests) instanceof GateManagement);
    }

    @Test
    public void aLockedAccountIsSentBackToTheLoginWithItsMessage() {
        MainActivity main = AppHost.launch(MainActivity.class);
        Requests requests = (Requests) AppHost.follow(submitLogin(main, "alice@acme.example"));
        user("alice@acme.example").status = "locked";
        pull(requests);
        assertTrue(requests.isFinishing());
        returnResult(requests, main);
        assertEquals(main.getString(R.string.AccountLocked), ((TextView) main.findViewById(R.id.myTextViewResult)).getText().toString());
    }

    // ---- helpers ----

    /** Gives the seed user (on every customer) a known password, then logs in on the login screen. */
    private static Requests logIn(String email) {
        givePassword(email);
        return (Requests) AppHost.login(email, PASSWORD);
    }

    private static void givePassword(String email) {
        String hash = Hashing.sha1().hashString(PASSWORD, StandardCharsets.UTF_8).toString();
        Backend.state().users.stream().filter(u -> u.email.equalsIgnoreCase(email)).forEach(u -> u.passwordHash = hash);
    }

    /** The same login on a login screen the test keeps, which returns it once the next screen is started. */
    private static Activity submitLogin(MainActivity main, String email) {
        givePassword(email);
        ((EditText) main.findViewById(R.id.EditEmail)).setText(email);
        main.findViewById(R.id.EmailButton).performClick();
        AppHost.waitFor(() -> main.findViewById(R.id.LoginButton).getVisibility() == View.VISIBLE);
        ((EditText) main.findViewById(R.id.EditPassword)).setText(PASSWORD);
        main.findViewById(R.id.LoginButton).performClick();
        AppHost.waitFor(() -> shadowOf(main).peekNextStartedActivity() != null);
        return main;
    }

    private static void confirmDeletion(Requests requests) {
        Activity confirm = AppHost.follow(requests);
        assertTrue(confirm instanceof ConfirmReservationDeletion);
        confirm.findViewById(R.id.deleteReservationsButtonDelete).performClick();
        returnResult(confirm, requests);
    }

    private static void logOut(Requests requests) {
        shadowOf(requests).clickMenuItem(R.id.menuLogout);
        AppHost.idle();
    }

    private static void returnResult(Activity child, Activity parent) {
        shadowOf(parent).receiveResult(child.getIntent(), shadowOf(child).getResultCode(), shadowOf(child).getResultIntent());
        AppHost.idle();
    }

    private static void pull(Requests requests) {
        SwipeRefreshLayout swipe = requests.findViewById(R.id.srl1Requests);
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        AppHost.waitFor(() -> requests.isFinishing() || requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);
    }

    private static void waitForSubmit(Requests requests) {
        AppHost.waitFor(() -> requests.pendingSubmitCalls == 0 && requests.pendingEmailCalls <= 0
                && requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);
    }

    /** The first card after today whose morning can still be booked. */
    private static int nextWorkingDay(Requests requests) {
        List<DateTime> days = requests.modelRequestsRecyclerView.dateList;
        DateTime now = new DateTime(requests.serverData.customerDateTime, DateTimeZone.forID(requests.serverData.mySubscription.timeZoneNameOlson));
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).toLocalDate().isAfter(now.toLocalDate()) && requests.parkingManager.isParkingButtonEnabled(days.get(i), true)) {
                return i;
            }
        }
        throw new AssertionError("no bookable day");
    }

    private static LocalDate localDate(Requests requests, int position) {
        return LocalDate.parse(requests.modelRequestsRecyclerView.dateList.get(position).toString().substring(0, 10));
    }

    private static View card(Requests requests, int position) {
        RecyclerView carousel = requests.findViewById(R.id.carousel);
        carousel.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        carousel.measure(View.MeasureSpec.makeMeasureSpec(carousel.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(carousel.getHeight(), View.MeasureSpec.EXACTLY));
        carousel.layout(carousel.getLeft(), carousel.getTop(), carousel.getRight(), carousel.getBottom());
        return carousel.findViewHolderForAdapterPosition(position).itemView;
    }

    /** The AM or PM button of the parking block the card shows (all-day or half-day). */
    private static View parkingButton(Requests requests, int position, boolean morning) {
        View card = card(requests, position);
        View block = card.findViewById(R.id.parkingButtonAllDay);
        if (block.getVisibility() != View.VISIBLE) block = card.findViewById(R.id.parkingButtonHalfDay);
        return block.findViewById(morning ? R.id.buttonAM : R.id.buttonPM);
    }

    private static String parkingText(Requests requests, int position, boolean morning) {
        return ((TextView) card(requests, position).findViewById(morning ? R.id.textParkingAM : R.id.textParkingPM)).getText().toString();
    }

    private static boolean menuItemVisible(Requests requests, int id) {
        requests.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) requests.findViewById(R.id.app_RequestsBar)).getMenu().findItem(id).isVisible();
    }

    private static State.ParkingRequest request(String email, LocalDate day, boolean morning) {
        return Backend.state().parkingRequests.stream().filter(r -> r.email.equals(email) && r.day.equals(day) && r.morning == morning).findFirst().orElse(null);
    }

    private static State.User user(String email) {
        return Backend.state().users.stream().filter(u -> u.email.equals(email)).findFirst().get();
    }

    private static String spotName(String id) {
        return Backend.state().spots.stream().filter(s -> s.id.equals(id)).findFirst().get().name;
    }
}
