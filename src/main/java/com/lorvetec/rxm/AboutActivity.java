/*
 * Shows the about screen: installs the toolbar, applies the app theme, fills the version label
 * through the about_version format string and, when a logo URL is configured and the layout has a
 * logo view, loads that image with Picasso.
 */
package com.lorvetec.rxm;

import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import app.client.AppConfig;
import app.ui.util.ThemeApplier;

import com.lorvetec.rxmstephensonpharmacy.R;
import com.squareup.picasso.Picasso;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ThemeApplier.applyTheme(this);

        TextView version = findViewById(R.id.version);
        version.setText(String.format(
                getResources().getString(R.string.about_version),
                "4.12.1"
        ));

        String logoUrl = AppConfig.getLogoUrl();

        ImageView imageView = findViewById(R.id.logo);
        // The logo is skipped when no URL is configured or the layout has no logo view.
        if (logoUrl != null && imageView != null) {
            Picasso.get()
                    .load(logoUrl)
                    .into(imageView);
        }
    }
}
