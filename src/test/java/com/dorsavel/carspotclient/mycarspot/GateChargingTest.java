/*
 * Tests drive gate opening and charging through the app from login. Gates are opened from today's
 * card, from the gate list in the menu, and for a colleague through delegation; other tests cover
 * a gate's settings screen and the Backend's rules on who may open a gate and when. Before each
 * test the Backend is reset and its clock fixed to 09:00 on the next Monday in the Paris zone; the
 * @After returns it to the system UTC clock. Results are read in two places: the snackbar text,
 * found by walking the window's views, and the Backend's gateOpenings, listed as "gateId email"
 * strings.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.card;
import static com.dorsavel.carspotclient.mycarspot.AppHost.logOut;
import static com.dorsavel.carspotclient.mycarspot.AppHost.returnResult;
import static com.dorsavel.carspotclient.mycarspot.AppHost.setClock;
import static com.dorsavel.carspotclient.mycarspot.AppHost.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowDialog;

import java.time.Clock;
import java.time.DayOfWeek;
import java.time.Duration;
import java.time.LocalDate;
import java.time.temporal.TemporalAdjusters;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import stubs.Backend;
import stubs.State;

/**
 * Gates (jobs 14, 15) and charging (job 21) through the app from login, against the replacement
 * backend and its live socket stand-in. The backend's clock is set to a working Monday morning.
 */
@RunWith(AppTestRunner.class)
public class GateChargingTest {

    @Before
    public void resetBackend() {
        Backend.reset();
        // TemporalAdjusters.next gives the Monday strictly after today, so even when run on a
        // Monday the clock lands a week ahead.
        setClock(LocalDate.now(AppHost.PARIS).with(TemporalAdjusters.next(DayOfWeek.MONDAY)), 9, 0);
    }

    @After
    public void resetClock() {
        Backend.clock = Clock.systemUTC();
    }

    @Test
    public void aGateChosenAmongSeveralOpensFromTodaysCard() {
        // Oscar may open both gates, so the card's gate button opens a SelectGate chooser rather
        // than a gate.
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        gateButton(requests).performClick();
        Activity select = AppHost.follow(requests);
        assertTrue(select instanceof SelectGate);
        ListView list = select.findViewById(R.id.gateListView);
        assertEquals(Arrays.asList("Main gate", "Bike shed"), AppHost.items(list));
        // Position 1 is "Bike shed", the second name listed. The opening runs after the result
        // returns, so the snackbar is awaited.
        list.performItemClick(null, 1, 1);
        returnResult(select, requests);

        AppHost.waitFor(() -> snackbarText(requests) != null);
        assertEquals(requests.getString(R.string.done), snackbarText(requests));
        assertEquals(List.of("gate-bikes oscar@acme.example"), openings());
    }

    @Test
    public void gateManagementListsTheGatesAndOpensOne() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Activity gates = openGates(requests);
        ListView list = gates.findViewById(R.id.gatesListView);
        // row measures and lays out the list first, so both rows exist as children.
        View main = row(list, 0), bikes = row(list, 1);
        assertEquals("Main gate", text(main, R.id.nameGate));
        assertEquals("Bike shed", text(bikes, R.id.nameGate));
        // Online from its keep-alive: the main gate can be opened, the bike shed can't
        assertEquals(View.VISIBLE, main.findViewById(R.id.openGate).getVisibility());
        assertEquals(View.GONE, bikes.findViewById(R.id.openGate).getVisibility());

        main.findViewById(R.id.openGate).performClick();
        AppHost.waitFor(() -> snackbarText(gates) != null);
        assertEquals(gates.getString(R.string.done), snackbarText(gates));
        assertEquals(List.of("gate-main alice@acme.example"), openings());
    }

    @Test
    public void theSettingsOfAConfigurableGateOpenTheModuleScreen() {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        Activity gates = openGates(requests);
        ListView list = gates.findViewById(R.id.gatesListView);
        // The bike shed has an alias on a ShellyPro2 module: not configurable here
        assertFalse(row(list, 1).findViewById(R.id.setting).isEnabled());

        // The settings screen is the module MainActivity of the ui package, a different class from
        // the login MainActivity. Its label is formatted with the gate's id.
        row(list, 0).findViewById(R.id.setting).performClick();
        Activity settings = AppHost.follow(gates);
        assertTrue(settings instanceof com.dorsavel.carspotclient.mycarspot.ui.MainActivity);
        assertEquals(settings.getString(R.string.moduleSettingsGate, "gate-main"),
                text(settings, R.id.moduleSettingsGate));
    }

    @Test
    public void aChargeStartsAndStopsAtTheConnectorOfTodaysCard() {
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        AppHost.waitFor(() -> requests.socket != null && requests.socket.connected());
        // Beside the gate button the idle charging button is compact, without text
        View charging = chargingButton(requests);

        charging.performClick();
        // The vehicle is to be plugged in; the station then starts the charge
        assertEquals(ConnectorPlugInPopup.class.getName(), shadowOf(requests).getNextStartedActivity().getComponent().getClassName());
        AppHost.waitFor(() -> requests.getString(R.string.ChargeStop).equals(chargingText(charging)));
        State.Connector connector = Backend.state().connectors.get(0);
        assertEquals("Charging", connector.Status);
        assertEquals("user-oscar", connector.ChargingUserId);

        // Its power and energy
        View info = ((View) charging.getParent()).findViewById(R.id.chargingInfoLayout);
        assertEquals(View.VISIBLE, info.getVisibility());
        info.performClick();
        Dialog popup = ShadowDialog.getLatestDialog();
        List<String> texts = texts(popup.getWindow().getDecorView());
        // texts gathers every TextView text of the popup, and the assertion message prints them.
        // The power is fixed at 7.40 kW, while the energy is matched only by its two-decimal
        // pattern.
        assertTrue(texts.toString(), texts.contains("7.40 kW"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.matches("\\d+\\.\\d\\d kWh")));
        popup.dismiss();

        // A second tap stops the charge: the connector goes back to Available and the info layout
        // turns INVISIBLE.
        charging.performClick();
        AppHost.waitFor(() -> !requests.getString(R.string.ChargeStop).equals(chargingText(charging)));
        assertEquals("Available", connector.Status);
        assertEquals(View.INVISIBLE, info.getVisibility());
    }

    // ---- the rules of opening ----

    @Test
    public void aGateOpensOnlyWhereItsRulesAllow() {
        // The only gate allowed opens at once
        gate("gate-bikes").users = List.of("olivia@acme.example");
        // Only the main gate remains for Oscar, so the gate button opens it directly without a
        // chooser.
        Requests requests = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        gateButton(requests).performClick();
        AppHost.waitFor(() -> snackbarText(requests) != null);
        assertEquals(requests.getString(R.string.done), snackbarText(requests));
        assertEquals(List.of("gate-main oscar@acme.example"), openings());
        logOut(requests);

        // The bike shed opens only for whoever holds a space today: not for an owner who released his
        gate("gate-bikes").users = null;
        // Two releases, one for the morning and one for the afternoon, free Oscar's space for all
        // of today.
        for (boolean morning : new boolean[] {true, false}) {
            State.Release release = new State.Release();
            release.id = "spot-a01";
            // Today is taken from the Backend's fixed clock in the Paris zone, so it is the same
            // day the Backend judges the request by.
            release.day = LocalDate.now(Backend.clock.withZone(AppHost.PARIS));
            release.morning = morning;
            Backend.state().releases.add(release);
        }
        Requests released = (Requests) AppHost.login("oscar@acme.example", "Oscar-pass1");
        chooseGate(released, "Bike shed");
        AppHost.waitFor(() -> snackbarText(released) != null);
        assertEquals(released.getString(R.string.error), snackbarText(released));
        // A refused opening records nothing, so the list still holds only the first opening.
        assertEquals(1, openings().size());
        logOut(released);

        // and only on working days, also from the gate list
        gate("gate-bikes").online = true;
        // Bike shed is put online so its open button shows in the list; the clock moves to 09:00
        // on the next Saturday.
        setClock(LocalDate.now(AppHost.PARIS).with(TemporalAdjusters.next(DayOfWeek.SATURDAY)), 9, 0);
        Requests weekend = (Requests) AppHost.login("olivia@acme.example", "Olivia-pass1");
        Activity gates = openGates(weekend);
        ListView list = gates.findViewById(R.id.gatesListView);
        View main = row(list, 0).findViewById(R.id.openGate), shed = row(list, 1).findViewById(R.id.openGate);
        shed.performClick();
        // The tapped row's button waits for the answer; the other row's stays usable
        assertFalse(shed.isEnabled());
        assertTrue(main.isEnabled());
        AppHost.waitFor(() -> snackbarText(gates) != null);
        assertEquals(gates.getString(R.string.error), snackbarText(gates));
        // The weekend refusal adds no opening either.
        assertEquals(1, openings().size());
    }

    @Test
    public void aDelegateOpensTheGateForTheColleagueHeActsFor() {
        Requests requests = (Requests) AppHost.login("dana@acme.example", "Dana-pass1");
        // Item 1 of the delegation list is chosen. The wait lasts until the screen has switched to
        // Oscar and finished loading his data.
        Activity select = AppHost.openFromMenu(requests, R.id.menuDelegation);
        ((ListView) select.findViewById(R.id.delegationListView)).performItemClick(null, 1, 1);
        returnResult(select, requests);
        AppHost.waitFor(() -> "oscar@acme.example".equals(requests.myUser.email)
                && requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);

        chooseGate(requests, "Main gate");
        AppHost.waitFor(() -> snackbarText(requests) != null);
        // The opening is filed under the colleague acted for, with the delegate kept as its actor.
        State.GateOpening opening = Backend.state().gateOpenings.get(0);
        assertEquals("oscar@acme.example", opening.email);
        assertEquals("dana@acme.example", opening.actor);
    }

    // ---- helpers ----

    /** The gate list from the menu, once it shows both gates. */
    private static Activity openGates(Requests requests) {
        Activity gates = AppHost.openFromMenu(requests, R.id.menuGates);
        ListView list = gates.findViewById(R.id.gatesListView);
        // The gates load asynchronously; the wait ends once the adapter holds both of them.
        AppHost.waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        return gates;
    }

    private static View gateButton(Requests requests) {
        // The gate button lives in the inflated view stub of today's card. Asserting it is visible
        // makes a test fail here rather than on a silent click.
        View gate = card(requests, requests.positionOfCurrentDate).findViewById(R.id.parkingButtonsViewStubInflated).findViewById(R.id.gateButtonLayout);
        assertEquals(View.VISIBLE, gate.getVisibility());
        return gate;
    }

    private static void chooseGate(Requests requests, String name) {
        gateButton(requests).performClick();
        Activity select = AppHost.follow(requests);
        ListView list = select.findViewById(R.id.gateListView);
        // The position is the index of the name in the list as shown.
        list.performItemClick(null, AppHost.items(list).indexOf(name), 0);
        returnResult(select, requests);
    }

    private static State.Gate gate(String id) {
        // get throws if no gate has this id, failing the test at once.
        return Backend.state().gates.stream().filter(g -> g.id.equals(id)).findFirst().get();
    }

    private static View chargingButton(Requests requests) {
        View charging = card(requests, requests.positionOfCurrentDate).findViewById(R.id.parkingButtonsViewStubInflated).findViewById(R.id.chargingButtonLayout);
        assertEquals(View.VISIBLE, charging.getVisibility());
        return charging;
    }

    private static String chargingText(View charging) {
        return text(charging, R.id.chargingButton);
    }

    /**
     * Depth-first, the view itself first, so the texts come in the order the popup lays them out.
     */
    private static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        if (view instanceof TextView) texts.add(((TextView) view).getText().toString());
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
        }
        return texts;
    }

    /** A row of the list as the screen lays it out. */
    private static View row(ListView list, int position) {
        // After a short idle the list is measured and laid out at its current size, so getChildAt
        // returns rows. Its indexes count visible children, which here start at the first row.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        list.measure(View.MeasureSpec.makeMeasureSpec(list.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(list.getHeight(), View.MeasureSpec.EXACTLY));
        list.layout(list.getLeft(), list.getTop(), list.getRight(), list.getBottom());
        return list.getChildAt(position);
    }

    private static List<String> openings() {
        return Backend.state().gateOpenings.stream().map(o -> o.gateId + " " + o.email).collect(Collectors.toList());
    }

    /** The text of the snackbar the screen shows, or null. */
    private static String snackbarText(Activity activity) {
        // Material's snackbar_text id is searched over the whole window; find returns the first
        // match depth-first, or null when no snackbar is shown.
        View text = find(activity.getWindow().getDecorView(), com.google.android.material.R.id.snackbar_text);
        return text == null ? null : ((TextView) text).getText().toString();
    }

    private static View find(View view, int id) {
        if (view.getId() == id) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), id);
                if (found != null) return found;
            }
        }
        return null;
    }
}
