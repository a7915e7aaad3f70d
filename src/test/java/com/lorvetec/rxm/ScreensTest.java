/*
 * Checks the settings and about screens under Robolectric. The first test clicks each settings
 * entry in turn and expects the settings activity to finish with a result code one more than the
 * entry's position; it then hands that code back to the main activity, which must load the
 * matching web page, or open the about screen where the URL is null. The second test expects the
 * about screen to show the version and to request the stored logo from Picasso.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.Uri;
import android.preference.PreferenceScreen;
import android.widget.TextView;

import app.client.AppConfig;
import app.client.AuthHelper;

import com.lorvetec.rxmstephensonpharmacy.R;
import com.squareup.picasso.Picasso;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
    @Test
    public void settingsItemsReturnTheirCodesAndMainOpensThePage() {
        // The same PIN is later given to onPinSubmitted, so it matches the credentials stored
        // here.
        AuthHelper.saveCredentials(RuntimeEnvironment.getApplication(), "100001", "0123456789abcdef0123456789abcdef", "weak", "1234");
        MainActivity main = AppStartTest.start();
        main.onPinSubmitted("1234");
        // The two arrays pair by index. A null URL marks the entry that starts AboutActivity
        // instead of loading a page.
        String[] titles = { "Manage Patients", "Change Store", "Privacy Policy", "About This App", "Close Account", "Upgrade From Old Phone" };
        String[] urls = { AppConfig.patientsUrl, AppConfig.storesUrl, AppConfig.termsUrl, null, AppConfig.closeAccountUrl, AppConfig.recoverNewPhoneUrl };
        for (int i = 0; i < titles.length; i++) {
            main.showSettings(null);
            // Robolectric records started intents rather than launching them, so the settings
            // activity is built here directly.
            SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
            // Attaches the fragment now; without this, findFragmentById could return null.
            settings.getFragmentManager().executePendingTransactions();
            SettingsActivity.SettingsFragment fragment = (SettingsActivity.SettingsFragment) settings.getFragmentManager().findFragmentById(R.id.items);
            fragment.onPreferenceTreeClick(fragment.getPreferenceScreen(), find(fragment.getPreferenceScreen(), titles[i]));
            assertTrue(settings.isFinishing());
            // Example: i = 2, "Privacy Policy", must give code 3, and the main activity must then
            // load termsUrl.
            assertEquals(i + 1, shadowOf(settings).getResultCode());
            shadowOf(main).receiveResult(shadowOf(main).getNextStartedActivityForResult().intent, i + 1, null);
            if (urls[i] != null) {
                assertEquals(urls[i], AppStartTest.loadedUrl(main));
            } else {
                assertEquals(AboutActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
            }
        }
    }

    /**
     * Searches only the top level of the screen, in order. It returns the first title that
     * matches, or null if none does.
     */
    private static android.preference.Preference find(PreferenceScreen screen, String title) {
        for (int i = 0; i < screen.getPreferenceCount(); i++) {
            if (screen.getPreference(i).getTitle().toString().equals(title)) {
                return screen.getPreference(i);
            }
        }
        return null;
    }

    @Test
    public void aboutShowsVersionAndHandsLogoToPicasso() {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("main", Context.MODE_PRIVATE).edit().putString("logo_url", "http://127.0.0.1:1/logo.png").commit();
        // A one-element array lets the lambda record the URI it sees.
        Uri[] requested = new Uri[1];
        // The transformer sees each request before Picasso loads it, keeps its URI and passes the
        // request on unchanged.
        Picasso.setSingletonInstance(new Picasso.Builder(app).requestTransformer(request -> {
            requested[0] = request.uri;
            return request;
        }).build());
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        assertEquals("Version 4.12.1", ((TextView) about.findViewById(R.id.version)).getText().toString());
        assertEquals(Uri.parse("http://127.0.0.1:1/logo.png"), requested[0]);
    }
}
