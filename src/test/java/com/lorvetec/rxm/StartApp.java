/*
 * Runs one scripted first start that prints screen state instead of asserting anything. It puts
 * the local server's address in the main prefs and re-runs the application's onCreate. It then
 * builds MainActivity and calls the bridge's storeCredentials as the welcome page would. Next it
 * routes the home URL through the WebViewClient and waits for check-in to store a pharmacy name.
 * The state is printed before and after.
 */
package com.lorvetec.rxm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import app.client.AppConfig;
import backend.BackendServer;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

/**
 * Starts the app as a new user would, with Robolectric as the host: the backend stand-in on this
 * machine, the welcome page, credentials stored by the page, then home and its check-in.
 * Run by name: mvn -B -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() throws Exception {
        // Port 0 lets the system choose a free port. The data file path is relative to the working
        // directory.
        BackendServer backend = new BackendServer(new File("stubs/backend-data.json"), 0);
        Application app = RuntimeEnvironment.getApplication();
        // start() returns the server's base URL. It is stored as base_url before onCreate runs and
        // before the activity is built.
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("base_url", backend.start()).commit();
        // Robolectric has already created the application before the test, so this second call
        // re-runs start-up with base_url in place.
        app.onCreate();
        // The user allows notifications when asked.
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);

        // setup() takes the activity through create, start, resume and visible.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print("Start", activity);

        // What the welcome page does once the user has signed up: store credentials, then go home.
        JSONObject device = backend.getDevice("100001");
        WebView webView = activity.findViewById(R.id.webview);
        // Fetches the object the app registered under the JavaScript name "Host". The cast fails
        // if it is not a JavascriptBridge.
        JavascriptBridge host = (JavascriptBridge) shadowOf(webView).getJavascriptInterface("Host");
        host.storeCredentials(device.getString("device_id"), device.getString("access_key"),
                device.getString("weak_access_key"), "1234");
        // Robolectric's WebView loads no real page, so the link to home is fed straight to the
        // client.
        shadowOf(webView).getWebViewClient().shouldOverrideUrlLoading(webView, AppConfig.homeUrl);
        // Runs the tasks queued on the main looper so far.
        shadowOf(Looper.getMainLooper()).idle();
        // Polls up to 100 times at 50 ms, about 5 seconds, until pharmacy_name appears. If it
        // never does, the test goes on and prints whatever is stored.
        for (int i = 0; i < 100 && !app.getSharedPreferences("main", Context.MODE_PRIVATE).contains("pharmacy_name"); i++) {
            Thread.sleep(50);
        }
        print("Home", activity);
        // The mask drops the alpha byte, so a colour of 0xFF1E88E5 prints as #1E88E5.
        System.out.println("pharmacy saved after check-in: " + AppConfig.getPharmacyName(activity)
                + ", colour " + String.format("#%06X", AppConfig.getPrimaryColor(activity) & 0xFFFFFF)
                + ", layout " + AppConfig.getLayout());
        // Not reached if an earlier step throws, and then the server keeps its port until the JVM
        // exits.
        backend.stop();
    }

    /**
     * Lists, in array order, which of five views are visible. A view the layout lacks is skipped
     * by the null check.
     */
    private static void print(String heading, MainActivity activity) {
        WebView webView = activity.findViewById(R.id.webview);
        StringBuilder visible = new StringBuilder();
        int[] ids = { R.id.loading, R.id.no_internet, R.id.server_error, R.id.webview, R.id.background };
        String[] names = { "loading", "no internet", "server error", "web view", "home" };
        for (int i = 0; i < ids.length; i++) {
            View view = activity.findViewById(ids[i]);
            if (view != null && view.getVisibility() == View.VISIBLE) {
                // A separator goes in only once a name is already present, giving for example
                // "loading, web view".
                visible.append(visible.length() == 0 ? "" : ", ").append(names[i]);
            }
        }
        System.out.println("== " + heading);
        System.out.println("title: " + activity.getTitle());
        System.out.println("visible: " + visible);
        // Robolectric reports the last URL passed to loadUrl here, or null if none was.
        System.out.println("web view URL: " + shadowOf(webView).getLastLoadedUrl());
    }
}
