/*
 * Robolectric tests for which page MainActivity shows at launch, decided by what sits in the
 * "main" shared preferences and on the clipboard. start builds a fresh activity and runs it
 * through its whole setup, loadedUrl reads the last URL the WebView shadow recorded, and
 * saveDevice writes a registered device straight into preferences so the home layout is chosen
 * instead of the welcome page. The other test classes call start and loadedUrl too, so a change
 * here changes them as well.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.webkit.WebView;

import app.client.AppConfig;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * setup() drives create, start, resume and visible, so whatever onCreate decides has already
     * happened when get() returns. Each call makes a new activity, while preferences and clipboard
     * persist for the rest of the test.
     */
    static MainActivity start() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /**
     * Reads the shadow's record of the last loadUrl call instead of a rendered page, so
     * javascript: URLs posted to the page are reported too.
     */
    static String loadedUrl(MainActivity activity) {
        return shadowOf((WebView) activity.findViewById(R.id.webview)).getLastLoadedUrl();
    }

    /**
     * commit() writes synchronously, so the values are in place before start() reads them. The
     * colour is a "#RRGGBB" string, and the home test expects it back as an opaque ARGB int:
     * "#123456" becomes 0xFF123456.
     */
    static void saveDevice(String color) {
        RuntimeEnvironment.getApplication().getSharedPreferences("main", Context.MODE_PRIVATE).edit()
                .putString("device_id", "100001").putString("weak_access_key", "weak")
                .putString("pharmacy_name", "Main Street Pharmacy").putString("primary_color", color).commit();
    }

    private static void copy(String text) {
        ((ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE))
                .setPrimaryClip(ClipData.newPlainText("", text));
    }

    @Test
    public void firstLaunchShowsWelcomePage() {
        MainActivity activity = start();
        assertEquals(AppConfig.welcomeUrl, loadedUrl(activity));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.settings_button).getVisibility());
    }

    @Test
    public void recoveryCodeOnClipboardOpensRecoverPageOnce() {
        // Sixteen digits after "recovery:" open the recover page with the digits as the recovery
        // query parameter. The second start() runs without copying again, and the welcome page it
        // gets shows the code is acted on only once.
        copy("recovery:1234567890123456");
        assertEquals(AppConfig.recoverUrl + "?recovery=1234567890123456", loadedUrl(start()));
        assertEquals(AppConfig.welcomeUrl, loadedUrl(start()));

        // A five-digit code is not accepted, so the launch falls back to the welcome page.
        copy("recovery:12345");
        assertEquals(AppConfig.welcomeUrl, loadedUrl(start()));
    }

    @Test
    public void homeInflatesLayoutAndAppliesPharmacyTheme() {
        saveDevice("#123456");
        MainActivity activity = start();

        assertNotNull(activity.findViewById(R.id.background));
        assertNotNull(activity.findViewById(R.id.news_icon));
        assertEquals("Main Street Pharmacy", activity.getTitle());
        // The pharmacy colour fills both the toolbar background and the status bar.
        assertEquals(0xFF123456, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
        assertEquals(0xFF123456, activity.getWindow().getStatusBarColor());
        // The home layout keeps the WebView and settings button hidden, yet the WebView already
        // loads preloadUrl. Its Authorization header is checked against a fixed literal, so any
        // change to how that header is built fails here.
        assertEquals(View.GONE, activity.findViewById(R.id.webview).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.settings_button).getVisibility());
        WebView webView = activity.findViewById(R.id.webview);
        assertEquals(AppConfig.preloadUrl, shadowOf(webView).getLastLoadedUrl());
        assertEquals("basic MTAwMDAxOndlYWs=", shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
    }
}
