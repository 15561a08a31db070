/*
 * Each test logs in through AppHost, works one card of the main screen against the in-process
 * Backend, and then checks both the Backend's reservation lists and what the card shows. The
 * card's canteen button opens a SelectSlot screen whose result comes back through
 * AppHost.returnResult. The resource label opens a dialog whose slot rows are found by walking the
 * dialog's views. Nothing reaches the Backend until the submit button is pressed, and
 * cancellations also pass a deletion confirmation. Some tests change the default time zones or fix
 * the Backend clock, so the @After puts both back.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.card;
import static com.dorsavel.carspotclient.mycarspot.AppHost.confirmDeletion;
import static com.dorsavel.carspotclient.mycarspot.AppHost.fixClockOnAWorkingDay;
import static com.dorsavel.carspotclient.mycarspot.AppHost.lastMail;
import static com.dorsavel.carspotclient.mycarspot.AppHost.localDate;
import static com.dorsavel.carspotclient.mycarspot.AppHost.nextWorkingDay;
import static com.dorsavel.carspotclient.mycarspot.AppHost.text;
import static com.dorsavel.carspotclient.mycarspot.AppHost.waitForSubmit;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Clock;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.Backend;
import stubs.State;

/**
 * Canteen slots and resource slots through the app from login: reserving and cancelling
 * from a card, refusals shown in error, and the times after which a day can no longer change.
 */
@RunWith(AppTestRunner.class)
public class CanteenResourceTest {

    /**
     * JUnit 4 builds a new instance for each test, so these fields hold the zones from before that
     * test changed them. Both the java.util and the Joda defaults are kept because the third test
     * sets both.
     */
    private final TimeZone deviceZone = TimeZone.getDefault();
    private final DateTimeZone deviceJodaZone = DateTimeZone.getDefault();

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    /**
     * Runs even when a test fails. The Backend's classes are not loaded into the sandbox, so its
     * clock would otherwise carry into the next test along with the changed zones.
     */
    @After
    public void resetClockAndZone() {
        Backend.clock = Clock.systemUTC();
        TimeZone.setDefault(deviceZone);
        DateTimeZone.setDefault(deviceJodaZone);
    }

    @Test
    public void aCanteenSlotReservedForTheNextWorkingDayIsBookedAndCancellingFreesIt() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        // With no reservation held, the button shows the "choose" string rather than a slot name.
        assertEquals(requests.getString(R.string.ResourceChoose), canteenButton(requests, position).getText().toString());

        SelectSlot select = openSlots(requests, position);
        // Both seeded slots have 2 free places. The last entry's text depends on whether the user
        // holds a reservation; compare the cancel entry after booking.
        assertEquals(Arrays.asList("12:00 - First service - 2 free places", "13:00 - Second service - 2 free places", "Choose a slot"), items(select));
        // Choosing only changes the card locally: it shows the slot name on am_pm_selected. It
        // becomes am_pm_valid only after the submit below.
        choose(select, 0, requests);
        assertEquals("12:00 - First service", canteenButton(requests, position).getText().toString());
        assertEquals(R.drawable.am_pm_selected, drawableOf(canteenButton(requests, position)));

        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        assertEquals("canteen-slot-1", canteenReservation("alice@acme.example", day).slotId);
        assertEquals("12:00 - First service", canteenButton(requests, position).getText().toString());
        assertEquals(R.drawable.am_pm_valid, drawableOf(canteenButton(requests, position)));

        select = openSlots(requests, position);
        // The booked service drops from 2 to 1, and its label switches to the singular "place".
        // The last entry now offers cancellation, so index 2 chooses it.
        assertEquals(Arrays.asList("12:00 - First service - 1 free place", "13:00 - Second service - 2 free places", "Cancel my reservation"), items(select));
        choose(select, 2, requests);
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        // Cancelling asks for confirmation before the submit proceeds, so the answer must come
        // before waitForSubmit.
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(canteenReservation("alice@acme.example", day));
        assertEquals(requests.getString(R.string.ResourceChoose), canteenButton(requests, position).getText().toString());
        // The Backend records a cancellation mail to the user, and its text names the canteen and
        // the day.
        assertTrue(lastMail("alice@acme.example", "cancellation").contains("Canteen " + day));
    }

    @Test
    public void aResourceSlotReservedForTheNextWorkingDayIsBookedAndCancellingFreesIt() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        assertEquals(View.VISIBLE, card(requests, position).findViewById(R.id.resourceContentNoReservationChoose).getVisibility());

        // Opens the resource popup. slotRows reads its rows from the latest dialog.
        card(requests, position).findViewById(R.id.resourceLabelChoose).performClick();
        List<View> rows = slotRows();
        // Two rooms over five slots in the seed. Only the start of a row name is checked, and its
        // time part is left open.
        assertEquals(5, rows.size());
        assertTrue(text(rows.get(0), R.id.slotName).startsWith("Morning 1 "));
        assertEquals("2 free places", text(rows.get(0), R.id.slotFreeItems));
        rows.get(0).performClick();
        // Tapping marks the row b_selected in the popup. After submit, the card lists just the
        // held slot on b_valid.
        assertEquals(R.drawable.b_selected, drawableOf(rows.get(0).findViewById(R.id.slotStateButton)));
        closePopup();

        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        State.ResourceReservation held = resourceReservation("alice@acme.example", day);
        // The Backend assigns a room itself; with both rooms of the slot free it holds room-blue
        // here.
        assertEquals("room-slot-09", held.slotId);
        assertEquals("room-blue", held.itemId);
        LinearLayout cardSlots = card(requests, position).findViewById(R.id.resourceContentSlots);
        assertEquals(1, cardSlots.getChildCount());
        assertTrue(text(cardSlots.getChildAt(0), R.id.slotName).startsWith("Morning 1 "));
        assertEquals(R.drawable.b_valid, drawableOf(cardSlots.getChildAt(0).findViewById(R.id.slotStateButton)));

        // Editing and tapping the held row again unselects it, which turns the submit into a
        // cancellation that needs confirmation.
        card(requests, position).findViewById(R.id.resourceLabelEdit).performClick();
        slotRows().get(0).performClick();
        closePopup();
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(resourceReservation("alice@acme.example", day));
        assertEquals(View.VISIBLE, card(requests, position).findViewById(R.id.resourceContentNoReservationChoose).getVisibility());
        assertTrue(lastMail("alice@acme.example", "cancellation").contains("Resource Morning 1 "));
    }

    @Test
    public void aCanteenSlotAndAResourceSlotTakenMeanwhileAreRefusedAndShownInError() {
        // A device in the customer's zone
        TimeZone.setDefault(TimeZone.getTimeZone(AppHost.PARIS));
        // The Joda default is set too, so both date libraries use the same zone; the @After
        // restores both.
        DateTimeZone.setDefault(DateTimeZone.forID(AppHost.PARIS.getId()));
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        // The canteen slot and the first resource row are only chosen locally here; the
        // colleagues' reservations below are added before any submit.
        choose(openSlots(requests, position), 0, requests);
        card(requests, position).findViewById(R.id.resourceLabelChoose).performClick();
        slotRows().get(0).performClick();
        closePopup();

        // Colleagues take the last canteen places and both rooms of the slot before the submit
        for (String email : Arrays.asList("max@acme.example", "dana@acme.example")) {
            // Each pass adds one canteen reservation of canteen-slot-1 and one room of
            // room-slot-09, using room-blue then room-green. Two passes therefore fill the slot's
            // two canteen places and both rooms.
            State.CanteenReservation meal = new State.CanteenReservation();
            meal.id = "meal-" + email;
            meal.customer = "Acme";
            meal.email = email;
            meal.canteenId = "canteen-1";
            meal.slotId = "canteen-slot-1";
            meal.day = day;
            Backend.state().canteenReservations.add(meal);
            State.ResourceReservation room = new State.ResourceReservation();
            room.id = "room-" + email;
            room.customer = "Acme";
            room.email = email;
            room.resourceId = "resource-rooms";
            room.slotId = "room-slot-09";
            room.itemId = email.startsWith("max") ? "room-blue" : "room-green";
            room.day = day;
            Backend.state().resourceReservations.add(room);
        }
        // The submit meets a full canteen slot and a full resource slot, so the Backend stores
        // neither.
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);

        assertNull(canteenReservation("alice@acme.example", day));
        assertNull(resourceReservation("alice@acme.example", day));
        // A refused slot keeps its name on the button but shows am_pm_canceled. The card header
        // turns card_canceled and a toast gives the resource error.
        assertEquals("12:00 - First service", canteenButton(requests, position).getText().toString());
        assertEquals(R.drawable.am_pm_canceled, drawableOf(canteenButton(requests, position)));
        assertEquals(requests.getString(R.string.requestsResourceReservationError), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.card_canceled, drawableOf(card(requests, position).findViewById(R.id.cardHeader)));
        card(requests, position).findViewById(R.id.resourceLabelChoose).performClick();
        View refused = slotRows().get(0);
        assertEquals(R.drawable.b_canceled, drawableOf(refused.findViewById(R.id.slotStateButton)));
        // The refused row stays listed in the popup, marked b_canceled, and its free-items text is
        // replaced by the ResourceNotAvailable string.
        assertEquals(requests.getString(R.string.ResourceNotAvailable), text(refused, R.id.slotFreeItems));
        closePopup();
        // The two colleagues hold both places, so the first service is now labelled full.
        assertEquals("12:00 - First service - full", items(openSlots(requests, position)).get(0));

        // The refused slot is withdrawn: after a refresh the day still shows its error
        Backend.state().canteens.get(0).slots.remove(0);
        // A pull reloads the day without the withdrawn slot; waitFor polls until the button shows
        // ResourceNoSlotAvailable instead of a slot name.
        AppHost.pull(requests.findViewById(R.id.srl1Requests));
        AppHost.waitFor(() -> canteenButton(requests, position).getText().toString().equals(requests.getString(R.string.ResourceNoSlotAvailable)));
    }

    @Test
    public void theCanteenClosesAtItsLimitTimeAndResourceSlotsAtTheirReservationLimit() {
        // 11:30 on a working day: the canteen's bookings closed at 11:00, a cafe's at 10:45
        fixClockOnAWorkingDay(11, 30);
        // Inserted at index 0, so the cafe comes first in the Backend's canteen list. Its 10:45
        // limit has passed at the fixed 11:30.
        State.Canteen cafe = new State.Canteen();
        cafe.id = "cafe";
        cafe.customer = "Acme";
        cafe.name = "Cafe";
        cafe.limitHour = 10;
        cafe.limitMinute = 45;
        Backend.state().canteens.add(0, cafe);
        // The rooms close four days before each day
        Backend.state().resources.get(0).reservationLimit = -4 * 86400;

        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        // Today's limits have passed at 11:30, so today's button is disabled; the next day's limit
        // lies ahead, so its button is enabled.
        assertFalse(canteenButton(requests, requests.positionOfCurrentDate).isEnabled());
        int next = requests.positionOfCurrentDate + 1;
        assertTrue(canteenButton(requests, next).isEnabled());

        card(requests, next).findViewById(R.id.resourceLabelChoose).performClick();
        View row = slotRows().get(0);
        assertFalse(row.isEnabled());
        // reservationLimit of -4 * 86400 is -345600 seconds, four days before each day. Tomorrow
        // falls inside that window, so its row is disabled: a click leaves it b_unselected, and
        // with nothing chosen the submit button stays GONE.
        row.performClick();
        assertEquals(R.drawable.b_unselected, drawableOf(row.findViewById(R.id.slotStateButton)));
        closePopup();
        assertEquals(View.GONE, requests.findViewById(R.id.requestsSubmitButton).getVisibility());
    }

    // ---- helpers ----

    private static SelectSlot openSlots(Requests requests, int position) {
        // Clicking the canteen button starts SelectSlot; AppHost.follow returns that started
        // screen.
        canteenButton(requests, position).performClick();
        return (SelectSlot) AppHost.follow(requests);
    }

    private static List<String> items(SelectSlot select) {
        return AppHost.items(select.findViewById(R.id.slotListview));
    }

    private static void choose(SelectSlot select, int index, Requests requests) {
        ListView list = select.findViewById(R.id.slotListview);
        // The item view comes straight from the adapter, so the click works even if the list has
        // laid out no children. The position doubles as the id.
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        // Hands SelectSlot's result back to the main screen, which updates the card from it.
        AppHost.returnResult(select, requests);
    }

    /** The slot rows of the resource popup the card opened. */
    private static List<View> slotRows() {
        // Idling first lets the popup show and fill its rows before the dialog is read.
        AppHost.idle();
        List<View> rows = new ArrayList<>();
        collectRows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows);
        return rows;
    }

    // A row is the layout whose own children hold the state button
    private static void collectRows(View view, List<View> rows) {
        // A group counts as a row when one of its direct children is the state button; it is then
        // not searched further. Rows are collected depth-first in view order, so index 0 is the
        // first row shown.
        if (!(view instanceof ViewGroup)) return;
        ViewGroup group = (ViewGroup) view;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i).getId() == R.id.slotStateButton) {
                rows.add(view);
                return;
            }
        }
        for (int i = 0; i < group.getChildCount(); i++) collectRows(group.getChildAt(i), rows);
    }

    private static void closePopup() {
        Dialog popup = ShadowDialog.getLatestDialog();
        // Pressing the positive button closes the popup and applies the choice. The idle then lets
        // the card redraw before it is checked.
        Button ok = ((AlertDialog) popup).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        AppHost.idle();
    }

    private static int drawableOf(View view) {
        // Gives the drawable resource the background was created from, which the tests compare
        // with R.drawable ids.
        return shadowOf(view.getBackground()).getCreatedFromResId();
    }

    private static Button canteenButton(Requests requests, int position) {
        return card(requests, position).findViewById(R.id.canteenButton);
    }

    private static State.CanteenReservation canteenReservation(String email, LocalDate day) {
        // Matches the first reservation with this email and day, or returns null when there is
        // none, which assertNull relies on.
        return Backend.state().canteenReservations.stream().filter(r -> r.email.equals(email) && r.day.equals(day)).findFirst().orElse(null);
    }

    private static State.ResourceReservation resourceReservation(String email, LocalDate day) {
        return Backend.state().resourceReservations.stream().filter(r -> r.email.equals(email) && r.day.equals(day)).findFirst().orElse(null);
    }
}
