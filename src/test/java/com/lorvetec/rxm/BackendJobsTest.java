/*
 * Robolectric tests that run MainActivity and its background work against a local BackendServer
 * loaded from a JSON data file. Before each test the server's URL is committed as base_url and
 * app.onCreate runs again. Each test then saves credentials, opens the home screen and polls with
 * await until the asynchronous result arrives. The devices 100001, 100002 and 999999 act as known,
 * blocked and unknown only because of what that data file holds.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebView;

import app.client.AppConfig;
import app.client.AuthHelper;
import backend.BackendServer;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class BackendJobsTest {
    private BackendServer backend;
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void startBackend() throws Exception {
        // Port 0 lets the server take any free port; start() returns the base URL that gets
        // stored.
        backend = new BackendServer(new File("stubs/backend-data.json"), 0);
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("base_url", backend.start()).commit();
        // onCreate runs only after base_url is committed, so anything the application reads at
        // startup sees the local server and not a default one.
        app.onCreate();
        // From SDK 33 on, posting notifications needs this permission; without it the reminder
        // test would count no notifications.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
    }

    @After
    public void stopBackend() {
        backend.stop();
    }

    /**
     * Checks up to 200 times, 25 ms apart (about 5 seconds in all), idling the main looper between
     * checks so results that background threads post to the UI thread get to run. If the condition
     * still fails, the closing assertTrue fails the test.
     */
    private static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(25);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    /**
     * The PIN "1234" is the one the access key is saved under; takeReceipt later submits it as the
     * correct PIN and "9999" as a wrong one.
     */
    private MainActivity startHome(String deviceId, String accessKey, String weakKey) {
        AuthHelper.saveCredentials(app, deviceId, accessKey, weakKey, "1234");
        return AppStartTest.start();
    }

    /**
     * A successful check-in is detected by pharmacy_name appearing in the "main" preferences.
     */
    private boolean pharmacySaved() {
        return app.getSharedPreferences("main", Context.MODE_PRIVATE).contains("pharmacy_name");
    }

    @Test
    public void checkInSavesPharmacyAndPushToken() throws Exception {
        startHome("100001", "0123456789abcdef0123456789abcdef", "5b2e0c6f9a7d4e3b8c1f2a6d9e0b4c7a");
        await(this::pharmacySaved);
        assertEquals("Main Street Pharmacy", AppConfig.getPharmacyName(app));
        assertEquals(0xFF1565C0, AppConfig.getPrimaryColor(app));
        assertEquals("circles", AppConfig.getLayout());
        // The token kept locally in "push_token" must equal what the backend recorded for the
        // device, which shows the check-in sent it.
        assertEquals(app.getSharedPreferences("push_token", Context.MODE_PRIVATE).getString("token", null),
                backend.getDevice("100001").getString("push_token"));
    }

    @Test
    public void unknownDeviceIsSentToDefunctPage() throws Exception {
        MainActivity activity = startHome("999999", "0123456789abcdef0123456789abcdef", "x");
        await(() -> AppConfig.defunctUrl.equals(AppStartTest.loadedUrl(activity)));
        // For an unknown device, check-in saves no pharmacy.
        assertFalse(pharmacySaved());
    }

    @Test
    public void blockedDeviceIsSentToBlockPage() throws Exception {
        MainActivity activity = startHome("100002", "fedcba9876543210fedcba9876543210", "e4d7c1a09b3f6e2d5c8a7b1f0e9d3c6b");
        // The blocked device is sent to the defunct path built from the live baseUrl, and unlike
        // the unknown device its pharmacy is still saved.
        await(() -> (AppConfig.baseUrl + "/mobile/defunct/").equals(AppStartTest.loadedUrl(activity)));
        assertTrue(pharmacySaved());
    }

    @Test
    public void syncRemindersNotifiesDueTimesAndSchedulesNext() throws Exception {
        MainActivity activity = startHome("100001", "0123456789abcdef0123456789abcdef", "5b2e0c6f9a7d4e3b8c1f2a6d9e0b4c7a");
        WebView webView = activity.findViewById(R.id.webview);
        // Clearing the list first makes getNextStartedService return the service started by
        // syncReminders.
        shadowOf(app).clearStartedServices();
        ((JavascriptBridge) shadowOf(webView).getJavascriptInterface("Host")).syncReminders();
        Intent sync = shadowOf(app).getNextStartedService();
        // onHandleIntent is called directly, so the service's work finishes on this thread before
        // the notifications are checked.
        Robolectric.buildService(ReminderService.class, sync).create().get().onHandleIntent(sync);
        shadowOf(Looper.getMainLooper()).idle();

        NotificationManager notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(2, posted.size());
        // The two notifications may be posted in either order, so their texts are compared as a
        // set.
        assertEquals(Set.of("Reminder to take Amoxicillin", "Reminder to take Vitamin D"), Set.of(
                shadowOf(posted.get(0)).getContentText().toString(), shadowOf(posted.get(1)).getContentText().toString()));
        // Tapping a reminder carries remindersUrl in the "url" extra. Handing that intent to the
        // running activity brings up the PIN dialog instead of loading the page at once.
        Intent tap = shadowOf(posted.get(0).contentIntent).getSavedIntent();
        assertEquals(AppConfig.remindersUrl, tap.getStringExtra("url"));
        activity.onNewIntent(tap);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PinDialogFragment);

        AlarmManager alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // SimpleDateFormat parses in the default time zone, and Locale.US only fixes the text
        // format, so the expected alarm is 08:00 local time on that day.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd'T'HH:mm", Locale.US).parse("2030-06-01T08:00").getTime(),
                shadowOf(alarms).getNextScheduledAlarm().getTriggerAtMs());
    }

    /**
     * Takes a receipt photo from start to finish: the PIN is entered, a camera is registered so
     * ACTION_IMAGE_CAPTURE resolves, the provider is set up, addReceipt is called through the
     * bridge, and the test plays the camera by writing a JPEG to the URI in EXTRA_OUTPUT before
     * returning RESULT_OK.
     */
    private MainActivity takeReceipt(String pin) throws Exception {
        MainActivity activity = startHome("100001", "0123456789abcdef0123456789abcdef", "5b2e0c6f9a7d4e3b8c1f2a6d9e0b4c7a");
        activity.onPinSubmitted(pin);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        Robolectric.setupContentProvider(ReceiptProvider.class);

        WebView webView = activity.findViewById(R.id.webview);
        ((JavascriptBridge) shadowOf(webView).getJavascriptInterface("Host")).addReceipt();
        Intent capture = shadowOf(activity).getNextStartedActivityForResult().intent;
        // The camera writes its picture through the URI it was handed.
        try (OutputStream out = app.getContentResolver().openOutputStream(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            // A 1800×1200 picture, 3:2, so the upload size can be checked against it.
            Bitmap.createBitmap(1800, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(activity).receiveResult(capture, Activity.RESULT_OK, null);
        // The thumbnail reaches the page as a data URI inside a javascript: call as soon as the
        // result comes back, before the upload is confirmed.
        assertTrue(AppStartTest.loadedUrl(activity).startsWith("javascript:onReceiptThumbnail('data:image/jpeg;base64,"));
        return activity;
    }

    @Test
    public void receiptIsUploadedAndHandedToPage() throws Exception {
        MainActivity activity = takeReceipt("1234");
        await(() -> "javascript:onReceiptReady('receipt-1')".equals(AppStartTest.loadedUrl(activity)));
        byte[] kept = backend.getUpload("receipt-1");
        Bitmap uploaded = BitmapFactory.decodeByteArray(kept, 0, kept.length);
        // The stored upload is 900×600, half of 1800×1200 with the 3:2 ratio kept. The local
        // receipt file is removed once the upload succeeds.
        assertEquals(900, uploaded.getWidth());
        assertEquals(600, uploaded.getHeight());
        assertFalse(ReceiptProvider.getReceiptFile(app).exists());
    }

    @Test
    public void uploadWithWrongPinFailsAndDeletesReceipt() throws Exception {
        MainActivity activity = takeReceipt("9999");
        // Even when the upload fails with the wrong PIN, the receipt file is deleted.
        await(() -> !ReceiptProvider.getReceiptFile(app).exists());
        // The extra wait and idle give a late onReceiptReady call time to show up before the test
        // asserts it never came.
        Thread.sleep(200);
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(AppStartTest.loadedUrl(activity).startsWith("javascript:onReceiptReady("));
        assertNull(backend.getUpload("receipt-1"));
    }
}
