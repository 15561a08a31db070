package com.dorsavel.carspotclient.mycarspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.google.common.hash.Hashing;
import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.joda.time.DateTime;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.List;

import stubs.Backend;
import stubs.State;

/**
 * Office desks (issue 5) through the app from login: booking and releasing a desk from a card,
 * and the QR check-in at today's desk.
 */
@RunWith(AppTestRunner.class)
public class OfficeTest {

    private static final String PASSWORD = "Tests-2026!";
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @After
    public void resetClock() {
        Backend.clock = Clock.systemUTC();
    }

    @Test
    public void aDeskBookedForTheNextWorkingDayIsAllocatedAndReleasingItFreesIt() {
        Requests requests = logIn("alice@acme.example");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        assertEquals(requests.getString(R.string.NoRequest), officeText(requests, position, true));

        // The whole day: morning and afternoon
        officeButton(requests, position, true).performClick();
        officeButton(requests, position, false).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);

        assertEquals("desk-d02", deskRequest("alice@acme.example", day, true).deskId);
        assertEquals("desk-d02", deskRequest("alice@acme.example", day, false).deskId);
        assertEquals("D-02", officeText(requests, position, true));
        assertEquals(View.VISIBLE, card(requests, position).findViewById(R.id.officeButtonAllDay).getVisibility());
        assertTrue(lastMail("alice@acme.example", "confirmation").matches("(?s).*" + day + ":[^\n]*desk morning desk D-02, afternoon desk D-02.*"));

        officeButton(requests, position, true).performClick();
        officeButton(requests, position, false).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(deskRequest("alice@acme.example", day, true));
        assertNull(deskRequest("alice@acme.example", day, false));
        assertEquals(requests.getString(R.string.NoRequest), officeText(requests, position, true));
        assertTrue(lastMail("alice@acme.example", "cancellation").contains("Office " + day + " morning\nOffice " + day + " afternoon"));
    }

    @Test
    public void scanningTodaysDeskConfirmsThePresenceAndAnotherCodeIsRefused() {
        fixClockOnAWorkingDay(9, 0);
        // Oscar holds his own desk D-01 today, and it asks for a check-in
        Requests requests = logIn("oscar@acme.example");
        assertEquals("D-01", officeText(requests, requests.positionOfCurrentDate, true));

        assertEquals(requests.getString(R.string.scanOK), scan(requests, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "DESK-D-01")));
        assertEquals(requests.getString(R.string.scanError), scan(requests, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "DESK-D-02")));
        // The camera permission refused: the scanner comes back without a code
        assertEquals(requests.getString(R.string.scanCameraIssue),
                scan(requests, Activity.RESULT_CANCELED, new Intent().putExtra(Intents.Scan.MISSING_CAMERA_PERMISSION, true)));
    }

    @Test
    public void anOwnersReleasedDeskGoesFirstADeskTypeWithNoDeskLeftIsFullAndLaterDaysWait() {
        Requests owner = logIn("oscar@acme.example");
        int position = nextWorkingDay(owner);
        LocalDate day = localDate(owner, position);
        officeButton(owner, position, false).performClick();
        owner.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(owner);
        waitForSubmit(owner);
        assertTrue(Backend.state().deskReleases.stream().anyMatch(r -> r.id.equals("desk-d01") && r.day.equals(day) && !r.morning));
        assertEquals("D-01", officeText(owner, position, true));
        assertEquals(owner.getString(R.string.freeParkingPlace), officeText(owner, position, false));
        logOut(owner);

        // Colleagues hold the other small desks that day; the large desk X-01 stays free
        hold("max@acme.example", "desk-d02", day);
        hold("dana@acme.example", "desk-d03", day);
        Requests requests = logIn("alice@acme.example");
        officeButton(requests, position, true).performClick();
        officeButton(requests, position, false).performClick();
        // Desks are given out one working day ahead: the last card's request waits
        int later = requests.modelRequestsRecyclerView.dateList.size() - 1;
        officeButton(requests, later, true).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);

        State.DeskRequest morning = deskRequest("alice@acme.example", day, true);
        assertTrue(morning.full);
        assertNull(morning.deskId);
        assertEquals("desk-d01", deskRequest("alice@acme.example", day, false).deskId);
        assertEquals(requests.getString(R.string.officeFull), officeText(requests, position, true));
        assertEquals("D-01", officeText(requests, position, false));
        assertNull(deskRequest("alice@acme.example", localDate(requests, later), true).deskId);
        assertEquals(requests.getString(R.string.pending), officeText(requests, later, true));
    }

    @Test
    public void passedHalfDaysDaysOffAndBankHolidaysCannotBeBooked() {
        fixClockOnAWorkingDay(14, 0);
        LocalDate today = LocalDate.now(Backend.clock.withZone(PARIS));
        LocalDate next = nextWorkingDay(today), holiday = nextWorkingDay(next);
        State.DayOff dayOff = new State.DayOff();
        dayOff.date = next;
        dayOff.morning = true;
        user("alice@acme.example").daysOff.add(dayOff);
        Backend.state().customer("Acme").bankHolidays.add(holiday);

        Requests requests = logIn("alice@acme.example");
        int todayPosition = requests.positionOfCurrentDate;
        assertFalse(officeButton(requests, todayPosition, true).isEnabled());
        assertTrue(officeButton(requests, todayPosition, false).isEnabled());
        assertFalse(officeButton(requests, todayPosition + 1, true).isEnabled());
        assertEquals(requests.getString(R.string.OutOfOffice), officeText(requests, todayPosition + 1, true));
        assertEquals(requests.getString(R.string.bankHoliday),
                ((TextView) card(requests, todayPosition + 2).findViewById(R.id.cardMessageWhenEmpty)).getText().toString());

        // A tap on a disabled half-day changes nothing
        officeButton(requests, todayPosition, true).performClick();
        officeButton(requests, todayPosition + 1, true).performClick();
        assertEquals(View.GONE, requests.findViewById(R.id.requestsSubmitButton).getVisibility());
    }

    // ---- helpers ----

    private static Requests logIn(String email) {
        String hash = Hashing.sha1().hashString(PASSWORD, StandardCharsets.UTF_8).toString();
        Backend.state().users.stream().filter(u -> u.email.equalsIgnoreCase(email)).forEach(u -> u.passwordHash = hash);
        return (Requests) AppHost.login(email, PASSWORD);
    }

    private static void logOut(Requests requests) {
        shadowOf(requests).clickMenuItem(R.id.menuLogout);
        AppHost.idle();
    }

    /** "Now" of the backend, and so of the app: a working day of this or next week, at that hour in Paris. */
    private static void fixClockOnAWorkingDay(int hour, int minute) {
        LocalDate day = LocalDate.now(PARIS);
        if (day.getDayOfWeek().getValue() > 5) day = nextWorkingDay(day);
        Backend.clock = Clock.fixed(day.atTime(hour, minute).atZone(PARIS).toInstant(), ZoneOffset.UTC);
    }

    private static LocalDate nextWorkingDay(LocalDate day) {
        do {
            day = day.plusDays(1);
        } while (day.getDayOfWeek().getValue() > 5);
        return day;
    }

    /** Today's scan button, then the scanner's answer handed back as Android would; returns the result screen's message. */
    private static String scan(Requests requests, int resultCode, Intent answer) {
        card(requests, requests.positionOfCurrentDate).findViewById(R.id.scanButtonLayout).performClick();
        Intent scanner = shadowOf(requests).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        shadowOf(requests).receiveResult(scanner, resultCode, answer);
        AppHost.waitFor(() -> shadowOf(requests).peekNextStartedActivity() != null);
        Activity result = AppHost.follow(requests);
        assertTrue(result instanceof QRCodeResult);
        return ((TextView) result.findViewById(R.id.resultMessage)).getText().toString();
    }

    private static void confirmDeletion(Requests requests) {
        Activity confirm = AppHost.follow(requests);
        confirm.findViewById(R.id.deleteReservationsButtonDelete).performClick();
        AppHost.returnResult(confirm, requests);
    }

    private static void waitForSubmit(Requests requests) {
        AppHost.waitFor(() -> requests.pendingSubmitCalls == 0 && requests.pendingEmailCalls <= 0
                && requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);
    }

    /** The first card after today whose office morning can be booked. */
    private static int nextWorkingDay(Requests requests) {
        List<DateTime> days = requests.modelRequestsRecyclerView.dateList;
        for (int i = requests.positionOfCurrentDate + 1; i < days.size(); i++) {
            if (requests.officeManager.isOfficeButtonEnabledAmOrPm(days.get(i), true)) return i;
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

    /** The AM or PM button of the office block the card shows (all-day or half-day). */
    private static View officeButton(Requests requests, int position, boolean morning) {
        View card = card(requests, position);
        View block = card.findViewById(R.id.officeButtonAllDay);
        if (block.getVisibility() != View.VISIBLE) block = card.findViewById(R.id.officeButtonHalfDay);
        return block.findViewById(morning ? R.id.buttonAM : R.id.buttonPM);
    }

    private static String officeText(Requests requests, int position, boolean morning) {
        return ((TextView) card(requests, position).findViewById(morning ? R.id.textOfficeAM : R.id.textOfficePM)).getText().toString();
    }

    private static State.DeskRequest deskRequest(String email, LocalDate day, boolean morning) {
        return Backend.state().deskRequests.stream().filter(r -> r.email.equals(email) && r.day.equals(day) && r.morning == morning)
                .findFirst().orElse(null);
    }

    /** A colleague's desk for the whole day, as the backend holds an allocated booking. */
    private static void hold(String email, String deskId, LocalDate day) {
        for (boolean morning : new boolean[] {true, false}) {
            State.DeskRequest request = new State.DeskRequest();
            request.id = email + day + morning;
            request.customer = "Acme";
            request.email = email;
            request.day = day;
            request.morning = morning;
            request.deskTypeId = "desktype-small";
            request.deskId = deskId;
            request.createdAt = Backend.clock.instant();
            Backend.state().deskRequests.add(request);
        }
    }

    private static State.User user(String email) {
        return Backend.state().users.stream().filter(u -> u.email.equals(email)).findFirst().get();
    }

    private static String lastMail(String email, String kind) {
        List<State.Mail> mails = Backend.state().mailsTo(email);
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).kind.equals(kind)) return mails.get(i).body;
        }
        throw new AssertionError("no " + kind + " mail to " + email);
    }
}
