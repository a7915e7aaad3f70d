/*
 * Runs a WebView app shell whose page history is navStack, a stack of URLs whose top is the page
 * being shown. Links, toolbar buttons, intents and settings results all go through navigateTo,
 * which trims or seeds the stack. navigateTo then calls loadCurrentPage, which picks auth headers
 * or a PIN prompt by URL kind, or shows a native home layout instead of the WebView. WebView
 * callbacks and worker threads post numbered messages to uiHandler, which switches the loading,
 * no-internet and server-error panels on the main thread. Picker, camera, upload and location
 * results go back to the page as JavaScript calls.
 */
package com.lorvetec.rxm;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.location.Location;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.FragmentTransaction;

import app.client.AppConfig;
import app.client.AuthHelper;
import app.client.BadDeviceIdException;
import app.client.ExpiringValue;
import app.client.NewsStore;
import app.client.PharmacyApi;
import app.ui.util.ThemeApplier;
import app.ui.util.ThumbnailEncoder;

import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;
import com.lorvetec.rxmstephensonpharmacy.R;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.Stack;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity implements PinDialogFragment.PinListener, ReceiptUploadTask.UploadCallback, TimePickerFragment.TimeChosenListener, DatePickerFragment.DateChosenListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private WebView webView;
    private NewsStore newsStore;

    /**
     * Holds the PIN entered in PinDialogFragment; loadCurrentPage treats a null value as needing
     * the dialog, and clearPin sets it back to null.
     */
    private ExpiringValue pinHolder = new ExpiringValue();

    /**
     * The top is the current page; loadCurrentPage and the handler read it with peek, so it has to
     * hold at least one URL whenever a load runs.
     */
    private final Stack<String> navStack = new Stack<>();

    /**
     * While true, reaching home inflates the home layout, requests the notification token and
     * loads the preload page; loadCurrentPage sets it back to true whenever no device id exists.
     */
    private boolean firstLoad = true;

    /**
     * The dialog is added without a tag; its answer comes back through onPinSubmitted.
     */
    private void showPinDialog() {
        PinDialogFragment dialog = new PinDialogFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.add(dialog, null);
        ft.commit();
    }

    /**
     * Toolbar action state set by setMenuState; onPageStarted and the home page reset all three,
     * so each page starts with no action item.
     */
    private String menuActionUrl = null;
    private String menuTitle = null;

    private String menuCallback = null;
    /**
     * Written from the check-in worker thread; once non-null it replaces the whole stack on every
     * loadCurrentPage, and nothing in this class sets it back to null.
     */
    private String redirectUrl = null;
    /**
     * Name of the inflated home layout stub; a non-null value means the ViewStub was already
     * inflated, and loadCurrentPage then restarts the activity instead of inflating again.
     */
    private String layoutId = null;

    /**
     * Created on the main thread, so messages posted from WebView callbacks or worker threads run
     * there. Codes: 1 show loading, 2 no internet, 3 page finished, 4 mark news read, 5 reapply
     * theme, 6 server error, 7 reload the current page.
     */
    private final Handler uiHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    // Code 1 cancels any pending timeout and arms a new one: if neither a finish
                    // (3) nor an error arrives within 9000 ms, code 2 shows the no-internet panel
                    // and stops the load.
                    removeMessages(2);
                    findViewById(R.id.loading).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_internet).setVisibility(View.GONE);
                    findViewById(R.id.server_error).setVisibility(View.GONE);
                    setTitle(AppConfig.getPharmacyName(MainActivity.this));
                    invalidateOptionsMenu();
                    sendEmptyMessageDelayed(2, 9000);
                    break;
                case 2:
                    removeMessages(1);
                    invalidateOptionsMenu();
                    findViewById(R.id.no_internet).setVisibility(View.VISIBLE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    findViewById(R.id.server_error).setVisibility(View.GONE);
                    webView.stopLoading();
                    break;
                case 3:
                    removeMessages(1);
                    removeMessages(2);
                    // Home uses the native layout, so the WebView title and visibility are applied
                    // only for other pages; a page titled Welcome shows the app name instead.
                    if (!navStack.peek().equals(AppConfig.homeUrl)) {
                        String title = webView.getTitle();
                        if (title.equals("Welcome")) {
                            title = getString(R.string.app_name);
                        }
                        setTitle(title);
                        invalidateOptionsMenu();
                        webView.setVisibility(View.VISIBLE);
                    }
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    findViewById(R.id.no_internet).setVisibility(View.GONE);
                    findViewById(R.id.server_error).setVisibility(View.GONE);
                    break;
                case 4:
                    newsStore.markNewsRead();
                    break;
                case 5:
                    ThemeApplier.applyTheme(MainActivity.this);
                    break;
                case 6:
                    removeMessages(1);
                    removeMessages(2);
                    invalidateOptionsMenu();
                    findViewById(R.id.server_error).setVisibility(View.VISIBLE);
                    findViewById(R.id.no_internet).setVisibility(View.GONE);
                    findViewById(R.id.loading).setVisibility(View.GONE);
                    webView.stopLoading();
                    break;
                case 7:
                    loadCurrentPage();
                    break;
            }
        }
    };

    private void pushCurrentPosition(final double latitude, final double longitude) {
        // Locale.US keeps a dot as the decimal separator so the script parses, and %f gives six
        // decimals: 51.5 and -0.12 become onCurrentPosition(51.500000, -0.120000).
        String script = String.format(Locale.US, "javascript:onCurrentPosition(%f, %f)", latitude, longitude);
        webView.loadUrl(script);
    }

    @Override
    public void onTimeChosen(String time) {
        invokeJavascript("onTimePicked", time);
    }

    @Override
    public void onUploadProgress() {
        invokeJavascript("onReceiptProgress", "");
    }

    @Override
    public String getPin() {
        return pinHolder.getValue();
    }

    @Override
    public void onUploadFinished(String receiptId) {
        invokeJavascript("onReceiptReady", receiptId);
    }

    @Override
    public void onDateChosen(String date) {
        invokeJavascript("onDatePicked", date);
    }

    private void requestNotificationToken() {
        // Check-in runs only after notification permission is granted; otherwise the prompt is
        // launched, and onNotificationPermission calls this method again on a grant.
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.POST_NOTIFICATIONS) == android.content.pm.PackageManager.PERMISSION_GRANTED) {
            FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener() {
                                            @Override
                                            public void onComplete(Task task) {
                                                if (!task.isSuccessful()) {
                                                    Log.w("rxm", "getToken failed", task.getException());
                                                    return;
                                                }

                                                Log.w("rxm", "got token, checking in...");
                                                checkIn((String) task.getResult());
                                            }
                                        }
            );
        } else {
            permissionLauncher.launch(android.Manifest.permission.POST_NOTIFICATIONS);
        }
    }

    private void onNotificationPermission(Boolean isGranted) {
        if (isGranted) {
            requestNotificationToken();
        }
    }

    private void updateNewsIcon() {
        int icon = newsStore.hasUnreadNews() ? R.drawable.news_unread : R.drawable.news;

        ImageView newsIcon = findViewById(R.id.news_icon);
        if (newsIcon != null) {
            newsIcon.setImageResource(icon);
        }
    }

    private void invokeJavascript(String fn, String params) {
        // Escape the argument so it stays inside the quoted JavaScript string
        String escaped = params == null ? null : params.replace("\\", "\\\\").replace("'", "\\'");
        // Example: fn onTimePicked with O'Brien builds javascript:onTimePicked('O\'Brien'); a null
        // argument is formatted as the text null inside the quotes.
        String script = String.format("javascript:%s('%s')", fn, escaped);
        webView.loadUrl(script);
    }

    private void checkIn(final String pushToken) {
        // A new thread keeps PharmacyApi.checkIn off the main thread; results reach the UI only
        // through redirectUrl plus message 7.
        new Thread(new Runnable() {
            @Override
            public void run() {
                String pharmacyJson;

                try {
                    pharmacyJson = PharmacyApi.checkIn(MainActivity.this, pushToken);
                    AppConfig.loadPharmacy(pharmacyJson);
                } catch (BadDeviceIdException e) {
                    Log.d("rxm", "checkin: Server reports bad device_id");
                    redirectUrl = AppConfig.defunctUrl;
                    uiHandler.sendEmptyMessage(7);
                    return;
                } catch (Exception e) {
                    Log.d("rxm", "Failed to check in", e);
                    return;
                }

                // A plain substring test skips JSON parsing for responses that cannot contain a
                // block key.
                if (pharmacyJson.indexOf("block") > 0) {
                    try {
                        JSONObject obj = new JSONObject(pharmacyJson);

                        if (obj.has("block")) {
                            String blockUrl = obj.getString("block");

                            // A value starting with / is relative and gets AppConfig.baseUrl in
                            // front, so /blocked becomes baseUrl + /blocked; any other value is
                            // used as given.
                            if (blockUrl.indexOf("/") == 0)
                                blockUrl = AppConfig.baseUrl + blockUrl;

                            Log.d("rxm", "checkin: block found, redirecting");

                            redirectUrl = blockUrl;
                            uiHandler.sendEmptyMessage(7);
                        }

                    } catch (JSONException e) {
                        // A parse failure is rethrown unchecked on the worker thread.
                        throw new RuntimeException(e);
                    }
                }
            }
        }).start();
    }

    /**
     * onPrepareOptionsMenu and onOptionsItemSelected read these three fields when the menu is
     * built or tapped.
     */
    public void setMenuState(String menuActionUrl, String menuTitle, String callback) {
        this.menuActionUrl = menuActionUrl;
        this.menuTitle = menuTitle;
        menuCallback = callback;
    }

    public void refreshNews() {
        newsStore.clearNews();
    }

    /**
     * Rewrites the stack before loading. Home empties it; orders, patients, reminders,
     * appointments and appointment details reset it to [home] so Back returns there; an order
     * detail opened with no history gets home and orders beneath it. Example: from [home, orders]
     * an order detail gives [home, orders, detail], and from an empty stack the same link gives
     * the same result.
     */
    private void navigateTo(String url) {
        if (url.equals(AppConfig.homeUrl)) {
            navStack.clear();
        }

        if (AppConfig.isOrdersUrl(url)) {
            navStack.clear();
            navStack.push(AppConfig.homeUrl);
        }

        if (url.equals(AppConfig.patientsUrl)) {
            navStack.clear();
            navStack.push(AppConfig.homeUrl);
        }

        if (url.equals(AppConfig.remindersUrl)) {
            navStack.clear();
            navStack.push(AppConfig.homeUrl);
        }

        if (url.equals(AppConfig.appointmentsUrl)) {
            navStack.clear();
            navStack.push(AppConfig.homeUrl);
        }

        if (url.contains(AppConfig.appointmentDetailUrl)) {
            navStack.clear();
            navStack.push(AppConfig.homeUrl);
        }

        if (AppConfig.isOrderDetailUrl(url) && navStack.empty()) {
            navStack.clear();
            navStack.push(AppConfig.homeUrl);
            navStack.push(AppConfig.ordersUrl);
        }

        // A URL equal to the current top is not pushed again, so loading the same page twice adds
        // no extra Back step.
        String previous = navStack.empty() ? null : navStack.peek();
        if (previous == null || !url.equals(previous)) {
            navStack.push(url);
        }

        loadCurrentPage();
    }

    /**
     * Loads whatever is on top of navStack; every navigation, retry, back press, PIN answer and
     * handler reload ends here.
     */
    private void loadCurrentPage() {
        // Without a device id the user is sent to the welcome page unless already on welcome or
        // recovery, and firstLoad is reset so home sets itself up again later.
        if (!AuthHelper.hasDeviceId(this)) {
            firstLoad = true;

            String pendingUrl = navStack.peek();
            if (pendingUrl == null || !AppConfig.isWelcomeOrRecoverUrl(pendingUrl)) {
                navStack.clear();
                navStack.push(AppConfig.welcomeUrl);
            }
        }

        // A pending redirect replaces any history.
        if (redirectUrl != null) {
            navStack.clear();
            navStack.push(redirectUrl);
        }

        String nextUrl = navStack.peek();

        if (nextUrl.equals(AppConfig.homeUrl)) {
            if (firstLoad) {
                // A ViewStub can be inflated only once, so a second first load of home restarts
                // the activity with its original intent.
                if (layoutId != null) {
                    Intent intent = getIntent();
                    finish();
                    startActivity(intent);
                    return;
                }

                // The stub id is looked up by name at runtime: a layout name X resolves to the id
                // X_layout in this package.
                layoutId = AppConfig.getLayout() + "_layout";
                ViewStub layoutStub = findViewById(getResources().getIdentifier(layoutId, "id", getPackageName()));
                layoutStub.inflate();

                ThemeApplier.applyTheme(this);
            }

            findViewById(R.id.settings_button).setVisibility(View.GONE);

            // Home shows the native layout, so the WebView is hidden and every status panel
            // cleared.
            webView.setVisibility(View.GONE);

            setTitle(AppConfig.getPharmacyName(this));

            findViewById(R.id.loading).setVisibility(View.GONE);
            findViewById(R.id.no_internet).setVisibility(View.GONE);
            findViewById(R.id.server_error).setVisibility(View.GONE);

            setMenuState(null, null, null);
            invalidateOptionsMenu();

            // On the first home visit only, the app checks in for notifications and loads the
            // preload page in the hidden WebView; the WebView callbacks ignore that URL, so no
            // panel or title changes.
            if (firstLoad) {
                requestNotificationToken();
                webView.loadUrl(AppConfig.preloadUrl, AuthHelper.getWeakAuthHeaders(this));
                firstLoad = false;
            }

        }

        else if (AppConfig.isWelcomeOrRecoverUrl(nextUrl)) {
            webView.loadUrl(nextUrl);
        }

        else if (AppConfig.isInAppUrl(nextUrl)) {
            // In-app pages need the PIN for their auth headers; without one the dialog is shown,
            // and onPinSubmitted reloads afterwards.
            String pin = pinHolder.getValue();

            if (pin == null) {
                showPinDialog();
            } else {
                webView.loadUrl(nextUrl, AuthHelper.getAuthHeaders(this, pin));
            }

        } else if (AppConfig.isSectionUrl(nextUrl)) {
            // Section pages use the weaker header set and need no PIN.
            webView.loadUrl(nextUrl, AuthHelper.getWeakAuthHeaders(this));
        }

        else {
            // A URL that fits no category throws, so a new route must match one of the AppConfig
            // checks first.
            throw new RuntimeException("Unrecognized url: " + nextUrl);
        }
    }

    /**
     * Returns a recovery page URL only when the clipboard's first item is exactly recovery:
     * followed by 16 digits. substring(9) drops the 9-character prefix, so
     * recovery:0123456789012345 gives recoverUrl?recovery=0123456789012345. Any other text returns
     * null and leaves the clipboard as it is.
     */
    private String readRecoveryFromClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        ClipData clipData = clipboard.getPrimaryClip();

        if (clipData == null)
            return null;

        ClipData.Item item = clipData.getItemAt(0);

        if (item == null || item.getText() == null)
            return null;

        String code = item.getText().toString();

        if (!code.matches("recovery:[0-9]{16}"))
            return null;

        // Once this code has been used, reset the clipboard
        clipboard.setPrimaryClip(ClipData.newPlainText("", ""));

        return AppConfig.recoverUrl + "?recovery=" + code.substring(9);
    }

    private void openExternalUrl(String url) {
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Sends the coarse last known position to the page, and 0, 0 when the location is null or the
     * lookup fails. Without permission it only asks, and onRequestPermissionsResult calls back
     * here after a grant.
     */
    public void requestLocation() {
        if (ContextCompat.checkSelfPermission(this, android.Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(MainActivity.this, new String[] { android.Manifest.permission.ACCESS_COARSE_LOCATION }, LOCATION_PERMISSION_CODE);
        } else {
            Task lastLocationTask = LocationServices.getFusedLocationProviderClient(this)
                    .getLastLocation();

            lastLocationTask
                    .addOnSuccessListener(this, new OnSuccessListener<Location>() {
                        @Override
                        public void onSuccess(Location location) {
                            if (location != null) {
                                pushCurrentPosition(location.getLatitude(), location.getLongitude());
                            } else {
                                pushCurrentPosition(0, 0);
                            }
                        }
                    });

            lastLocationTask
                    .addOnFailureListener(this, new OnFailureListener() {
                        @Override
                        public void onFailure(Exception exception) {
                            pushCurrentPosition(0, 0);
                        }
                    });
        }
    }

    public void clearPin() {
        pinHolder.setValue(null);
    }

    /**
     * Clearing the PIN before the reload makes an in-app page ask for it again.
     */
    public void resetAndReload() {
        clearPin();
        loadCurrentPage();
    }

    @Override
    public void onPinSubmitted(String pin) {
        // A null PIN means the dialog was dismissed: the page that needed it is popped, so the
        // reload shows the previous one.
        if (pin == null) {
            navStack.pop();
        } else {
            pinHolder.setValue(pin);
        }

        loadCurrentPage();
    }

    @Override
    public void onBackPressed() {
        // With one entry left the default Back handling runs; otherwise the top is popped and the
        // previous page reloaded.
        if (navStack.size() == 1) {
            super.onBackPressed();
        } else {
            navStack.pop();
            loadCurrentPage();
        }
    }

    /**
     * Registered in a field initializer because activity result launchers have to be registered
     * before the activity is started.
     */
    private androidx.activity.result.ActivityResultLauncher permissionLauncher = registerForActivityResult(
            new androidx.activity.result.contract.ActivityResultContracts.RequestPermission(),
            granted -> onPermissionResult(MainActivity.this, granted)
    );

    public static void onPermissionResult(MainActivity activity, Boolean isGranted) {
        activity.onNotificationPermission(isGranted);
    }

    /**
     * onCreate calls this only when a device id exists.
     */
    public void startReminderSync() {
        Intent intent = new Intent(this, ReminderService.class);
        intent.setAction(Intent.ACTION_SYNC);
        startService(intent);
    }

    /**
     * The camera writes the photo to the receipt URI, so each app that can handle the capture
     * intent gets read and write permission on it first; if none resolves, nothing happens.
     * Request code 1 is handled in onActivityResult.
     */
    public void launchCameraCapture() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        Uri fileUri = ReceiptProvider.getReceiptUri();
        takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        PackageManager pm = getPackageManager();

        ComponentName componentName = takePictureIntent.resolveActivity(pm);
        if (componentName == null) {
            return;
        }

        List<ResolveInfo> resInfoList = pm.queryIntentActivities(takePictureIntent, PackageManager.MATCH_DEFAULT_ONLY);
        for (ResolveInfo resolveInfo : resInfoList) {
            String packageName = resolveInfo.activityInfo.packageName;
            grantUriPermission(packageName, fileUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }

        startActivityForResult(takePictureIntent, 1);
    }

    public void showToast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

    public void showDatePicker(String value) {
        DatePickerFragment newFragment = DatePickerFragment.newInstance(value);
        newFragment.show(getSupportFragmentManager(), "date");
    }

    public void showTimePicker(String value) {
        TimePickerFragment newFragment = TimePickerFragment.newInstance(value);
        newFragment.show(getSupportFragmentManager(), "time");
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A thumbnail goes to the page as a JPEG data URI before the full file is uploaded;
        // progress and the receipt id come back through onUploadProgress and onUploadFinished.
        if (requestCode == 1 && resultCode == Activity.RESULT_OK) {
            File file = ReceiptProvider.getReceiptFile(this);
            String thumbnail = ThumbnailEncoder.encodeThumbnail(file, 100);
            invokeJavascript("onReceiptThumbnail", "data:image/jpeg;base64," + thumbnail);
            new ReceiptUploadTask(this, this).execute(file);
        }

        // Request code 2 is SettingsActivity, and its result code picks the target: 1 patients, 2
        // stores, 3 terms, 4 About, 5 close account, 6 recover new phone.
        if (requestCode == 2 && resultCode == 1) {
            navigateTo(AppConfig.patientsUrl);
        }

        if (requestCode == 2 && resultCode == 2) {
            navigateTo(AppConfig.storesUrl);
        }

        if (requestCode == 2 && resultCode == 6) {
            navigateTo(AppConfig.recoverNewPhoneUrl);
        }

        if (requestCode == 2 && resultCode == 3) {
            navigateTo(AppConfig.termsUrl);
        }

        if (requestCode == 2 && resultCode == 5) {
            navigateTo(AppConfig.closeAccountUrl);
        }

        if (requestCode == 2 && resultCode == 4) {
            showAbout(null);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_welcome);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        firstLoad = true;
        newsStore = new NewsStore(this);

        webView = findViewById(R.id.webview);
        // The cache is cleared on each create, so pages are fetched fresh.
        webView.clearCache(true);

        WebView.setWebContentsDebuggingEnabled(false);

        WebSettings webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setUserAgentString(AppConfig.getAppInfo());

        // Page scripts reach JavascriptBridge through the global name Host.
        webView.addJavascriptInterface(new JavascriptBridge(this), "Host");

        webView.setWebViewClient(new WebViewClient() {
            // Set by either error callback and cleared when the next page starts; while true,
            // onPageFinished skips the success path.
            private boolean hadError = false;

            @Override
            public void onPageStarted(WebView view, final String url, Bitmap favicon) {
                hadError = false;

                if (url.equals(AppConfig.preloadUrl))
                    return;

                setMenuState(null, null, null);

                boolean hadNoInternet = findViewById(R.id.no_internet).getVisibility() == View.VISIBLE;
                boolean hadServerError = findViewById(R.id.server_error).getVisibility() == View.VISIBLE;

                // When an error panel is already up, loading shows at once; otherwise it waits 500
                // ms, so a fast load finishes first and message 3 cancels the spinner.
                if (hadNoInternet || hadServerError) {
                    uiHandler.sendEmptyMessage(1);
                } else {
                    uiHandler.sendEmptyMessageDelayed(1, 500);
                }
            }

            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                hadError = true;

                if (failingUrl.equals(AppConfig.preloadUrl))
                    return;

                uiHandler.sendEmptyMessage(2);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                // Only API 23 and later are handled; HTTP errors for the preload page or favicon
                // requests do not show the server-error panel.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    hadError = true;

                    String url = request.getUrl().toString();

                    if (url.equals(AppConfig.preloadUrl))
                        return;

                    if (url.contains("favicon.ico"))
                        return;

                    uiHandler.sendEmptyMessage(6);
                }
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Favicon requests are answered locally with an empty body, so they never reach
                // the network or raise HTTP errors.
                if (request.getUrl().getPath().endsWith("/favicon.ico")) {
                    try {
                        return new WebResourceResponse("image/png", null, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                        return null;
                    }
                }
                return null;
            }

            public void onPageFinished(WebView view, String url) {
                // A finish after an error, for the preload page, while no-internet is shown or
                // with empty history leaves the panels as they are.
                if (hadError)
                    return;

                if (url.equals(AppConfig.preloadUrl))
                    return;

                if (findViewById(R.id.no_internet).getVisibility() == View.VISIBLE)
                    return;

                if (navStack.size() == 0)
                    return;

                uiHandler.sendEmptyMessage(3);

                // The news page marks news read 500 ms after it finishes.
                if (url.equals(AppConfig.newsUrl)) {
                    Log.d("rxm", "Will setReadAll in 500ms");
                    uiHandler.sendEmptyMessageDelayed(4, 500);
                }

                // On the stores and welcome pages the entry for the current hub id is removed, so
                // hub 42 removes element select-42; an empty id changes nothing.
                if (url.equals(AppConfig.storesUrl) || url.equals(AppConfig.welcomeUrl)) {
                    String pharmacyId = AppConfig.getHubId();

                    if (pharmacyId.length() > 0) {
                        view.loadUrl("javascript:(function(){document.getElementById('select-" + pharmacyId + "').remove()})()");
                    }
                }
            }

            // Every in-app link goes through navigateTo so navStack tracks it; returning true
            // stops the WebView loading it directly, and external URLs open in another app.
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (AppConfig.isExternalUrl(url)) {
                    openExternalUrl(url);
                } else {
                    navigateTo(url);
                }
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                ((ProgressBar) findViewById(R.id.progress)).setProgress(newProgress);
            }
        });

        // Listens on the news preferences so the unread icon follows changes to haveUnreadNews.
        SharedPreferences prefs = getSharedPreferences("news", Context.MODE_PRIVATE);
        prefs.registerOnSharedPreferenceChangeListener(this);

        Intent intent = getIntent();

        // A launch intent with a url extra is handled as a new intent; otherwise the app starts on
        // home, or on the recovery page when the clipboard holds a recovery code.
        if (intent.hasExtra("url")) {
            onNewIntent(intent);
        } else {
            String recoveryPath = readRecoveryFromClipboard();
            navigateTo(recoveryPath == null ? AppConfig.homeUrl : recoveryPath);

            if (AuthHelper.hasDeviceId(this)) {
                startReminderSync();
            }
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The news extra marks news read; the url extra replaces history with [home, url], so Back
        // from the opened page lands on home.
        if (intent.hasExtra("news")) {
            newsStore.markNewsRead();
        }

        if (intent.hasExtra("url")) {
            if (AuthHelper.hasDeviceId(this)) {
                ThemeApplier.applyStatusBar(this, AppConfig.getPrimaryColor(this));
            }

            navStack.clear();
            navStack.push(AppConfig.homeUrl);
            navStack.push(intent.getStringExtra("url"));
            loadCurrentPage();
        }

        super.onNewIntent(intent);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // When the page has set a callback, any item tap goes to it before the Settings and About
        // checks.
        if (menuCallback != null) {
            invokeJavascript(menuCallback, "");
            return true;
        }

        // Items are matched by their title text, which onPrepareOptionsMenu adds as Settings and
        // About.
        if (item.getTitle().equals("Settings")) {
            showSettings(null);
            return true;
        }

        if (item.getTitle().equals("About")) {
            showAbout(null);
            return true;
        }

        return false;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (navStack.empty()) {
            return super.onPrepareOptionsMenu(menu);
        }

        // The menu is rebuilt each time: Settings and About appear only on home, plus the page's
        // action item when one is set.
        menu.clear();

        if (navStack.peek().equals(AppConfig.homeUrl)) {
            menu.add("Settings");
            menu.add("About");
        }

        if (menuActionUrl != null) {
            MenuItem item = menu.add(menuTitle);
            item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Request code for the location permission prompt, checked in onRequestPermissionsResult.
     */
    private static final int LOCATION_PERMISSION_CODE = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        if (requestCode == LOCATION_PERMISSION_CODE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            requestLocation();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        updateNewsIcon();
    }

    public void onRetry(View v) {
        loadCurrentPage();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        // A null key, as when the preferences are cleared, is skipped.
        if (key == null)
            return;

        if (key.equals("haveUnreadNews")) {
            updateNewsIcon();
        }
    }

    public void requestRefresh() {
        // Posting to uiHandler reapplies the theme on the main thread, whatever thread calls this.
        uiHandler.sendEmptyMessage(5);
    }

    public void showAbout(View v) {
        startActivity(new Intent(this, AboutActivity.class));
    }

    public void showContactUs(View v) {
        navigateTo(AppConfig.contactsUrl);
    }

    public void showNews(View v) {
        navigateTo(AppConfig.newsUrl);
    }

    public void showOrders(View v) {
        navigateTo(AppConfig.ordersUrl);
    }

    public void showReminders(View v) {
        navigateTo(AppConfig.remindersUrl);
    }

    public void showSettings(View v) {
        Intent i = new Intent(this, SettingsActivity.class);
        startActivityForResult(i, 2);
    }
}
