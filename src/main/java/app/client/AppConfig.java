/*
 * Holds app-wide settings in static state. init opens the "main" SharedPreferences, reads base_url
 * and builds every endpoint URL from it. The getters then read the pharmacy branding from those
 * same preferences. loadPharmacy and savePharmacy write the pharmacy code, name and branding keys.
 * The is...Url predicates classify a URL by prefix or exact match against the built endpoints.
 * init must run before any other member, because prefs and all URL fields stay null until then.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;

import com.lorvetec.rxmstephensonpharmacy.R;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class AppConfig {
	/**
	 * Set only by init; every getter dereferences it, so a call before init throws
	 * NullPointerException.
	 */
	private static SharedPreferences prefs;

	public static String baseUrl;
	public static String checkInUrl;
	public static String reminderUrl;
	public static String uploadImageUrl;

	public static String recoverUrl;
	public static String recoverNewPhoneUrl;
	public static String welcomeUrl;
	public static String preloadUrl;
	public static String homeUrl;
	public static String newsUrl;
	public static String contactsUrl;
	public static String termsUrl;
	public static String patientsUrl;
	public static String ordersUrl;
	public static String remindersUrl;
	public static String storesUrl;
	public static String closeAccountUrl;
	public static String defunctUrl;
	public static String appointmentsUrl;
	public static String appointmentDetailUrl;
	public static String shortLinkPrefix;

	public static String getBackgroundUrl() {
		return prefs.getString("background_url", null);
	}

	public static String getCombinedUrl() {
		return prefs.getString("combined_url", null);
	}

	public static String getLayout() {
		// The "circles" default applies only while the key is absent; savePharmacy stores "" for a
		// missing layout, so after a save this can return an empty string.
		return prefs.getString("layout", "circles");
	}

	public static String getLogoUrl() {
		return prefs.getString("logo_url", null);
	}

	public static String getPharmacyCode() {
		String defaultCode = "00000000-0000-0000-0000-000000000000";
		return prefs.getString("pharmacy_code", defaultCode);
	}

	public static String getHubId() {
		return prefs.getString("hubId", "");
	}

	public static String getPharmacyName(Context context) {
		// Checks contains rather than the value, so a stored empty name is returned as "" instead
		// of falling back to app_name.
		if (!prefs.contains("pharmacy_name")) {
			return context.getResources().getString(R.string.app_name);
		}

		return prefs.getString("pharmacy_name", "");
	}

	public static int getPrimaryColor(Context context) {
		String primaryColor = prefs.getString("primary_color", null);

		// The empty check covers the "" that savePharmacy writes when the pharmacy JSON has no
		// primary_color; any other value goes to Color.parseColor, which throws
		// IllegalArgumentException for a string it cannot parse.
		if (primaryColor == null || primaryColor.length() == 0) {
			return context.getResources().getColor(R.color.colorPrimary);
		}

		return Color.parseColor(primaryColor);
	}

	public static String getAppInfo() {
		// The resulting JSON string is what PharmacyApi sends as the User-Agent header;
		// JSONException is rethrown unchecked so callers need no try block.
		try {
			JSONObject json = new JSONObject();
			json.put("RXM", "4.12.1");
			json.put("Platform", "android");
			json.put("OS", Build.VERSION.RELEASE);
			json.put("Device", Build.MODEL);
			return json.toString();
		} catch (JSONException e) {
			throw new RuntimeException(e);
		}
	}

	public static boolean isExternalUrl(String url) {
		// A short link counts as external wherever the prefix appears, even inside a URL on
		// baseUrl. Otherwise a URL is external unless it starts with baseUrl: with baseUrl B,
		// B/mobile/home/ is internal, while B/j/x and any URL on another host are external.
		if (url.indexOf(shortLinkPrefix) >= 0) {
			return true;
		}

		return url.indexOf(baseUrl) != 0;
	}

	public static boolean isOrdersUrl(String url) {
		return url.equals(ordersUrl);
	}

	public static boolean isOrderDetailUrl(String url) {
		// True for anything strictly longer than ordersUrl that starts with it, e.g. ordersUrl +
		// "42/"; ordersUrl itself is handled by isOrdersUrl.
		return (url.indexOf(ordersUrl) == 0 && url.length() > ordersUrl.length());
	}

	public static void loadPharmacy(String data) {
		try {
			// Expects an object with a "pharmacy" member holding at least string code and name; if
			// either is missing a RuntimeException is thrown and nothing is saved.
			JSONObject json = new JSONObject(data);
			JSONObject pharmacy = json.getJSONObject("pharmacy");
			savePharmacy(pharmacy.getString("code"), pharmacy.getString("name"), pharmacy);
		} catch (JSONException e) { throw new RuntimeException(e); }
	}

	/**
	 * Branding keys copied from the pharmacy JSON by savePharmacy and read back by the getters
	 * above.
	 */
	private static final String[] prefKeys = new String[] {
		"primary_color", "layout", "logo_url", "background_url", "combined_url"
	};

	public static void savePharmacy(String code, String name, JSONObject pharmacy) {
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("pharmacy_code", code);
		edit.putString("pharmacy_name", name);

		for (String key : prefKeys) {
			// optString's "" default means a key absent from the JSON overwrites any earlier value
			// with an empty string rather than keeping it.
			edit.putString(key, pharmacy.optString(key, ""));
		}

		// apply writes to disk asynchronously but updates the in-memory preferences at once, so
		// the getters see the new values immediately.
		edit.apply();
	}

	public static void init(Context context) {
		prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		// URLs are computed once here; changing base_url later has no effect until init runs
		// again.
		baseUrl = prefs.getString("base_url", "https://app-backend.example");

		checkInUrl = baseUrl + "/api/v3/checkin";
		reminderUrl = baseUrl + "/api/v3/get_reminder_datetimes";
		uploadImageUrl = baseUrl + "/api/v3/upload_image";
		recoverUrl = baseUrl + "/mobile/recover/";
		recoverNewPhoneUrl = baseUrl + "/mobile/recover/new_phone/";
		welcomeUrl = baseUrl + "/mobile/welcome/00000000-0000-0000-0000-000000000000/";
		preloadUrl = baseUrl + "/mobile/preload/";
		homeUrl = baseUrl + "/mobile/home/";
		newsUrl = baseUrl + "/mobile/news/";
		contactsUrl = baseUrl + "/mobile/contacts_appts/";
		termsUrl = baseUrl + "/mobile/terms/";
		patientsUrl = baseUrl + "/mobile/patients/";
		ordersUrl = baseUrl + "/mobile/orders/";
		remindersUrl = baseUrl + "/mobile/reminders/";
		storesUrl = baseUrl + "/mobile/stores/";
		closeAccountUrl = baseUrl + "/mobile/close_account/";
		defunctUrl = baseUrl + "/mobile/defunct/";
		appointmentsUrl = baseUrl + "/mobile/appointments/";
		// Built from appointmentsUrl, so it always starts with it.
		appointmentDetailUrl = appointmentsUrl + "c/";
		shortLinkPrefix = baseUrl + "/j/";
	}

	public static boolean isWelcomeOrRecoverUrl(String url) {
		// recoverUrl matches as a prefix, so any path below it counts; the other three need an
		// exact match.
		if (url.equals(welcomeUrl)) {
			return true;
		} else if (url.indexOf(recoverUrl) == 0) {
			return true;
		} else if (url.equals(recoverNewPhoneUrl)) {
			return true;
		} else if (url.equals(defunctUrl)) {
			return true;
		}

		return false;
	}

	public static boolean isInAppUrl(String url) {
		// Orders detail, patients, reminders and appointments match as prefixes; the orders list
		// and closeAccountUrl match only exactly.
		if (isOrdersUrl(url) || isOrderDetailUrl(url)) {
			return true;
		} else if (url.indexOf(patientsUrl) == 0) {
			return true;
		} else if (url.indexOf(remindersUrl) == 0) {
			return true;
		} else if (url.indexOf(appointmentsUrl) == 0) {
			return true;
		} else if (url.indexOf(appointmentDetailUrl) == 0) {
			return true;
		} else if (url.equals(AppConfig.closeAccountUrl)) {
			return true;
		}

		return false;
	}

	public static boolean isSectionUrl(String url) {
		// Exact matches only, so a subpath such as newsUrl + "x" is not a section.
		if (url.equals(newsUrl)) {
			return true;
		} else if (url.equals(contactsUrl)) {
			return true;
		} else if (url.equals(termsUrl)) {
			return true;
		} else if (url.equals(storesUrl)) {
			return true;
		}

		return false;
	}
}
