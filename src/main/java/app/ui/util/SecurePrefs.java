package app.ui.util;

import android.content.Context;

/**
 * Reads values that older app versions kept in the private prefs file "secure_prefs".
 */
public abstract class SecurePrefs {
	public static String getSecurePref(Context context, String key) {
		return context.getSharedPreferences("secure_prefs", Context.MODE_PRIVATE).getString(key, null);
	}
}
