package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.card;
import static com.dorsavel.carspotclient.mycarspot.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.time.LocalDate;
import java.util.List;

import stubs.Backend;
import stubs.State;

/**
 * The availabilities screen (job 13) opened from the main screen, against the replacement backend.
 */
@RunWith(AppTestRunner.class)
public class AvailabilitiesTest {

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @Test
    public void showsTheFreeCountsOfEachWorkingDayAndScrollsToATappedDay() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Availabilities screen = openAvailabilities(requests);

        // Acme: Monday to Friday, one additional week
        assertEquals(View.VISIBLE, screen.findViewById(R.id.thirdWeekEmpty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.fourthWeekEmpty).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.secondWeekEmpty).findViewById(R.id.Saturday).getVisibility());
        assertEquals(15, carousel(screen).getAdapter().getItemCount());

        // The seed: standard (A-01, A-02 owned), one each of electric, disabled, motorbike and bicycle
        int position = nextDay(screen);
        View card = card(screen, position);
        assertEquals("2 2", counts(card, R.id.standardPlanning));
        assertEquals("1 1", counts(card, R.id.electricPlanning));
        assertEquals("1 1", counts(card, R.id.disablePlanning));
        assertEquals("1 1", counts(card, R.id.motorbikePlanning));
        assertEquals("1 1", counts(card, R.id.bicyclePlanning));
        assertEquals(View.GONE, card.findViewById(R.id.smallPlanning).getVisibility());
        // Desks D-02, D-03 and X-01 (D-01 is Oscar's); two canteen slots of two places; two rooms for five slots
        assertEquals("3", text(card.findViewById(R.id.siteAvailabilities), R.id.countAM));
        assertEquals("3", text(card.findViewById(R.id.siteAvailabilities), R.id.countPM));
        assertEquals("Staff canteen", text(card, R.id.canteenName));
        assertEquals("4", text(card, R.id.canteenFreeSpace));
        assertEquals("10", text(card, R.id.resourceAvailability));

        // Tapping a day of the last week row brings its card into view
        screen.findViewById(R.id.thirdWeekEmpty).findViewById(R.id.FridayWeek).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        LinearLayoutManager layout = (LinearLayoutManager) carousel(screen).getLayoutManager();
        assertEquals(14, layout.findLastVisibleItemPosition());
        assertTrue(layout.findFirstVisibleItemPosition() > position);
    }

    @Test
    public void aRequestMadeOnTheMainScreenLowersTheDaysFreeCount() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Availabilities screen = openAvailabilities(requests);
        int position = nextDay(screen);
        DateTime date = screen.modelPlanningRecyclerView.dateList.get(position);
        assertEquals("2 2", counts(card(screen, position), R.id.standardPlanning));
        screen.finish();
        AppHost.returnResult(screen, requests);

        // A standard space for the morning, asked for on the main screen
        int day = requests.modelRequestsRecyclerView.dateList.indexOf(date);
        AppHost.parkingButton(requests, day, true).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        AppHost.waitForSubmit(requests);
        LocalDate localDate = AppHost.localDate(requests, day);
        assertNotNull(AppHost.parkingRequest("alice@acme.example", localDate, true));

        Availabilities again = openAvailabilities(requests);
        assertEquals("1 2", counts(card(again, position), R.id.standardPlanning));

        // A colleague's bicycle request shows after a pull, in the bicycle row only
        AppHost.addParkingRequest("max@acme.example", localDate).type = State.TYPES.indexOf("Bicycle");
        AppHost.pull(again.findViewById(R.id.srl1Planning));
        AppHost.waitFor(() -> "0 1".equals(counts(card(again, position), R.id.bicyclePlanning)));
        assertEquals("1 1", counts(card(again, position), R.id.motorbikePlanning));

        // Olivia's released morning shows when the screen gets the focus back
        State.Release release = new State.Release();
        release.id = "spot-a02";
        release.day = localDate;
        release.morning = true;
        Backend.state().releases.add(release);
        again.onWindowFocusChanged(false);
        again.onWindowFocusChanged(true);
        AppHost.waitFor(() -> "2 2".equals(counts(card(again, position), R.id.standardPlanning)));
    }

    @Test
    public void anAuthenticationErrorGoesBackToTheLoginWithItsMessage() {
        MainActivity main = AppHost.acceptedLogin("alice@acme.example", "Alice-pass1");
        Requests requests = (Requests) AppHost.follow(main);
        Availabilities screen = openAvailabilities(requests);

        Backend.state().user("alice@acme.example").status = "locked";
        AppHost.pull(screen.findViewById(R.id.srl1Planning));
        AppHost.waitFor(screen::isFinishing);
        AppHost.returnResult(screen, requests);
        assertTrue(requests.isFinishing());
        AppHost.returnResult(requests, main);
        assertEquals(main.getString(R.string.AccountLocked), text(main, R.id.myTextViewResult));
    }

    @Test
    public void aDayTappedBeforeTheDataAndAnAnswerCutOffLeaveTheScreenOpen() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Availabilities screen = (Availabilities) AppHost.openFromMenu(requests, R.id.menuAvailabilities);
        // A day of the week rows tapped while the screen waits for its data does nothing
        screen.findViewById(R.id.firstWeekEmpty).findViewById(R.id.MondayWeek).performClick();

        // The connection is lost in the middle of the answer: the network message, nothing cleared
        Backend.cutAnswers = true;
        try {
            screen.onWindowFocusChanged(true);
            AppHost.waitFor(() -> screen.getString(R.string.networkError).equals(ShadowToast.getTextOfLatestToast()));
        } finally {
            Backend.cutAnswers = false;
        }
        assertFalse(screen.isFinishing());
        assertNotNull(new SharvyModel().getConsolidatedDataInPreferences(screen).myUser);
    }

    @Test
    public void weeksBeyondTheFourRowsGetCardsAndLeaveTheRowsDaysAsTheyAre() {
        // Three additional weeks: five weeks of cards, four week rows
        State.Customer acme = Backend.state().customer("Acme");
        acme.subscription.additionalWeeks = 3;
        LocalDate fourthFriday = State.planningDays(acme).get(19);
        acme.bankHolidays.add(fourthFriday);
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Availabilities screen = openAvailabilities(requests);

        assertEquals(25, carousel(screen).getAdapter().getItemCount());
        View friday = screen.findViewById(R.id.fourthWeekEmpty).findViewById(R.id.Friday);
        assertEquals(fourthFriday + "T00:00:00.000Z", friday.findViewById(R.id.FridayWeek).getTag());
        assertEquals(R.drawable.b_passed, shadowOf(friday.findViewById(R.id.FridayOne).getBackground()).getCreatedFromResId());

        // The last card, of the fifth week, scrolled into view
        carousel(screen).smoothScrollToPosition(24);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(24, ((LinearLayoutManager) carousel(screen).getLayoutManager()).findLastVisibleItemPosition());
    }

    // ---- helpers ----

    private static Availabilities openAvailabilities(Requests requests) {
        Availabilities screen = (Availabilities) AppHost.openFromMenu(requests, R.id.menuAvailabilities);
        // Its window gets the focus, as on a device; the screen loads its data then
        screen.onWindowFocusChanged(true);
        AppHost.waitFor(() -> screen.availabilitiesManager != null && screen.globalHashMapOfParkingFreeSpacesForAType.size() == 11
                && !screen.availabilitiesManager.globalOfficeAvailabilities.isEmpty());
        return screen;
    }

    private static RecyclerView carousel(Availabilities screen) {
        return screen.findViewById(R.id.carousel);
    }

    /** The first card after today. */
    private static int nextDay(Availabilities screen) {
        List<DateTime> days = screen.modelPlanningRecyclerView.dateList;
        LocalDate today = LocalDate.parse(new DateTime(screen.serverData.customerDateTime, DateTimeZone.forID("Europe/Paris")).toString().substring(0, 10));
        for (int i = 0; i < days.size(); i++) {
            if (LocalDate.parse(days.get(i).toString().substring(0, 10)).isAfter(today)) return i;
        }
        throw new AssertionError("no day after today");
    }

    /** The morning and afternoon free counts of a parking row. */
    private static String counts(View card, int row) {
        View planning = card.findViewById(row);
        return text(planning, R.id.carTextParkingAM) + " " + text(planning, R.id.carTextParkingPM);
    }
}
