package app.ui.util;

import android.app.Activity;
import android.widget.ImageView;

import app.client.AppConfig;

import com.lorvetec.rxmstephensonpharmacy.R;
import com.squareup.picasso.Picasso;

public abstract class ThemeApplier {
	/**
	 * Colours the toolbar and status bar with the pharmacy's primary colour and, on the home
	 * layout, loads its background and combined images.
	 */
	public static void applyTheme(Activity activity) {
		int color = AppConfig.getPrimaryColor(activity);
		activity.findViewById(R.id.toolbar).setBackgroundColor(color);
		applyStatusBar(activity, color);
		loadImage(activity.findViewById(R.id.background), AppConfig.getBackgroundUrl());
		loadImage(activity.findViewById(R.id.combined), AppConfig.getCombinedUrl());
	}

	public static void applyStatusBar(Activity activity, int color) {
		activity.getWindow().setStatusBarColor(color);
	}

	private static void loadImage(ImageView view, String url) {
		if (view != null && url != null && url.length() > 0) {
			Picasso.get().load(url).into(view);
		}
	}
}
