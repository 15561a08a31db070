/*
 * Tests of the main planning screen run against the replacement backend, each starting from its
 * seed data. Each test signs a seeded user in through AppHost, drives the screen with clicks,
 * pulls and menu items, and checks both the views and Backend.state(). The checks therefore cover
 * both sides: what the screen shows and what the backend recorded. Some tests change the backend
 * state first, such as an expired contract or a locked account, and then check how the screen
 * reacts.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.addParkingRequest;
import static com.dorsavel.carspotclient.mycarspot.AppHost.card;
import static com.dorsavel.carspotclient.mycarspot.AppHost.confirmDeletion;
import static com.dorsavel.carspotclient.mycarspot.AppHost.localDate;
import static com.dorsavel.carspotclient.mycarspot.AppHost.logOut;
import static com.dorsavel.carspotclient.mycarspot.AppHost.nextWorkingDay;
import static com.dorsavel.carspotclient.mycarspot.AppHost.parkingButton;
import static com.dorsavel.carspotclient.mycarspot.AppHost.parkingRequest;
import static com.dorsavel.carspotclient.mycarspot.AppHost.returnResult;
import static com.dorsavel.carspotclient.mycarspot.AppHost.waitForSubmit;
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
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.time.LocalDate;
import java.util.Arrays;

import stubs.Backend;
import stubs.State;

/**
 * The main screen's jobs through the app from login, against the replacement backend.
 */
@RunWith(AppTestRunner.class)
public class RequestsTest {

    @Before
    public void resetBackend() {
        // Reloads seed.json into a new State under the backend lock. Requests, releases and
        // account changes from one test therefore do not carry into the next, and tests below that
        // edit Backend.state() directly rely on this.
        Backend.reset();
    }

    @Test
    public void planningShowsTheWorkingDaysOfTheWeeksAndRefreshesByPull() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        // Acme: five working days, one additional week
        RecyclerView carousel = requests.findViewById(R.id.carousel);
        // 15 cards fit five working days over three weeks, one more week than the existing comment
        // names. The third week's empty placeholder is therefore shown and the fourth's is not.
        assertEquals(15, carousel.getAdapter().getItemCount());
        assertEquals(View.VISIBLE, requests.findViewById(R.id.thirdWeekEmpty).getVisibility());
        assertEquals(View.GONE, requests.findViewById(R.id.fourthWeekEmpty).getVisibility());
        // Saturday is not among Acme's five working days, so its slot stays hidden.
        assertEquals(View.GONE, requests.findViewById(R.id.firstWeekEmpty).findViewById(R.id.Saturday).getVisibility());

        // A request made elsewhere shows after a pull
        int position = nextWorkingDay(requests);
        // The request is written straight into the backend state, so the screen only sees it after
        // a refresh.
        State.ParkingRequest request = addParkingRequest("alice@acme.example", localDate(requests, position));
        pull(requests);
        // The expected text depends on whether the backend allocated a spot at once: the spot's
        // name when spotId is set, otherwise the pending string.
        assertEquals(request.spotId != null ? spotName(request.spotId) : requests.getString(R.string.pending), parkingText(requests, position, true));
    }

    @Test
    public void aRequesterAsksForAMorningThenCancelsIt() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);

        // Pressing the morning button selects a change, which shows the submit button until the
        // change is sent.
        parkingButton(requests, position, true).performClick();
        View submit = requests.findViewById(R.id.requestsSubmitButton);
        assertEquals(View.VISIBLE, submit.getVisibility());
        submit.performClick();
        waitForSubmit(requests);

        State.ParkingRequest held = parkingRequest("alice@acme.example", day, true);
        assertNotNull(held);
        assertEquals(held.spotId != null ? spotName(held.spotId) : requests.getString(R.string.pending), parkingText(requests, position, true));
        // After a successful submit there is nothing left to send, so the submit button hides
        // again.
        assertEquals(View.GONE, submit.getVisibility());

        // Cancelling asks for a confirmation first
        parkingButton(requests, position, true).performClick();
        // Pressing the same button on a held request and submitting means a cancellation, which
        // passes through the confirmation dialog before anything reaches the backend.
        submit.performClick();
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(parkingRequest("alice@acme.example", day, true));
        assertEquals(requests.getString(R.string.NoRequest), parkingText(requests, position, true));
    }

    @Test
    public void anOwnerReleasesHisSpotAndARequesterGetsIt() {
        Requests owner = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        int position = nextWorkingDay(owner);
        LocalDate day = localDate(owner, position);
        // Oscar owns spot A-01 in the seed, so his morning shows the spot's name without any
        // request.
        assertEquals("A-01", parkingText(owner, position, true));

        parkingButton(owner, position, true).performClick();
        owner.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(owner);
        waitForSubmit(owner);
        // The owner's cancellation is recorded as a release of spot-a01 for that day and for the
        // morning only.
        assertTrue(Backend.state().releases.stream().anyMatch(r -> r.id.equals("spot-a01") && r.day.equals(day) && r.morning));
        assertEquals(owner.getString(R.string.freeParkingPlace), parkingText(owner, position, true));
        logOut(owner);

        // Released spots are given first
        Requests requester = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        parkingButton(requester, position, true).performClick();
        requester.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requester);
        // Alice's request for the same day and half-day is given the spot Oscar released, not
        // another free one.
        assertEquals("spot-a01", parkingRequest("alice@acme.example", day, true).spotId);
        assertEquals("A-01", parkingText(requester, position, true));

        // The details name the owner
        card(requester, position).findViewById(R.id.infoAM).performClick();
        Intent details = shadowOf(requester).getNextStartedActivity();
        assertEquals(ReservationDetails.class.getName(), details.getComponent().getClassName());
        // The details screen receives its lines as a string list extra, and one of them must carry
        // the owner's name.
        assertTrue(details.getStringArrayListExtra("informationMessages").stream().anyMatch(m -> m.contains("Oscar Owner")));
        AppHost.open(details);
    }

    @Test
    public void theMapButtonsOfAHeldSpaceAndDeskOpenTheirMapPages() throws Exception {
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        View card = card(requests, nextWorkingDay(requests));

        // The parking buttons sit inside an inflated ViewStub, so they are looked up under the
        // inflated view rather than directly on the card.
        card.findViewById(R.id.parkingButtonsViewStubInflated).findViewById(R.id.mapButtonLayout).performClick();
        Intent browser = shadowOf(requests).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // This URL is served by the replacement backend itself. Its path starts with "/map/" once
        // lowercased, so Backend.serve answers it with the map page.
        assertEquals("https://app.parkingservice.example/Map/acme-parking-map", browser.getDataString());
        assertTrue(page(browser).contains("Acme parking map"));

        // The same card's office button opens the desk map the same way, as a second ACTION_VIEW
        // intent.
        card.findViewById(R.id.officeButton).performClick();
        browser = shadowOf(requests).getNextStartedActivity();
        assertEquals("https://app.parkingservice.example/Map/acme-office-map", browser.getDataString());
        assertTrue(page(browser).contains("Acme office map"));
    }

    @Test
    public void theSpaceTypeChosenGoesWithTheRequest() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);

        card(requests, position).findViewById(R.id.typeOfPlaceAM).performClick();
        Activity select = AppHost.follow(requests);
        assertTrue(select instanceof SelectSpaceTypeRequests);
        // Electric is chosen by its string resource, and the result is handed back to Requests as
        // the selection screen's result.
        AppHost.chooseSpaceType(select, R.string.spaceElectric);
        returnResult(select, requests);

        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        State.ParkingRequest held = parkingRequest("alice@acme.example", day, true);
        // The request stores the type as its index in State.TYPES. The seed's electric spot
        // spot-e01 is then the one allocated.
        assertEquals(State.TYPES.indexOf("Electric"), held.type);
        assertEquals("spot-e01", held.spotId);
    }

    @Test
    public void termsOfUseMustBeAcceptedFirst() {
        // Victor is the seeded user who has not accepted the terms yet, so the terms screen comes
        // before the planning.
        Requests requests = (Requests) AppHost.login("victor@acme.example", "Victor-pass1");
        Activity terms = AppHost.follow(requests);
        assertTrue(terms instanceof TermsOfUse);
        terms.findViewById(R.id.acceptButton).performClick();
        // Accepting is only complete once the terms screen finishes itself; its result is then
        // delivered to Requests.
        AppHost.waitFor(terms::isFinishing);
        returnResult(terms, requests);
        AppHost.waitFor(() -> requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);

        // The acceptance reaches the backend's terms route, which stamps termsAcceptedAt with the
        // backend clock.
        assertNotNull(Backend.state().user("victor@acme.example").termsAcceptedAt);
        assertFalse(requests.isFinishing());
        // After acceptance the planning stays open and no further screen is started.
        assertNull(shadowOf(requests).getNextStartedActivity());
    }

    @Test
    public void anExpiredSubscriptionShowsTheNoticeAndLeaves() {
        // The contract is shortened before signing in, so the data loaded at login already carries
        // the expired contract.
        Backend.state().customers.stream().filter(c -> c.name.equals("Acme")).forEach(c -> c.contractDaysLeft = -1);
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Activity expiration = AppHost.follow(requests);
        assertTrue(expiration instanceof Expiration);
        assertEquals(requests.getString(R.string.requestsContractExpiredTitle), AppHost.text(expiration, R.id.expirationTitle));
        expiration.finish();
        returnResult(expiration, requests);
        // Closing the expiration notice also closes the planning screen.
        assertTrue(requests.isFinishing());
    }

    @Test
    public void aDelegateBooksForTheColleagueHeChose() {
        Requests requests = (Requests) AppHost.login("dana@acme.example", "Dana-pass1");
        assertTrue(menuItemVisible(requests, R.id.menuDelegation));
        Activity select = AppHost.openFromMenu(requests, R.id.menuDelegation);
        // Dana may act for Oscar and Alice. Her own name comes first, and position 2 in the list
        // is Alice Martin.
        assertEquals(Arrays.asList("Dana Delegate", "Oscar Owner", "Alice Martin"), select.getIntent().getStringArrayListExtra("delegations_array"));
        ListView list = select.findViewById(R.id.delegationListView);
        list.performItemClick(null, 2, 2);
        returnResult(select, requests);
        // The toolbar title switching to the chosen colleague marks that the delegation is in
        // effect.
        AppHost.waitFor(() -> "Alice Martin".contentEquals(((Toolbar) requests.findViewById(R.id.app_RequestsBar)).getTitle()));

        int position = nextWorkingDay(requests);
        parkingButton(requests, position, false).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        // The backend can act for another user only through the onbehalfof header, checked against
        // the caller's delegations. The afternoon request is therefore stored under Alice and not
        // under Dana.
        assertNotNull(parkingRequest("alice@acme.example", localDate(requests, position), false));
        assertNull(parkingRequest("dana@acme.example", localDate(requests, position), false));
    }

    @Test
    public void changingParkingGoesBackToTheParkingChoice() {
        // Max belongs to more than one customer, so the login is followed by a parking choice
        // instead of the planning.
        MainActivity main = AppHost.acceptedLogin("max@acme.example", "Max-pass1");
        Activity choice = AppHost.follow(main);
        ((ListView) choice.findViewById(R.id.parkingListView)).performItemClick(null, 0, 0);
        AppHost.waitFor(choice::isFinishing);
        returnResult(choice, main);
        Requests requests = (Requests) AppHost.follow(main);

        assertTrue(menuItemVisible(requests, R.id.menuChangeParking));
        // The menu item finishes Requests. Its result makes MainActivity show the parking choice
        // again with both of Max's customers.
        shadowOf(requests).clickMenuItem(R.id.menuChangeParking);
        assertTrue(requests.isFinishing());
        returnResult(requests, main);
        Activity again = AppHost.follow(main);
        assertTrue(again instanceof SelectParkingRequests);
        assertEquals(Arrays.asList("Acme", "Globex"), again.getIntent().getStringArrayListExtra("parking_array"));
    }

    @Test
    public void loggingOutClearsTheStoredDataAndGoesBackToTheLogin() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        logOut(requests);
        assertTrue(requests.isFinishing());
        // After logging out, no consolidated data is left in the preferences for the next start to
        // reuse.
        assertNull(new SharvyModel().getConsolidatedDataInPreferences(requests.getApplicationContext()));
    }

    @Test
    public void theMenuOpensTheOtherScreensWithTheirExtras() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");

        assertTrue(AppHost.openFromMenu(requests, R.id.menuAvailabilities) instanceof Availabilities);

        Activity account = AppHost.openFromMenu(requests, R.id.menuMyAccount);
        assertTrue(account instanceof MyAccount);
        // The account screen's extras carry the customer's plate settings from the seed: plates
        // allowed, two at most.
        assertTrue(account.getIntent().getBooleanExtra("AllowCarPlates", false));
        assertEquals(2, account.getIntent().getIntExtra("MaxCarPlates", 0));
        assertEquals(1, account.getIntent().getIntExtra("passwordDigits", 0));

        assertTrue(AppHost.openFromMenu(requests, R.id.menuIncidentReport) instanceof IncidentReport);

        // The gates item is only checked once the menu has been rebuilt, because its visibility
        // depends on the loaded data.
        assertTrue(menuItemVisible(requests, R.id.menuGates));
        assertTrue(AppHost.openFromMenu(requests, R.id.menuGates) instanceof GateManagement);
    }

    @Test
    public void aLockedAccountIsSentBackToTheLoginWithItsMessage() {
        MainActivity main = AppHost.acceptedLogin("alice@acme.example", "Alice-pass1");
        Requests requests = (Requests) AppHost.follow(main);
        // Changing the status directly in the backend state takes effect at the next call.
        // Backend.Call.auth answers 403 for a locked account.
        Backend.state().user("alice@acme.example").status = "locked";
        pull(requests);
        assertTrue(requests.isFinishing());
        returnResult(requests, main);
        // The refused refresh finishes the planning, and its result brings MainActivity back with
        // the locked-account message.
        assertEquals(main.getString(R.string.AccountLocked), AppHost.text(main, R.id.myTextViewResult));
    }

    // ---- helpers ----

    private static void pull(Requests requests) {
        AppHost.pull(requests.findViewById(R.id.srl1Requests));
        // The wait also ends when the activity finishes, because a refused refresh, as in the
        // locked-account test, closes the screen instead of hiding the loading layout.
        AppHost.waitFor(() -> requests.isFinishing() || requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);
    }

    private static String parkingText(Requests requests, int position, boolean morning) {
        // The card at the given position has separate morning and afternoon texts; morning chooses
        // textParkingAM.
        return AppHost.text(card(requests, position), morning ? R.id.textParkingAM : R.id.textParkingPM);
    }

    private static boolean menuItemVisible(Requests requests, int id) {
        // The options menu is rebuilt asynchronously. Invalidating it and running the main looper
        // for 100 ms lets the visibility be read from the updated toolbar menu.
        requests.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return ((Toolbar) requests.findViewById(R.id.app_RequestsBar)).getMenu().findItem(id).isVisible();
    }

    /** The page a browser would load for the intent. */
    private static String page(Intent browser) throws Exception {
        // Fetches the intent's URL for real and reads the whole body as UTF-8. Here that URL is
        // answered by the replacement backend.
        try (InputStream in = new URL(browser.getDataString()).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    private static String spotName(String id) {
        // The spot is looked up in the current backend state. An id that is missing there makes
        // get() throw NoSuchElementException.
        return Backend.state().spots.stream().filter(s -> s.id.equals(id)).findFirst().get().name;
    }
}
