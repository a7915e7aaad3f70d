/*
 * Robolectric tests for moving around a registered MainActivity: home buttons, the toolbar menu,
 * how WebView links are handled, the error and retry views, back navigation and the PIN prompt
 * that guards in-app pages. click finds a view by its visible text and walks up to the first
 * clickable ancestor, because labels often sit inside a clickable container. pinDialog returns the
 * PIN dialog only while it is added, so null means it has been dismissed.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Base64;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;

import app.client.AppConfig;
import app.client.AuthHelper;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;
import java.util.ArrayList;

@RunWith(RobolectricTestRunner.class)
public class NavigationTest {
    private static final String ACCESS_KEY = "0123456789abcdef0123456789abcdef";
    private MainActivity activity;
    private WebView webView;

    @Before
    public void startHome() {
        AuthHelper.saveCredentials(RuntimeEnvironment.getApplication(), "100001", ACCESS_KEY, "weak", "1234");
        activity = AppStartTest.start();
        webView = activity.findViewById(R.id.webview);
    }

    private void click(String text) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first match, so when several views share a text, the one found first in the
        // view tree is clicked.
        View view = found.get(0);
        // Walks up parents until one is clickable; a tree with no clickable ancestor would end in
        // a failed cast at the root.
        while (!view.isClickable()) {
            view = (View) view.getParent();
        }
        view.performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private PinDialogFragment pinDialog() {
        shadowOf(Looper.getMainLooper()).idle();
        return (PinDialogFragment) activity.getSupportFragmentManager().getFragments().stream()
                .filter(f -> f instanceof PinDialogFragment && f.isAdded()).findFirst().orElse(null);
    }

    @Test
    public void homeButtonsOpenTheirPages() {
        click("News");
        assertEquals(AppConfig.newsUrl, AppStartTest.loadedUrl(activity));
        // News opens without a PIN and carries the weak-key Authorization header.
        assertEquals(AuthHelper.getWeakAuthHeader(activity), shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
        click("Contact Us");
        assertEquals(AppConfig.contactsUrl, AppStartTest.loadedUrl(activity));
        click("Settings");
        // Settings is started for a result, while About is started as a plain activity.
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        click("About");
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void linksBackAndErrorViews() {
        WebViewClient client = shadowOf(webView).getWebViewClient();
        // A link under the app's own pages loads in the WebView, and once the page finishes the
        // WebView is shown.
        client.shouldOverrideUrlLoading(webView, AppConfig.newsUrl);
        assertEquals(AppConfig.newsUrl, AppStartTest.loadedUrl(activity));
        client.onPageStarted(webView, AppConfig.newsUrl, null);
        client.onPageFinished(webView, AppConfig.newsUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, webView.getVisibility());

        // A foreign host leaves the app through an external intent, and so do short links under
        // baseUrl + "/j/", even though they share the app's host.
        client.shouldOverrideUrlLoading(webView, "https://elsewhere.example/page");
        assertEquals("https://elsewhere.example/page", shadowOf(activity).getNextStartedActivity().getDataString());
        client.shouldOverrideUrlLoading(webView, AppConfig.baseUrl + "/j/abc");
        Intent shortLink = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, shortLink.getAction());
        assertEquals(AppConfig.baseUrl + "/j/abc", shortLink.getDataString());

        client.onReceivedError(webView, WebViewClient.ERROR_HOST_LOOKUP, "offline", AppConfig.newsUrl);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.no_internet).getVisibility());
        // Loading about:blank first makes the check below prove that Retry reloads the URL that
        // failed and not the one currently shown.
        webView.loadUrl("about:blank");
        click("Retry");
        assertEquals(AppConfig.newsUrl, AppStartTest.loadedUrl(activity));
        client.onPageStarted(webView, AppConfig.newsUrl, null);
        shadowOf(Looper.getMainLooper()).idle();
        // A new page start shows the loading view and hides the offline view.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loading).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.no_internet).getVisibility());

        // The first back press hides the WebView and shows the home background again; a second
        // back press at home finishes the activity.
        activity.onBackPressed();
        assertEquals(View.GONE, webView.getVisibility());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void optionsMenuAtHomeOffersSettingsAndAbout() {
        shadowOf(Looper.getMainLooper()).idle();
        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        // At home the menu holds exactly two items: Settings first, About second.
        assertEquals(2, menu.size());
        menu.performItemAction(menu.getItem(0), 0);
        assertEquals(SettingsActivity.class.getName(), shadowOf(activity).getNextStartedActivityForResult().intent.getComponent().getClassName());
        menu.performItemAction(menu.getItem(1), 0);
        assertEquals(AboutActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void inAppPageAsksPinAndLoadsWithUnmaskedKey() {
        click("Orders");
        androidx.appcompat.app.AlertDialog dialog = (androidx.appcompat.app.AlertDialog) pinDialog().getDialog();
        ((EditText) dialog.findViewById(R.id.pin)).setText("1234");
        assertEquals(AppConfig.ordersUrl, AppStartTest.loadedUrl(activity));
        assertEquals("basic " + Base64.encodeToString(("100001:" + ACCESS_KEY).getBytes(), Base64.NO_WRAP),
                shadowOf(webView).getLastAdditionalHttpHeaders().get("Authorization"));
        assertNull(pinDialog());

        // Under Robolectric, SystemClock.sleep moves the simulated clock forward. One hour and one
        // second later the PIN is asked for again.
        SystemClock.sleep(Duration.ofHours(1).plusSeconds(1).toMillis());
        activity.showReminders(null);
        dialog = (androidx.appcompat.app.AlertDialog) pinDialog().getDialog();
        // Declining the PIN returns to the home background. Cancelling it instead also leaves the
        // activity at home, so one back press finishes it.
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.background).getVisibility());
        activity.showReminders(null);
        pinDialog().getDialog().cancel();
        shadowOf(Looper.getMainLooper()).idle();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
