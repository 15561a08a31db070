/*
 * Drives the incident report screen, the Firebase messaging service and the server settings screen
 * under Robolectric, then checks what reached the replacement backend's State. Each test starts
 * from a reset backend, logs in or launches through AppHost, acts on views, and waits or idles
 * before reading State or Robolectric shadows. The takeCameraPhoto helper grants only the camera,
 * registers a camera app, writes a rotated JPEG through the app's FileProvider URI and returns the
 * chooser dialog, so callers can wait for a newer one. The image helper builds JPEG bytes, and
 * decode checks and decodes the Base64 picture the backend stored.
 */
package com.dorsavel.carspotclient.mycarspot;

import static com.dorsavel.carspotclient.mycarspot.AppHost.text;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Base64;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.exifinterface.media.ExifInterface;

import com.dorsavel.carspotclient.mycarspot.managers.FirebaseMessagingManager;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Map;

import stubs.Backend;
import stubs.State;

/**
 * Reporting an incident, push notifications and the test/production switch, through
 * the app against the replacement backend.
 */
@RunWith(AppTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class IncidentPushInfraTest {

    /**
     * Backend state is reached through static calls and shared by every test, so it is reset
     * first; otherwise incidents and push tokens from one test would stay in the lists that later
     * tests count.
     */
    @Before
    public void resetBackend() {
        Backend.reset();
    }

    @Test
    public void aSpotHolderReportsATakenSpotWithACameraPhoto() throws Exception {
        // Alice holds a space today, so the screen offers to request a new one
        State state = Backend.state();
        // A request for today that is validated and has a spot is what this test sets up before
        // opening the report screen; the gallery test, which adds none, finds the new-space
        // checkbox GONE.
        State.ParkingRequest held = AppHost.addParkingRequest("alice@acme.example", State.today(state.customer("Acme")));
        held.validated = true;
        held.spotId = "spot-a03";
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        IncidentReport report = (IncidentReport) AppHost.openFromMenu(requests, R.id.menuIncidentReport);
        CheckBox newSpot = report.findViewById(R.id.requestNewSpace);
        assertEquals(View.VISIBLE, newSpot.getVisibility());
        // Ticking the box fills the title and description with fixed texts, which are compared
        // with the string resources rather than with literals.
        newSpot.performClick();
        assertEquals(report.getString(R.string.requireNewSpaceIncidentTitle), text(report, R.id.EditIncidentTitle));
        assertEquals(report.getString(R.string.requireNewSpaceIncidentDescription), text(report, R.id.EditIncidentDescription));

        // The chooser dialog is kept so the wait after sending can tell when a newer dialog, the
        // confirmation, has replaced it.
        Dialog source = takeCameraPhoto(report);
        assertEquals(View.VISIBLE, report.findViewById(R.id.imageview).getVisibility());

        report.findViewById(R.id.SendReport).performClick();
        // Sending goes to the backend asynchronously, so the test polls until the latest dialog is
        // no longer the photo-source chooser.
        AppHost.waitFor(() -> ShadowDialog.getLatestDialog() != source);
        AlertDialog sent = (AlertDialog) ShadowDialog.getLatestDialog();
        // With the new-space box ticked, the message joins the sent text and the new-space text
        // with one blank line between them.
        assertEquals(report.getString(R.string.IncidentReportSent) + "\n\n" + report.getString(R.string.IncidentReportRequireNewSpace),
                ((TextView) sent.findViewById(android.R.id.message)).getText().toString());
        sent.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idle();
        // Confirming the dialog is what finishes the report screen; idle lets that click be
        // handled first.
        assertTrue(report.isFinishing());

        assertEquals(1, state.incidents.size());
        State.Incident incident = state.incidents.get(0);
        assertEquals("alice@acme.example", incident.email);
        assertEquals(report.getString(R.string.requireNewSpaceIncidentTitle), incident.title);
        assertTrue(incident.requestNewSpot);
        assertEquals("image.jpeg", incident.pictureName);
        // The shot was written 64 wide and 48 high with EXIF rotate-90, so a stored picture of
        // 48x64 shows that the app turned it before encoding.
        Bitmap picture = decode(incident.pictureBase64);
        assertEquals(48, picture.getWidth());
        assertEquals(64, picture.getHeight());
    }

    @Test
    public void aPhotoPickedFromTheGalleryIsSentWithTheReport() throws Exception {
        Requests requests = (Requests) AppHost.login("alice@acme.example", "Alice-pass1");
        IncidentReport report = (IncidentReport) AppHost.openFromMenu(requests, R.id.menuIncidentReport);
        // Without a held space for today the new-space option stays hidden.
        assertEquals(View.GONE, report.findViewById(R.id.requestNewSpace).getVisibility());
        ((EditText) report.findViewById(R.id.EditIncidentTitle)).setText("Broken barrier");
        ((EditText) report.findViewById(R.id.EditIncidentDescription)).setText("The exit barrier stays down.");
        // A camera photo first, then the user picks another image instead
        takeCameraPhoto(report);
        // Item 0 of the source chooser starts the gallery pick; takeCameraPhoto uses item 1 for
        // the camera.
        report.findViewById(R.id.myTextViewTakePicture).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        ShadowActivity.IntentForResult pick = shadowOf(report).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        // The gallery hands back a content URI (Robolectric's MediaStore decodes it as a 100x100 stand-in)
        shadowOf(report).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://com.example.gallery/images/42")));
        // Idle lets the app load the picked image before the report is sent.
        AppHost.idle();

        report.findViewById(R.id.SendReport).performClick();
        // No dialog reference is kept here, so the wait is on the backend's incident list.
        AppHost.waitFor(() -> !Backend.state().incidents.isEmpty());
        State.Incident incident = Backend.state().incidents.get(0);
        assertEquals("Broken barrier", incident.title);
        assertEquals("The exit barrier stays down.", incident.description);
        assertFalse(incident.requestNewSpot);
        // A width of 100 rather than 48 shows that the picked image replaced the earlier camera
        // photo.
        assertEquals(100, decode(incident.pictureBase64).getWidth());
    }

    @Test
    public void anEmptyTitleOrDescriptionIsRefusedAndNothingIsSent() {
        // Launched directly without a login, since the empty-field checks never reach the backend.
        IncidentReport report = AppHost.launch(IncidentReport.class);
        TextView result = report.findViewById(R.id.myTextViewResult);

        // With both fields empty the result text shows the mandatory-fields message.
        report.findViewById(R.id.SendReport).performClick();
        assertEquals(View.VISIBLE, result.getVisibility());
        assertEquals(report.getString(R.string.AllFieldsAreMandatory), result.getText().toString());

        ((EditText) report.findViewById(R.id.EditIncidentTitle)).setText("Broken barrier");
        // A title alone is still refused; after idling, the send button is still enabled and the
        // backend has no incident.
        report.findViewById(R.id.SendReport).performClick();
        AppHost.idle();
        assertEquals(View.VISIBLE, result.getVisibility());
        assertTrue(report.findViewById(R.id.SendReport).isEnabled());
        assertTrue(Backend.state().incidents.isEmpty());
    }

    @Test
    public void aNewTokenIsRegisteredAndAMessageShowsANotificationThatOpensTheApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // What Firebase's start-up provider does on a device
        FirebaseApp.initializeApp(app);
        // The service is built directly, so the test calls onNewToken and onMessageReceived by
        // hand.
        FirebaseMessagingManager service = Robolectric.buildService(FirebaseMessagingManager.class).create().get();

        // Before anyone logs in the token is only kept on the device
        service.onNewToken("token-at-install");
        // SharvyModel reads the token back from the app's preferences.
        assertEquals("token-at-install", new SharvyModel().getTokenInPreferences(app));
        AppHost.login("alice@acme.example", "Alice-pass1");
        service.onNewToken("token-after-login");
        // After login the registration reaches the backend asynchronously; a single entry holding
        // the post-login token and Alice's e-mail is expected.
        AppHost.waitFor(() -> !Backend.state().pushTokens.isEmpty());
        assertEquals(1, Backend.state().pushTokens.size());
        State.PushToken registered = Backend.state().pushTokens.get(0);
        assertEquals("token-after-login", registered.token);
        assertEquals("alice@acme.example", registered.email);
        assertEquals("37", registered.appVersion);

        // The bundle carries a sender, a title and a body in the key form that RemoteMessage reads
        // for a notification.
        Bundle message = new Bundle();
        message.putString("from", "123456789012");
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Space allocated");
        message.putString("gcm.n.body", "A-03 is yours tomorrow morning.");
        service.onMessageReceived(new RemoteMessage(message));

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // The lookup needs both the tag SHARVY and the id 10 to match, and returns null otherwise.
        Notification shown = shadowOf(notifications).getNotification("SHARVY", 10);
        assertNotNull(shown);
        assertEquals("Space allocated", shown.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("A-03 is yours tomorrow morning.", shown.extras.getString(Notification.EXTRA_TEXT));
        String channelId = app.getString(R.string.default_notification_channel_id);
        assertEquals(channelId, shown.getChannelId());
        NotificationChannel channel = notifications.getNotificationChannel(channelId);
        // The channel sound must be the app's raw resource URI; reading both streams then shows
        // that the URI resolves to the same bytes as notification_sound.
        Uri sound = Uri.parse("android.resource://" + app.getPackageName() + "/" + R.raw.notification_sound);
        assertEquals(sound, channel.getSound());
        try (InputStream played = app.getContentResolver().openInputStream(channel.getSound());
             InputStream raw = app.getResources().openRawResource(R.raw.notification_sound)) {
            assertArrayEquals(raw.readAllBytes(), played.readAllBytes());
        }

        // Sending the content intent is what a tap does; Robolectric records the started activity
        // on the application's shadow.
        PendingIntent tap = shown.contentIntent;
        tap.send();
        Intent opened = shadowOf(app).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), opened.getComponent().getClassName());
        // Besides naming MainActivity, the intent must actually open as one through AppHost.
        assertTrue(AppHost.open(opened) instanceof MainActivity);
    }

    @Test
    public void theServerSettingsSwitchTheNextStartToTheTestServerAndBack() {
        MainActivity login = AppHost.launch(MainActivity.class);
        // Against the production server the debug text stays hidden.
        assertEquals(View.GONE, login.findViewById(R.id.debugTextview).getVisibility());

        Infrastructure settings = openServerSettings(login);
        CheckBox production = settings.findViewById(R.id.infraCheckBox);
        // Checked means production; unticking saves at once, as the toast confirms.
        assertTrue(production.isChecked());
        production.performClick();
        assertEquals(settings.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        settings.finish();

        // The next start talks to the test server, which answers the login
        MainActivity next = AppHost.launch(MainActivity.class);
        // The static server host is read only after a new launch, so the switch takes effect at
        // the next start.
        assertEquals("test.parkingservice.example", SharvyModel.MCS_SERVER);
        assertEquals(View.VISIBLE, next.findViewById(R.id.debugTextview).getVisibility());
        assertTrue(AppHost.login("alice@acme.example", "Alice-pass1") instanceof Requests);
        // Logging in does not change the chosen host.
        assertEquals("test.parkingservice.example", SharvyModel.MCS_SERVER);

        settings = openServerSettings(AppHost.launch(MainActivity.class));
        production = settings.findViewById(R.id.infraCheckBox);
        // The saved choice is now shown unticked, and ticking it switches back to production for
        // the next launch.
        assertFalse(production.isChecked());
        production.performClick();
        settings.finish();
        MainActivity back = AppHost.launch(MainActivity.class);
        assertEquals("app.parkingservice.example", SharvyModel.MCS_SERVER);
        assertEquals(View.GONE, back.findViewById(R.id.debugTextview).getVisibility());
    }

    // ---- helpers ----

    /**
     * Takes a 64x48 shot with the phone upright (the app turns it as its EXIF says), after granting
     * the camera alone, as recent Android versions do; returns the source dialog.
     */
    private static Dialog takeCameraPhoto(IncidentReport report) throws Exception {
        // Each test has its own files directory, while FileProvider keeps the roots it found first
        Field roots = FileProvider.class.getDeclaredField("sCache");
        // The cache field is private and static, so reflection is needed; clearing it makes the
        // next URI use this test's files directory.
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
        Application app = RuntimeEnvironment.getApplication();
        // A camera activity is registered for ACTION_IMAGE_CAPTURE so the capture intent has an
        // activity to resolve to.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "com.example.camera.Capture";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // Before any permission result, the take-picture button is disabled.
        assertFalse(report.findViewById(R.id.takePictureButton).isEnabled());
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA);
        // Only CAMERA is granted and both storage permissions are denied; the button being enabled
        // afterwards shows that the camera alone is enough.
        report.onRequestPermissionsResult(0, new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertTrue(report.findViewById(R.id.takePictureButton).isEnabled());

        // The camera writes its photo where the app's FileProvider told it to
        report.findViewById(R.id.takePictureButton).performClick();
        Dialog source = ShadowDialog.getLatestDialog();
        ((AlertDialog) source).getListView().performItemClick(null, 1, 1);
        ShadowActivity.IntentForResult capture = shadowOf(report).getNextStartedActivityForResult();
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // The output URI carries the app's FileProvider authority, so the write below lands in a
        // file the app owns.
        assertEquals("com.dorsavel.carspotclient.fileprovider", output.getAuthority());
        // The JPEG goes through a temporary file because ExifInterface edits a file path; the
        // rotate-90 tag is then copied along with the bytes.
        File shot = File.createTempFile("shot", ".jpg");
        Files.write(shot.toPath(), image(64, 48));
        ExifInterface exif = new ExifInterface(shot.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // Writing through the content resolver with the given URI is what a camera app does with
        // EXTRA_OUTPUT.
        try (OutputStream out = report.getContentResolver().openOutputStream(output)) {
            out.write(Files.readAllBytes(shot.toPath()));
        }
        // The result carries no data; the app has to read the file it named in EXTRA_OUTPUT.
        shadowOf(report).receiveResult(capture.intent, Activity.RESULT_OK, null);
        AppHost.idle();
        return source;
    }

    private static Infrastructure openServerSettings(MainActivity login) {
        ArrayList<View> links = new ArrayList<>();
        // The settings link is found by its label text; with no match, get(0) throws and the test
        // fails.
        login.getWindow().getDecorView().findViewsWithText(links, login.getString(R.string.labelServerSettings), View.FIND_VIEWS_WITH_TEXT);
        links.get(0).performClick();
        // AppHost.follow returns the activity that the click started.
        return (Infrastructure) AppHost.follow(login);
    }

    private static byte[] image(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // A solid red fill compressed at quality 90; callers check only the dimensions, not the
        // colours.
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private static Bitmap decode(String base64) {
        byte[] jpeg = Base64.decode(base64, Base64.DEFAULT);
        // The first two bytes must be the JPEG start-of-image marker, so the stored picture is
        // JPEG whichever source it came from.
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        return BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    }
}
