/*
 * Drives office desk booking from the main requests screen against the stub backend. Tests tap the
 * AM and PM buttons of a date card, submit, wait for the submit to finish, then compare the card
 * texts with the desk requests, desk releases and mails held in the backend state. The backend
 * clock is shared static state: some tests fix it to a working day, and the method run after each
 * test puts back the system UTC clock. Helpers find a card's visible office block, read its texts,
 * look up one half-day request, seed colleagues' bookings and run the QR scanner round trip.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.card;
import static com.dorsavel.carspotclient.mycarspot.AppHost.confirmDeletion;
import static com.dorsavel.carspotclient.mycarspot.AppHost.fixClockOnAWorkingDay;
import static com.dorsavel.carspotclient.mycarspot.AppHost.lastMail;
import static com.dorsavel.carspotclient.mycarspot.AppHost.localDate;
import static com.dorsavel.carspotclient.mycarspot.AppHost.logOut;
import static com.dorsavel.carspotclient.mycarspot.AppHost.nextWorkingDay;
import static com.dorsavel.carspotclient.mycarspot.AppHost.waitForSubmit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.View;

import com.google.zxing.client.android.Intents;
import com.journeyapps.barcodescanner.CaptureActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

import java.time.Clock;
import java.time.LocalDate;

import stubs.Backend;
import stubs.State;

/**
 * Office desks through the app from login: booking and releasing a desk from a card,
 * and the QR check-in at today's desk.
 */
@RunWith(AppTestRunner.class)
public class OfficeTest {

    @Before
    public void resetBackend() {
        // Runs before every test so desk requests, releases, days off and bank holidays added by
        // one test don't reach the next.
        Backend.reset();
    }

    @After
    public void resetClock() {
        // Tests that fix the clock would otherwise leave it fixed for the tests run after them.
        Backend.clock = Clock.systemUTC();
    }

    @Test
    public void aDeskBookedForTheNextWorkingDayIsAllocatedAndReleasingItFreesIt() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        // The next working day's card position; localDate turns it into the date the backend
        // stores.
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        assertEquals(requests.getString(R.string.NoRequest), officeText(requests, position, true));

        // The whole day: morning and afternoon
        officeButton(requests, position, true).performClick();
        officeButton(requests, position, false).performClick();
        // Both halves selected on the same card go out in one submit.
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);

        // The backend gives both halves the same desk, desk-d02, shown on the card as D-02.
        assertEquals("desk-d02", deskRequest("alice@acme.example", day, true).deskId);
        assertEquals("desk-d02", deskRequest("alice@acme.example", day, false).deskId);
        assertEquals("D-02", officeText(requests, position, true));
        // Once booked, the card shows the all-day block.
        assertEquals(View.VISIBLE, card(requests, position).findViewById(R.id.officeButtonAllDay).getVisibility());
        // (?s) lets .* run across the mail's lines, while [^\n]* keeps the day and both desks on
        // one line.
        assertTrue(lastMail("alice@acme.example", "confirmation").matches("(?s).*" + day + ":[^\n]*desk morning desk D-02, afternoon desk D-02.*"));

        // Tapping the booked halves again deselects them; the submit then asks to confirm the
        // deletion.
        officeButton(requests, position, true).performClick();
        officeButton(requests, position, false).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(deskRequest("alice@acme.example", day, true));
        assertNull(deskRequest("alice@acme.example", day, false));
        assertEquals(requests.getString(R.string.NoRequest), officeText(requests, position, true));
        // The cancellation mail lists the morning and the afternoon on consecutive lines.
        assertTrue(lastMail("alice@acme.example", "cancellation").contains("Office " + day + " morning\nOffice " + day + " afternoon"));
    }

    @Test
    public void scanningTodaysDeskConfirmsThePresenceAndAnotherCodeIsRefused() {
        // At 9:00 on a working day today's desk is still active, so its card offers the scan.
        fixClockOnAWorkingDay(9, 0);
        // Oscar holds his own desk D-01 today, and it asks for a check-in
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        assertEquals("D-01", officeText(requests, requests.positionOfCurrentDate, true));

        // Only the code of the desk held today is accepted; any other desk's code gives the error
        // message.
        assertEquals(requests.getString(R.string.scanOK), scan(requests, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "DESK-D-01")));
        assertEquals(requests.getString(R.string.scanError), scan(requests, Activity.RESULT_OK, new Intent().putExtra(Intents.Scan.RESULT, "DESK-D-02")));
        // The camera permission refused: the scanner comes back without a code
        assertEquals(requests.getString(R.string.scanCameraIssue),
                scan(requests, Activity.RESULT_CANCELED, new Intent().putExtra(Intents.Scan.MISSING_CAMERA_PERMISSION, true)));
    }

    @Test
    public void anOwnersReleasedDeskGoesFirstADeskTypeWithNoDeskLeftIsFullAndLaterDaysWait() {
        // The owner releases only the afternoon of his own desk; the release must be confirmed as
        // a deletion.
        Requests owner = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        int position = nextWorkingDay(owner);
        LocalDate day = localDate(owner, position);
        officeButton(owner, position, false).performClick();
        owner.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(owner);
        waitForSubmit(owner);
        // The release is recorded for desk-d01 on that day with morning false.
        assertTrue(Backend.state().deskReleases.stream().anyMatch(r -> r.id.equals("desk-d01") && r.day.equals(day) && !r.morning));
        assertEquals("D-01", officeText(owner, position, true));
        // The owner keeps his desk in the morning; the afternoon shows as a free place.
        assertEquals(owner.getString(R.string.freeParkingPlace), officeText(owner, position, false));
        logOut(owner);

        // Colleagues hold the other small desks that day; the large desk X-01 stays free
        hold("max@acme.example", "desk-d02", day);
        hold("dana@acme.example", "desk-d03", day);
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        officeButton(requests, position, true).performClick();
        officeButton(requests, position, false).performClick();
        // Desks are given out one working day ahead: the last card's request waits
        int later = requests.modelRequestsRecyclerView.dateList.size() - 1;
        // The last card is the latest day shown, more than one working day ahead.
        officeButton(requests, later, true).performClick();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);

        State.DeskRequest morning = deskRequest("alice@acme.example", day, true);
        // The morning request is stored as full with no desk, since the free large desk is of
        // another type.
        assertTrue(morning.full);
        assertNull(morning.deskId);
        // The afternoon gets the owner's released desk.
        assertEquals("desk-d01", deskRequest("alice@acme.example", day, false).deskId);
        assertEquals(requests.getString(R.string.officeFull), officeText(requests, position, true));
        assertEquals("D-01", officeText(requests, position, false));
        // The later day's request is kept without a desk and the card shows it as pending.
        assertNull(deskRequest("alice@acme.example", localDate(requests, later), true).deskId);
        assertEquals(requests.getString(R.string.pending), officeText(requests, later, true));
    }

    @Test
    public void passedHalfDaysDaysOffAndBankHolidaysCannotBeBooked() {
        // At 14:00 today's morning has passed, so only its afternoon can still be booked.
        fixClockOnAWorkingDay(14, 0);
        LocalDate today = LocalDate.now(Backend.clock.withZone(AppHost.PARIS));
        // The next working day gets a morning off, and the one after it becomes a bank holiday.
        LocalDate next = nextWorkingDay(today), holiday = nextWorkingDay(next);
        State.DayOff dayOff = new State.DayOff();
        dayOff.date = next;
        dayOff.morning = true;
        Backend.state().user("alice@acme.example").daysOff.add(dayOff);
        Backend.state().customer("Acme").bankHolidays.add(holiday);

        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        int todayPosition = requests.positionOfCurrentDate;
        assertFalse(officeButton(requests, todayPosition, true).isEnabled());
        assertTrue(officeButton(requests, todayPosition, false).isEnabled());
        // A half-day covered by a day off is disabled and shows the out-of-office text.
        assertFalse(officeButton(requests, todayPosition + 1, true).isEnabled());
        assertEquals(requests.getString(R.string.OutOfOffice), officeText(requests, todayPosition + 1, true));
        // A bank holiday card shows its message in place of the office buttons.
        assertEquals(requests.getString(R.string.bankHoliday),
                AppHost.text(card(requests, todayPosition + 2), R.id.cardMessageWhenEmpty));

        // A tap on a disabled half-day changes nothing
        officeButton(requests, todayPosition, true).performClick();
        officeButton(requests, todayPosition + 1, true).performClick();
        // Clicks on disabled buttons select nothing, so the submit button stays hidden.
        assertEquals(View.GONE, requests.findViewById(R.id.requestsSubmitButton).getVisibility());
    }

    // ---- helpers ----

    /** Today's scan button, then the scanner's answer handed back as Android would; returns the result screen's message. */
    private static String scan(Requests requests, int resultCode, Intent answer) {
        // Clicking today's scan button starts the barcode scanner activity, which Robolectric
        // records.
        card(requests, requests.positionOfCurrentDate).findViewById(R.id.scanButtonLayout).performClick();
        Intent scanner = shadowOf(requests).getNextStartedActivity();
        assertEquals(CaptureActivity.class.getName(), scanner.getComponent().getClassName());
        // Delivers the scanner's result to the requests screen as its activity result.
        shadowOf(requests).receiveResult(scanner, resultCode, answer);
        // The result screen is started in answer to the scanner's result, so it is followed once
        // it has started.
        Activity result = AppHost.followWhenStarted(requests);
        assertTrue(result instanceof QRCodeResult);
        return AppHost.text(result, R.id.resultMessage);
    }

    /** The AM or PM button of the office block the card shows (all-day or half-day). */
    private static View officeButton(Requests requests, int position, boolean morning) {
        View card = card(requests, position);
        View block = card.findViewById(R.id.officeButtonAllDay);
        // A card shows either the all-day or the half-day block; when the all-day block is not
        // visible the half-day one is used.
        if (block.getVisibility() != View.VISIBLE) block = card.findViewById(R.id.officeButtonHalfDay);
        return block.findViewById(morning ? R.id.buttonAM : R.id.buttonPM);
    }

    private static String officeText(Requests requests, int position, boolean morning) {
        return AppHost.text(card(requests, position), morning ? R.id.textOfficeAM : R.id.textOfficePM);
    }

    private static State.DeskRequest deskRequest(String email, LocalDate day, boolean morning) {
        // Returns the first request matching user, day and half, or null when the backend holds
        // none.
        return Backend.state().deskRequests.stream().filter(r -> r.email.equals(email) && r.day.equals(day) && r.morning == morning)
                .findFirst().orElse(null);
    }

    /** A colleague's desk for the whole day, as the backend holds an allocated booking. */
    private static void hold(String email, String deskId, LocalDate day) {
        // One allocated request per half, so the desk is taken for the whole day.
        for (boolean morning : new boolean[] {true, false}) {
            State.DeskRequest request = new State.DeskRequest();
            // The id joins email, day and half, so each seeded request gets its own id.
            request.id = email + day + morning;
            request.customer = "Acme";
            request.email = email;
            request.day = day;
            request.morning = morning;
            request.deskTypeId = "desktype-small";
            request.deskId = deskId;
            // The creation time comes from the backend clock, so it follows a fixed test clock.
            request.createdAt = Backend.clock.instant();
            Backend.state().deskRequests.add(request);
        }
    }
}
