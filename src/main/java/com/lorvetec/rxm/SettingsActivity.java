/*
 * Shows the settings screen. The activity sets up its toolbar and theme, then places a preference
 * fragment built from the settings XML. Choosing one of six titled items sets a numeric result
 * code and finishes the activity, so the code goes back to the activity that started this screen.
 * Other items fall through to the default preference handling.
 */
package com.lorvetec.rxm;

import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.ui.util.ThemeApplier;

import com.lorvetec.rxmstephensonpharmacy.R;

/**
 * Implementation of the settings menu.
 */
public class SettingsActivity extends AppCompatActivity  {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ThemeApplier.applyTheme(this);
        // Uses the framework fragment manager because PreferenceFragment is a framework fragment,
        // not an androidx one.
        getFragmentManager().beginTransaction()
                .replace(R.id.items, new SettingsFragment())
                .commit();
    }

    public static class SettingsFragment extends PreferenceFragment {

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.settings);
        }

        @Override
        public boolean onPreferenceTreeClick(PreferenceScreen preferenceScreen, Preference preference) {
            // Matching is by displayed title, so renaming an item in the XML silently drops its
            // result, and an item with no title throws NullPointerException.
            String item = preference.getTitle().toString();
            // Result codes: Manage Patients 1, Change Store 2, Privacy Policy 3, About This App 4,
            // Close Account 5, Upgrade From Old Phone 6.
            if (item.equals("Manage Patients")) {
                getActivity().setResult(1);
                getActivity().finish();
            }
            if (item.equals("Change Store")) {
                getActivity().setResult(2);
                getActivity().finish();
            }
            if (item.equals("Upgrade From Old Phone")) {
                getActivity().setResult(6);
                getActivity().finish();
            }
            if (item.equals("Privacy Policy")) {
                getActivity().setResult(3);
                getActivity().finish();
            }
            if (item.equals("Close Account")) {
                getActivity().setResult(5);
                getActivity().finish();
            }
            if (item.equals("About This App")) {
                getActivity().setResult(4);
                getActivity().finish();
            }
            // Reached for every item, including those that have just finished the activity.
            return super.onPreferenceTreeClick(preferenceScreen, preference);
        }


    }
}
