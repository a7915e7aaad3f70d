/*
 * Checks the app's storage and rule classes on the Robolectric application. It covers migrating
 * credentials from two older preference files when the application starts, masking the access key
 * with the PIN, and expiry of the held PIN. It also covers how URLs are classed, the news store's
 * unread and boundary rules, and the home news icon following the unread flag. Robolectric resets
 * preferences and clock between tests, so each test starts empty.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.webkit.WebView;
import android.widget.ImageView;

import app.client.AppConfig;
import app.client.AuthHelper;
import app.client.ExpiringValue;
import app.client.NewsStore;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {
    /**
     * A 32-character access key, reused so tests can compare what is read back with what was
     * stored.
     */
    private static final String KEY = "0123456789abcdef0123456789abcdef";
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Builds a news reply with one item of the given type and date, tied to order 17. An item of
     * type "order" must target ordersUrl + "17/".
     */
    private static String news(String type, String date) {
        return "{\"news\": [{\"type\": \"" + type + "\", \"title\": \"t\", \"text\": \"x\", \"date\": \"" + date
                + "\", \"order\": {\"id\": \"17\"}}]}";
    }

    @Test
    public void startMigratesOpenSslCredentials() {
        // Set before migration, which runs in onCreate. The expected ids and keys below are
        // asserted only with this ANDROID_ID in place.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        app.getSharedPreferences("openssl_prefs", Context.MODE_PRIVATE).edit()
                .putString("device_id", "U2FsdGVkX18OTP5kqXFOirr/9uqSLdKpl1UdcbWgwZE=")
                .putString("strong_access_key", "U2FshBOcB19/WcSThspDclvkf2AMhv8HvJXTDGgMHdZB/UDAg6vBQ2LdIjF3D/KL\neDEKiFYTxb4WgWNWxEe/Ip==")
                .putString("weak_access_key", "U2EkaTDsD92dNl08lqmO5gY5alK3tTSfx5db8XNVvt0=").commit();
        app.onCreate();
        assertEquals("300003", AuthHelper.getDeviceId(app));
        assertEquals("weak-key-3", AuthHelper.getWeakAccessKey(app));
        // openssl_prefs held no PIN, yet after migration the key is read back with 1234.
        assertEquals(KEY, AuthHelper.getAccessKey(app, "1234"));
    }

    @Test
    public void startMigratesSecurePrefsCredentials() {
        // This older layout stores a device id, an access key and a PIN, but no weak key.
        app.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).edit()
                .putString("device_id", "400004").putString("access_key", KEY).putString("appPin", "2468").commit();
        app.onCreate();
        assertEquals("400004", AuthHelper.getDeviceId(app));
        // With no weak key stored, the migration produces one. The test pins its exact value.
        assertEquals("3eb13c3089da90aecdfb5a5c4c5ca3f82570e247a96b510bf5feed8334e1be02", AuthHelper.getWeakAccessKey(app));
        // The PIN comes over from appPin, so only 2468 unmasks the key.
        assertEquals(KEY, AuthHelper.getAccessKey(app, "2468"));
    }

    @Test
    public void accessKeyIsMaskedWithPin() {
        AuthHelper.saveCredentials(app, "1", KEY, "weak", "1234");
        // The stored form lives under access_key_xor and must differ from the plain key.
        String stored = app.getSharedPreferences("main", Context.MODE_PRIVATE).getString("access_key_xor", null);
        assertNotEquals(KEY, stored);
        assertEquals(KEY, AuthHelper.getAccessKey(app, "1234"));
        // A PIN one digit off yields something other than the key.
        assertNotEquals(KEY, AuthHelper.getAccessKey(app, "1235"));
        // An empty key is stored as an empty string, so masking nothing yields nothing.
        AuthHelper.saveCredentials(app, "1", "", "weak", "1234");
        assertEquals("", app.getSharedPreferences("main", Context.MODE_PRIVATE).getString("access_key_xor", null));
    }

    @Test
    public void pinExpiresAfterAnHourWithoutUse() {
        ExpiringValue pin = new ExpiringValue();
        // Robolectric's SystemClock.sleep advances a fake clock without waiting. The two 59-minute
        // gaps, 118 minutes in all, keep the value, so the hour counts from the last read. The
        // following 61-minute gap exceeds it and gives null.
        pin.setValue("1234");
        SystemClock.sleep(Duration.ofMinutes(59).toMillis());
        assertEquals("1234", pin.getValue());
        SystemClock.sleep(Duration.ofMinutes(59).toMillis());
        assertEquals("1234", pin.getValue());
        SystemClock.sleep(Duration.ofMinutes(61).toMillis());
        assertNull(pin.getValue());
    }

    @Test
    public void urlClasses() {
        assertTrue(AppConfig.isExternalUrl("https://elsewhere.example/"));
        // A link under baseUrl still counts as external, so the path, not only the host, decides.
        assertTrue(AppConfig.isExternalUrl(AppConfig.baseUrl + "/j/x"));
        assertFalse(AppConfig.isExternalUrl(AppConfig.newsUrl));
        assertTrue(AppConfig.isOrderDetailUrl(AppConfig.ordersUrl + "17/"));
        assertFalse(AppConfig.isOrderDetailUrl(AppConfig.ordersUrl));
        assertTrue(AppConfig.isInAppUrl(AppConfig.patientsUrl + "3/"));
        assertTrue(AppConfig.isInAppUrl(AppConfig.closeAccountUrl));
        // closeAccountUrl matches only exactly; one more path segment makes it no longer in-app.
        assertFalse(AppConfig.isInAppUrl(AppConfig.closeAccountUrl + "x/"));
        assertTrue(AppConfig.isWelcomeOrRecoverUrl(AppConfig.recoverUrl + "?recovery=1"));
        assertTrue(AppConfig.isWelcomeOrRecoverUrl(AppConfig.defunctUrl));
        assertTrue(AppConfig.isSectionUrl(AppConfig.storesUrl));
        assertFalse(AppConfig.isSectionUrl(AppConfig.newsUrl + "1/"));
    }

    @Test
    public void newsRules() {
        NewsStore store = new NewsStore(app);
        // A "news" item targets newsUrl and raises the unread flag.
        assertEquals(AppConfig.newsUrl, store.checkNews(news("news", "2026-01-02")).getTargetUrl());
        assertTrue(store.hasUnreadNews());
        store.markNewsRead();
        // Marking the item read and saving the boundary makes the same item return null next time.
        store.saveBoundary();
        assertNull(store.checkNews(news("news", "2026-01-02")));
        assertFalse(store.hasUnreadNews());
        // A later "order" item passes the boundary and targets that order's detail page.
        assertEquals(AppConfig.ordersUrl + "17/", store.checkNews(news("order", "2026-01-03")).getTargetUrl());
        assertTrue(store.hasUnreadNews());
        assertNull(store.checkNews("{\"news\": []}"));
        store.checkNews(null);
        assertEquals(AppConfig.ordersUrl + "17/", store.checkNews(null).getTargetUrl());
        // clearNews drops the unread flag.
        store.clearNews();
        assertFalse(store.hasUnreadNews());
    }

    @Test
    public void homeNewsIconFollowsUnreadFlag() {
        // Credentials are stored before start so the activity opens on home.
        AuthHelper.saveCredentials(app, "100001", KEY, "weak", "1234");
        MainActivity activity = AppStartTest.start();
        ImageView icon = activity.findViewById(R.id.news_icon);
        // getCreatedFromResId tells which drawable resource the icon currently shows.
        assertEquals(R.drawable.news, shadowOf(icon.getDrawable()).getCreatedFromResId());
        // A separate NewsStore on the same application changes the running activity's icon. The
        // flag reaches the activity through shared state, not through this instance.
        new NewsStore(app).checkNews(news("news", "2026-01-02"));
        assertEquals(R.drawable.news_unread, shadowOf(icon.getDrawable()).getCreatedFromResId());

        activity.showNews(null);
        WebView webView = activity.findViewById(R.id.webview);
        // Finishing the news page, then letting 500 ms of looper time pass, must return the icon
        // to the read drawable.
        shadowOf(webView).getWebViewClient().onPageFinished(webView, AppConfig.newsUrl);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(R.drawable.news, shadowOf(icon.getDrawable()).getCreatedFromResId());
    }
}
