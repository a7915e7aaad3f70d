/*
 * Robolectric tests that call JavascriptBridge methods directly, the way page JavaScript would
 * through the "Host" interface, and check what changes in MainActivity. startHome saves device
 * 100001 with PIN 1234, starts the home screen and takes the bridge from the WebView shadow.
 * pageCall reads the page callback that a bridge method produced. pressOk confirms a picker dialog
 * that was shown as a tagged DialogFragment.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.ColorDrawable;
import android.location.Location;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;

import androidx.appcompat.view.menu.MenuBuilder;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import app.client.AppConfig;
import app.client.AuthHelper;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostBridgeTest {
    private MainActivity activity;
    private JavascriptBridge host;

    @Before
    public void startHome() {
        AuthHelper.saveCredentials(RuntimeEnvironment.getApplication(), "100001", "0123456789abcdef0123456789abcdef", "weak", "1234");
        activity = AppStartTest.start();
        // The bridge is looked up under the name the page uses, "Host".
        host = (JavascriptBridge) shadowOf((WebView) activity.findViewById(R.id.webview)).getJavascriptInterface("Host");
    }

    private String pageCall() {
        // Idling first lets work the bridge posted to the main thread run, so the URL read is the
        // javascript: callback it produced.
        shadowOf(Looper.getMainLooper()).idle();
        return AppStartTest.loadedUrl(activity);
    }

    private void pressOk(String tag) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
        ((android.app.AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void authHeadersAndCredentials() {
        // The weak header works without a PIN. The full header needs the PIN to be submitted
        // first, and both have the form "basic " + Base64, without line breaks, of "id:key".
        assertEquals("basic " + Base64.encodeToString("100001:weak".getBytes(), Base64.NO_WRAP), host.getWeakAuthHeader());
        activity.onPinSubmitted("1234");
        assertEquals("basic " + Base64.encodeToString("100001:0123456789abcdef0123456789abcdef".getBytes(), Base64.NO_WRAP),
                host.getAuthHeader());

        // storeCredentials replaces all four values. The new access key can be read only with the
        // new PIN "4321", and the cached PIN is cleared, so the user must enter the PIN again.
        host.storeCredentials("200002", "fedcba9876543210fedcba9876543210", "weak2", "4321");
        assertEquals("200002", AuthHelper.getDeviceId(activity));
        assertEquals("weak2", AuthHelper.getWeakAccessKey(activity));
        assertEquals("fedcba9876543210fedcba9876543210", AuthHelper.getAccessKey(activity, "4321"));
        assertNull(activity.getPin());
    }

    @Test
    public void askPinAgainForgetsPinAndAsksAgain() {
        activity.onPinSubmitted("1234");
        activity.showOrders(null);
        assertEquals(AppConfig.ordersUrl, pageCall());
        // Even with a page already open, askPinAgain drops the PIN and brings the PIN dialog back.
        host.askPinAgain();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(0) instanceof PinDialogFragment);
    }

    @Test
    public void pickersHandTheChosenValueToThePage() {
        // Each picker is opened with the current value as a string. Confirming it unchanged sends
        // back the same text, zero padding kept, as in "09:05".
        host.pickDate("2026-03-05");
        pressOk("date");
        assertEquals("javascript:onDatePicked('2026-03-05')", pageCall());
        host.pickTime("09:05");
        pressOk("time");
        assertEquals("javascript:onTimePicked('09:05')", pageCall());
    }

    @Test
    public void menuActionCallsThePageCallback() {
        // The action shows up as the last toolbar menu item titled "Save". Clicking it calls the
        // named page function with an empty string, and the first argument does not appear in that
        // call.
        host.setMenuAction("save/", "Save", "onSave");
        activity.invalidateOptionsMenu();
        shadowOf(Looper.getMainLooper()).idle();
        MenuBuilder menu = (MenuBuilder) ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals("Save", menu.getItem(menu.size() - 1).getTitle());
        menu.performItemAction(menu.getItem(menu.size() - 1), 0);
        assertEquals("javascript:onSave('')", pageCall());
    }

    @Test
    public void setPharmacySavesAndRethemes() {
        // The third argument is a JSON string of settings. Its primary_color recolours the toolbar
        // after the main looper idles.
        host.setPharmacy("code-2", "Riverside Pharmacy", "{\"primary_color\": \"#654321\", \"layout\": \"circles\"}");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("Riverside Pharmacy", AppConfig.getPharmacyName(activity));
        assertEquals("code-2", AppConfig.getPharmacyCode());
        assertEquals(0xFF654321, ((ColorDrawable) activity.findViewById(R.id.toolbar).getBackground()).getColor());
    }

    @Test
    public void mapToastAndPosition() {
        // The map intent uses the "geo:<pos>?q=<pos>(<label>)" form. A matching activity is
        // registered so that startActivity finds a handler.
        Intent geo = new Intent(Intent.ACTION_VIEW, Uri.parse("geo:1.5,2.5?q=1.5,2.5(Store)"));
        ResolveInfo maps = new ResolveInfo();
        maps.activityInfo = new ActivityInfo();
        maps.activityInfo.packageName = "com.example.maps";
        maps.activityInfo.name = "Maps";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(geo, maps);
        host.showMap("1.5,2.5", "Store");
        assertEquals("geo:1.5,2.5?q=1.5,2.5(Store)", shadowOf(activity).getNextStartedActivity().getDataString());

        host.showToast("Saved");
        assertEquals("Saved", ShadowToast.getTextOfLatestToast());

        // With coarse location granted and a last known network fix set, getCurrentPosition
        // reports it with six decimals, as in 1.500000.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(1.5);
        location.setLongitude(2.5);
        location.setTime(1000);
        LocationManager manager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(manager).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, location);
        host.getCurrentPosition();
        assertEquals("javascript:onCurrentPosition(1.500000, 2.500000)", pageCall());
    }
}
