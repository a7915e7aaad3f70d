/*
 * Exposes native actions to page JavaScript. Most methods forward straight to the owning
 * MainActivity (camera capture, date and time pickers, location, menu, toast, reminder sync, PIN
 * reset). The rest go through AuthHelper and AppConfig to read or store credentials and the chosen
 * pharmacy. The bridge keeps no state of its own beyond the activity reference it is constructed
 * with.
 */
package com.lorvetec.rxm;

import android.content.Intent;
import android.net.Uri;
import android.webkit.JavascriptInterface;

import app.client.AppConfig;
import app.client.AuthHelper;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods shared between the JavaScript environment enabled by the web view and the corresponding
 * native code. These methods may be called directly from JavaScript.
 */
class JavascriptBridge {

    /**
     * Every call is delegated to this activity, so the bridge is only usable while that activity
     * instance exists.
     */
    private final MainActivity activity;

    @JavascriptInterface
    public void addReceipt() {
        activity.launchCameraCapture();
    }

    @JavascriptInterface
    public void askPinAgain() {
        activity.resetAndReload();
    }

    @JavascriptInterface
    public String getAuthHeader() {
        // The header is built from the PIN the activity currently holds, while getWeakAuthHeader
        // below needs no PIN.
        return AuthHelper.getAuthHeader(activity, activity.getPin());
    }

    @JavascriptInterface
    public void getCurrentPosition() {
        activity.requestLocation();
    }

    @JavascriptInterface
    public String getWeakAuthHeader() {
        return AuthHelper.getWeakAuthHeader(activity);
    }

    @JavascriptInterface
    public void pickDate(String initialIsoDate) {
        activity.showDatePicker(initialIsoDate);
    }

    @JavascriptInterface
    public void pickTime(String iso) {
        activity.showTimePicker(iso);
    }

    @JavascriptInterface
    public boolean setMenuAction(String url, String title, String callback) {
        activity.setMenuState(url, title, callback);
        // Always reports success to the page; the return value does not depend on setMenuState.
        return true;
    }

    @JavascriptInterface
    public void setPharmacy(String code, String name, String pharmacyJson) {
        JSONObject details;
        try {
            // pharmacyJson must be JSON object text. Malformed text throws RuntimeException on the
            // bridge thread.
            details = new JSONObject(pharmacyJson);
        } catch (JSONException e) {
            throw new RuntimeException(e);
        }
        // Saving and refreshing happen only after the JSON parses, so malformed text leaves the
        // stored pharmacy unchanged.
        AppConfig.savePharmacy(code, name, details);
        activity.requestRefresh();
    }

    @JavascriptInterface
    public void showMap(String location, String name) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // With location "12.5,-3.1" and name "Main", the URI is geo:12.5,-3.1?q=12.5,-3.1(Main);
        // both strings are inserted as given.
        String uri = "geo:" + location + "?q=" + location + "(" + name + ")";
        intent.setData(Uri.parse(uri));
        // When no installed app can view a geo: URI, the request is dropped silently instead of
        // starting an activity that does not exist.
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }

    @JavascriptInterface
    public void showToast(String toastText) {
        activity.showToast(toastText);
    }

    @JavascriptInterface
    public void storeCredentials(String deviceId, String accessKey, String weakAccessKey, String pin) {
        AuthHelper.saveCredentials(activity, deviceId, accessKey, weakAccessKey, pin);
        // The PIN is cleared on every credential save. News refreshes only when the device id
        // is empty.
        activity.clearPin();
        if (deviceId.equals("")) {
            activity.refreshNews();
        }
    }

    @JavascriptInterface
    public void syncReminders() {
        activity.startReminderSync();
    }

    /**
     * Package-private, and built with the activity whose methods every bridge call uses.
     */
    JavascriptBridge(MainActivity activity) {
        this.activity = activity;
    }
}
