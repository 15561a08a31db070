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
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

/**
 * The host's part of Android for the tests and the start: launches activities, follows the ones
 * they start, hands results back, waits on the main looper, and prints or draws a screen.
 */
public final class AppHost {

    private AppHost() {
    }

    public static <T extends Activity> T launch(Class<T> activityClass) {
        return Robolectric.buildActivity(activityClass).setup().get();
    }

    /**
     * Logs in from the login screen as a user would (e-mail, Next, password, Login) and returns
     * the screen the login leads to, opened as Android would.
     */
    public static Activity login(String email, String password) {
        MainActivity login = launch(MainActivity.class);
        ((EditText) login.findViewById(R.id.EditEmail)).setText(email);
        login.findViewById(R.id.EmailButton).performClick();
        waitFor(() -> login.findViewById(R.id.LoginButton).getVisibility() == View.VISIBLE);
        ((EditText) login.findViewById(R.id.EditPassword)).setText(password);
        login.findViewById(R.id.LoginButton).performClick();
        waitFor(() -> shadowOf(login).peekNextStartedActivity() != null);
        return follow(login);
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
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(target, intent);
            return controller.setup().get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Hands the result the child set when it finished to the activity that started it. */
    public static void returnResult(Activity child, Activity parent) {
        ShadowActivity shadow = shadowOf(child);
        ShadowActivity.IntentForResult started = shadowOf(parent).getNextStartedActivityForResult();
        Intent intent = started != null ? started.intent : child.getIntent();
        shadowOf(parent).receiveResult(intent, shadow.getResultCode(), shadow.getResultIntent());
        idle();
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
