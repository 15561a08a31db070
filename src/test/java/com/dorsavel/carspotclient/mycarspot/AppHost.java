package com.dorsavel.carspotclient.mycarspot;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.CacheDispatcher;
import com.android.volley.NetworkDispatcher;
import com.google.common.hash.Hashing;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.ReflectionHelpers;

import io.socket.thread.EventThread;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.time.Clock;
import java.time.Duration;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import stubs.Backend;
import stubs.State;

/**
 * The host's part of Android for the tests and the start: launches activities, follows the ones
 * they start, hands results back, waits on the main looper, and prints or draws a screen; and the
 * steps and look-ups several tests share (login, the main screen's cards, the backend's state).
 */
public final class AppHost {

    /** The seed customers' time zone. */
    public static final ZoneId PARIS = ZoneId.of("Europe/Paris");

    /** The screens the test has opened, closed by settle(). */
    private static final List<ActivityController<?>> SCREENS = new ArrayList<>();

    private AppHost() {
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        SCREENS.add(controller);
        return controller.get();
    }

    /**
     * Logs in from the login screen as a user would (e-mail, Next, password, Login) and returns
     * the screen the login leads to, opened as Android would.
     */
    public static Activity login(String email, String password) {
        return follow(acceptedLogin(email, password));
    }

    /** The same login on a login screen the test keeps: returns it once it has started the next screen. */
    public static MainActivity acceptedLogin(String email, String password) {
        MainActivity login = passwordScreen(email);
        submit(login, password);
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return login;
    }

    /** The login screen, the e-mail typed and Next pressed, once it asks for the password. */
    public static MainActivity passwordScreen(String email) {
        MainActivity login = launch(MainActivity.class);
        ((EditText) login.findViewById(R.id.EditEmail)).setText(email);
        login.findViewById(R.id.EmailButton).performClick();
        waitFor(() -> login.findViewById(R.id.LoginButton).getVisibility() == View.VISIBLE);
        return login;
    }

    public static void submit(MainActivity login, String password) {
        ((EditText) login.findViewById(R.id.EditPassword)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
    }

    /** A login the backend refuses: returns the message shown; the login screen stays. */
    public static String refusedLogin(String email, String password) {
        MainActivity login = passwordScreen(email);
        submit(login, password);
        waitFor(() -> !message(login).isEmpty());
        if (shadowOf(login).getNextStartedActivity() != null) {
            throw new AssertionError("the refused login started a screen");
        }
        return message(login);
    }

    /** The result message a screen shows, or "" while it shows none. */
    public static String message(Activity activity) {
        TextView result = activity.findViewById(R.id.myTextViewResult);
        return result.getVisibility() == View.VISIBLE ? result.getText().toString() : "";
    }

    public static void logOut(Requests requests) {
        shadowOf(requests).clickMenuItem(R.id.menuLogout);
        idle();
    }

    /** Picks a menu item and opens the screen it starts. */
    public static Activity openFromMenu(Activity screen, int itemId) {
        shadowOf(screen).clickMenuItem(itemId);
        return follow(screen);
    }

    /** Opens the activity the given one starts next, once it has started it (after a backend answer). */
    public static Activity followWhenStarted(Activity from) {
        waitFor(() -> shadowOf(from).peekNextStartedActivity() != null);
        return follow(from);
    }

    /** Opens the activity that the given one started last, as Android would. */
    public static Activity follow(Activity from) {
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            throw new AssertionError(from.getClass().getSimpleName() + " started no activity");
        }
        return open(next);
    }

    public static Activity open(Intent intent) {
        try {
            Class<? extends Activity> target = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, intent).setup();
            SCREENS.add(controller);
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Rotates a screen the test opened: Android saves its state, makes it again and restores it. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T recreate(T screen) {
        ActivityController<?> controller = SCREENS.stream().filter(c -> c.get() == screen).findFirst().orElseThrow();
        controller.recreate();
        idle();
        return (T) controller.get();
    }

    /** Hands the result the child set when it finished to the activity that started it. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : child.getIntent();
        shadowOf(parent).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
    }

    /**
     * Ends a test with nothing of its screens pending (AppTestRunner calls it after each test), so
     * that no answer reaches the next test: waits until every backend call has been answered on the
     * main looper, closes the screens (Requests closes its live connection) and lets the live
     * connection's event thread finish what it was handing on.
     */
    public static void settle() throws InterruptedException {
        waitFor(() -> backendCallsAnswered() && shadowOf(Looper.getMainLooper()).isIdle());
        SCREENS.forEach(ActivityController::close);
        SCREENS.clear();
        CountDownLatch drained = new CountDownLatch(1);
        EventThread.exec(drained::countDown);
        drained.await(5, TimeUnit.SECONDS);
        idle();
    }

    /** Every Volley dispatcher thread waits for a request, and none is queued for it. */
    private static boolean backendCallsAnswered() {
        for (Map.Entry<Thread, StackTraceElement[]> thread : Thread.getAllStackTraces().entrySet()) {
            if (!(thread.getKey() instanceof NetworkDispatcher || thread.getKey() instanceof CacheDispatcher)) continue;
            if (Arrays.stream(thread.getValue()).noneMatch(frame -> frame.getMethodName().equals("take"))) return false;
            for (Field field : thread.getKey().getClass().getDeclaredFields()) {
                if (BlockingQueue.class.isAssignableFrom(field.getType())
                        && !((BlockingQueue<?>) ReflectionHelpers.getField(thread.getKey(), field.getName())).isEmpty()) return false;
            }
        }
        return true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds (the backend answers on other threads). */
    public static void waitFor(BooleanSupplier condition) {
        long deadline = System.currentTimeMillis() + 20000;
        while (true) {
            idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    public static List<String> items(ListView list) {
        List<String> items = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(String.valueOf(list.getAdapter().getItem(i)));
        return items;
    }

    /** Pulls a screen down to refresh it, as the user's swipe would. */
    public static void pull(SwipeRefreshLayout swipe) {
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
    }

    /** Taps, on a space type screen, the type whose name starts with the given string. */
    public static void chooseSpaceType(Activity select, int nameId) {
        LinearLayout cars = select.findViewById(R.id.carsListview);
        for (int i = 0; i < cars.getChildCount(); i++) {
            if (text(cars.getChildAt(i), R.id.textSpace).startsWith(select.getString(nameId))) cars.getChildAt(i).performClick();
        }
    }

    // ---- the main screen's cards ----

    /** The card at a position of a screen's carousel (the main screen's or the availabilities'), laid out. */
    public static View card(Activity screen, int position) {
        RecyclerView carousel = screen.findViewById(R.id.carousel);
        carousel.scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        carousel.measure(View.MeasureSpec.makeMeasureSpec(carousel.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(carousel.getHeight(), View.MeasureSpec.EXACTLY));
        carousel.layout(carousel.getLeft(), carousel.getTop(), carousel.getRight(), carousel.getBottom());
        RecyclerView.ViewHolder holder = carousel.findViewHolderForAdapterPosition(position);
        if (holder == null) {
            throw new AssertionError("no card at " + position);
        }
        return holder.itemView;
    }

    /** The AM or PM button of the parking block the card shows (all-day or half-day). */
    public static View parkingButton(Requests requests, int position, boolean morning) {
        View card = card(requests, position);
        View block = card.findViewById(R.id.parkingButtonAllDay);
        if (block.getVisibility() != View.VISIBLE) block = card.findViewById(R.id.parkingButtonHalfDay);
        return block.findViewById(morning ? R.id.buttonAM : R.id.buttonPM);
    }

    /** The first card after today whose morning parking can be booked. */
    public static int nextWorkingDay(Requests requests) {
        List<DateTime> days = requests.modelRequestsRecyclerView.dateList;
        DateTime now = new DateTime(requests.serverData.customerDateTime, DateTimeZone.forID(requests.serverData.mySubscription.timeZoneNameOlson));
        for (int i = 0; i < days.size(); i++) {
            if (days.get(i).toLocalDate().isAfter(now.toLocalDate()) && requests.parkingManager.isParkingButtonEnabled(days.get(i), true)) {
                return i;
            }
        }
        throw new AssertionError("no bookable day");
    }

    public static LocalDate localDate(Requests requests, int position) {
        return LocalDate.parse(requests.modelRequestsRecyclerView.dateList.get(position).toString().substring(0, 10));
    }

    /** Waits until the main screen's submit and its mails are answered and the screen is loaded again. */
    public static void waitForSubmit(Requests requests) {
        waitFor(() -> requests.pendingSubmitCalls == 0 && requests.pendingEmailCalls <= 0
                && requests.findViewById(R.id.requestsLoadingLayout).getVisibility() == View.GONE);
    }

    /** Confirms the deletion screen the main screen opened on submit and hands its result back. */
    public static void confirmDeletion(Requests requests) {
        ConfirmReservationDeletion confirm = (ConfirmReservationDeletion) follow(requests);
        confirm.findViewById(R.id.deleteReservationsButtonDelete).performClick();
        returnResult(confirm, requests);
    }

    // ---- the backend's state and time ----

    /** An Acme user's morning parking request put straight into the backend, as if made elsewhere. */
    public static State.ParkingRequest addParkingRequest(String email, LocalDate day) {
        State.ParkingRequest request = new State.ParkingRequest();
        request.id = "test-" + email + "-" + day;
        request.customer = "Acme";
        request.email = email;
        request.day = day;
        request.morning = true;
        request.createdAt = Backend.clock.instant();
        Backend.state().parkingRequests.add(request);
        return request;
    }

    public static State.ParkingRequest parkingRequest(String email, LocalDate day, boolean morning) {
        return Backend.state().parkingRequests.stream().filter(r -> r.email.equals(email) && r.day.equals(day) && r.morning == morning).findFirst().orElse(null);
    }

    /** The body of the last mail of that kind sent to the user. */
    public static String lastMail(String email, String kind) {
        List<State.Mail> mails = Backend.state().mailsTo(email);
        for (int i = mails.size() - 1; i >= 0; i--) {
            if (mails.get(i).kind.equals(kind)) return mails.get(i).body;
        }
        throw new AssertionError("no " + kind + " mail to " + email);
    }

    public static String sha1(String password) {
        return Hashing.sha1().hashString(password, StandardCharsets.UTF_8).toString();
    }

    /** Sets the backend's "now", and so the app's, to that time in Paris (set Backend.clock back after the test). */
    public static void setClock(LocalDate day, int hour, int minute) {
        Backend.clock = Clock.fixed(day.atTime(hour, minute).atZone(PARIS).toInstant(), PARIS);
    }

    /** Sets the clock to that time today in Paris, or on the next working day when today is none. */
    public static void fixClockOnAWorkingDay(int hour, int minute) {
        LocalDate day = LocalDate.now(PARIS);
        setClock(day.getDayOfWeek().getValue() > 5 ? nextWorkingDay(day) : day, hour, minute);
    }

    /** The next day from Monday to Friday. */
    public static LocalDate nextWorkingDay(LocalDate day) {
        do {
            day = day.plusDays(1);
        } while (day.getDayOfWeek().getValue() > 5);
        return day;
    }

    /** The visible texts and controls of a screen, one a line. */
    public static String describe(Activity activity) {
        StringBuilder text = new StringBuilder(activity.getClass().getSimpleName()).append('\n');
        describe(activity.getWindow().getDecorView(), text);
        return text.toString();
    }

    private static void describe(View view, StringBuilder text) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && (((TextView) view).getText().length() > 0 || view instanceof EditText)) {
            String kind = view instanceof CompoundButton ? "check" : view instanceof Button ? "button" : view instanceof EditText ? "field" : "text";
            String name = view.getId() == View.NO_ID ? "" : view.getResources().getResourceEntryName(view.getId());
            CharSequence value = view instanceof EditText && ((TextView) view).getText().length() == 0 ? ((TextView) view).getHint() : ((TextView) view).getText();
            text.append(String.format("[%s%s] %s%s%n", kind, name.isEmpty() ? "" : " " + name, value, view.isEnabled() ? "" : " (disabled)"));
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }

    public static File screenshot(Activity activity, String name) throws Exception {
        View root = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        File file = new File(System.getProperty("screenshots.dir", "target/screenshots"), name + ".png");
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }
}
