package com.dorsavel.carspotclient.mycarspot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.common.hash.Hashing;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;

import stubs.Backend;
import stubs.State;

/**
 * Canteen slots and resource slots (issue 6) through the app from login: reserving and cancelling
 * from a card, refusals shown in error, and the times after which a day can no longer change.
 */
@RunWith(AppTestRunner.class)
public class CanteenResourceTest {

    private static final String PASSWORD = "Tests-2026!";
    private static final ZoneId PARIS = ZoneId.of("Europe/Paris");
    private final TimeZone deviceZone = TimeZone.getDefault();
    private final DateTimeZone deviceJodaZone = DateTimeZone.getDefault();

    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @After
    public void resetClockAndZone() {
        Backend.clock = Clock.systemUTC();
        TimeZone.setDefault(deviceZone);
        DateTimeZone.setDefault(deviceJodaZone);
    }

    @Test
    public void aCanteenSlotReservedForTheNextWorkingDayIsBookedAndCancellingFreesIt() {
        Requests requests = logIn("alice@acme.example");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        assertEquals(requests.getString(R.string.ResourceChoose), canteenButton(requests, position).getText().toString());

        SelectSlot select = openSlots(requests, position);
        assertEquals(Arrays.asList("12:00 - First service - 2 free places", "13:00 - Second service - 2 free places", "Choose a slot"), items(select));
        choose(select, 0, requests);
        assertEquals("12:00 - First service", canteenButton(requests, position).getText().toString());
        assertEquals(R.drawable.am_pm_selected, drawableOf(canteenButton(requests, position)));

        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        assertEquals("canteen-slot-1", canteenReservation("alice@acme.example", day).slotId);
        assertEquals("12:00 - First service", canteenButton(requests, position).getText().toString());
        assertEquals(R.drawable.am_pm_valid, drawableOf(canteenButton(requests, position)));

        select = openSlots(requests, position);
        assertEquals(Arrays.asList("12:00 - First service - 1 free place", "13:00 - Second service - 2 free places", "Cancel my reservation"), items(select));
        choose(select, 2, requests);
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        confirmDeletion(requests);
        waitForSubmit(requests);

        assertNull(canteenReservation("alice@acme.example", day));
        assertEquals(requests.getString(R.string.ResourceChoose), canteenButton(requests, position).getText().toString());
        assertTrue(lastMail("alice@acme.example", "cancellation").contains("Canteen " + day));
    }

    @Test
    public void aResourceSlotReservedForTheNextWorkingDayIsBookedAndCancellingFreesIt() {
        Requests requests = logIn("alice@acme.example");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        assertEquals(View.VISIBLE, card(requests, position).findViewById(R.id.resourceContentNoReservationChoose).getVisibility());

        card(requests, position).findViewById(R.id.resourceLabelChoose).performClick();
        List<View> rows = slotRows();
        assertEquals(5, rows.size());
        assertTrue(text(rows.get(0), R.id.slotName).startsWith("Morning 1 "));
        assertEquals("2 free places", text(rows.get(0), R.id.slotFreeItems));
        rows.get(0).performClick();
        assertEquals(R.drawable.b_selected, drawableOf(rows.get(0).findViewById(R.id.slotStateButton)));
        closePopup();

        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);
        State.ResourceReservation held = resourceReservation("alice@acme.example", day);
        assertEquals("room-slot-09", held.slotId);
        assertEquals("room-blue", held.itemId);
        LinearLayout cardSlots = card(requests, position).findViewById(R.id.resourceContentSlots);
        assertEquals(1, cardSlots.getChildCount());
        assertTrue(text(cardSlots.getChildAt(0), R.id.slotName).startsWith("Morning 1 "));
        assertEquals(R.drawable.b_valid, drawableOf(cardSlots.getChildAt(0).findViewById(R.id.slotStateButton)));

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
        TimeZone.setDefault(TimeZone.getTimeZone(PARIS));
        DateTimeZone.setDefault(DateTimeZone.forID(PARIS.getId()));
        Requests requests = logIn("alice@acme.example");
        int position = nextWorkingDay(requests);
        LocalDate day = localDate(requests, position);
        choose(openSlots(requests, position), 0, requests);
        card(requests, position).findViewById(R.id.resourceLabelChoose).performClick();
        slotRows().get(0).performClick();
        closePopup();

        // Colleagues take the last canteen places and both rooms of the slot before the submit
        for (String email : Arrays.asList("max@acme.example", "dana@acme.example")) {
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
        requests.findViewById(R.id.requestsSubmitButton).performClick();
        waitForSubmit(requests);

        assertNull(canteenReservation("alice@acme.example", day));
        assertNull(resourceReservation("alice@acme.example", day));
        assertEquals("12:00 - First service", canteenButton(requests, position).getText().toString());
        assertEquals(R.drawable.am_pm_canceled, drawableOf(canteenButton(requests, position)));
        assertEquals(requests.getString(R.string.requestsResourceReservationError), ShadowToast.getTextOfLatestToast());
        assertEquals(R.drawable.card_canceled, drawableOf(card(requests, position).findViewById(R.id.cardHeader)));
        card(requests, position).findViewById(R.id.resourceLabelChoose).performClick();
        View refused = slotRows().get(0);
        assertEquals(R.drawable.b_canceled, drawableOf(refused.findViewById(R.id.slotStateButton)));
        assertEquals(requests.getString(R.string.ResourceNotAvailable), text(refused, R.id.slotFreeItems));
        closePopup();
        assertEquals("12:00 - First service - full", items(openSlots(requests, position)).get(0));
    }

    @Test
    public void theCanteenClosesAtItsLimitTimeAndResourceSlotsAtTheirReservationLimit() {
        // 11:30 on a working day: the canteen's bookings closed at 11:00
        LocalDate today = LocalDate.now(PARIS);
        while (today.getDayOfWeek().getValue() > 5) today = today.plusDays(1);
        Backend.clock = Clock.fixed(today.atTime(11, 30).atZone(PARIS).toInstant(), ZoneOffset.UTC);
        // The rooms close four days before each day
        Backend.state().resources.get(0).reservationLimit = -4 * 86400;

        Requests requests = logIn("alice@acme.example");
        assertFalse(canteenButton(requests, requests.positionOfCurrentDate).isEnabled());
        int next = requests.positionOfCurrentDate + 1;
        assertTrue(canteenButton(requests, next).isEnabled());

        card(requests, next).findViewById(R.id.resourceLabelChoose).performClick();
        View row = slotRows().get(0);
        assertFalse(row.isEnabled());
        row.performClick();
        assertEquals(R.drawable.b_unselected, drawableOf(row.findViewById(R.id.slotStateButton)));
        closePopup();
        assertEquals(View.GONE, requests.findViewById(R.id.requestsSubmitButton).getVisibility());
    }

    // ---- helpers ----

    private static Requests logIn(String email) {
        String hash = Hashing.sha1().hashString(PASSWORD, StandardCharsets.UTF_8).toString();
        Backend.state().users.stream().filter(u -> u.email.equalsIgnoreCase(email)).forEach(u -> u.passwordHash = hash);
        return (Requests) AppHost.login(email, PASSWORD);
    }

    private static SelectSlot openSlots(Requests requests, int position) {
        canteenButton(requests, position).performClick();
        return (SelectSlot) AppHost.follow(requests);
    }

    private static List<String> items(SelectSlot select) {
        ListView list = select.findViewById(R.id.slotListview);
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    private static void choose(SelectSlot select, int index, Requests requests) {
        ListView list = select.findViewById(R.id.slotListview);
        list.performItemClick(list.getAdapter().getView(index, null, list), index, index);
        AppHost.returnResult(select, requests);
    }

    /** The slot rows of the resource popup the card opened. */
    private static List<View> slotRows() {
        AppHost.idle();
        List<View> rows = new ArrayList<>();
        collectRows(ShadowDialog.getLatestDialog().getWindow().getDecorView(), rows);
        return rows;
    }

    // A row is the layout whose own children hold the state button
    private static void collectRows(View view, List<View> rows) {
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
        Button ok = ((AlertDialog) popup).getButton(DialogInterface.BUTTON_POSITIVE);
        ok.performClick();
        AppHost.idle();
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private static int drawableOf(View view) {
        return shadowOf(view.getBackground()).getCreatedFromResId();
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

    /** The first card after today whose canteen can be booked. */
    private static int nextWorkingDay(Requests requests) {
        List<DateTime> days = requests.modelRequestsRecyclerView.dateList;
        for (int i = requests.positionOfCurrentDate + 1; i < days.size(); i++) {
            if (requests.IsWorking(days.get(i), true) && requests.canteenManager.IsCanteenButtonEnabled(days.get(i), true)) return i;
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

    private static Button canteenButton(Requests requests, int position) {
        return card(requests, position).findViewById(R.id.canteenButton);
    }

    private static State.CanteenReservation canteenReservation(String email, LocalDate day) {
        return Backend.state().canteenReservations.stream().filter(r -> r.email.equals(email) && r.day.equals(day)).findFirst().orElse(null);
    }

    private static State.ResourceReservation resourceReservation(String email, LocalDate day) {
        return Backend.state().resourceReservations.stream().filter(r -> r.email.equals(email) && r.day.equals(day)).findFirst().orElse(null);
    }

    private static String lastMail(String email, String kind) {
        List<State.Mail> mails = Backend.state().mailsTo(email);
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).kind.equals(kind)) return mails.get(i).body;
        }
        throw new AssertionError("no " + kind + " mail to " + email);
    }
}
