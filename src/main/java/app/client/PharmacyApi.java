package app.client;

import android.content.Context;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PharmacyApi {
	private static boolean initialized = false;

	/**
	 * Always sends the pharmacy code; push token and transport are added only when regId is
	 * non-null, so a null regId checks in without push.
	 */
	public static String checkIn(Context context, String regId) throws BadDeviceIdException {
		ensureInitialized();
		JSONObject json = new JSONObject();
		try {
			json.put("pharmacy_code", AppConfig.getPharmacyCode());
			if (regId != null) {
				json.put("push_token", regId);
				json.put("push_transport", "gcm");
			}
		} catch (JSONException e) { throw new RuntimeException(e); }
		String data = json.toString();
		z.a_2 res = z.a_2.F(AppConfig.checkInUrl)
			.K(AppConfig.getAppInfo())
			.h(AuthHelper.getDeviceId(context),
					AuthHelper.getWeakAccessKey(context))
			.H(data);
		if (res.p() == 400 && res.A("X-Bad-Device-Id") == 1) {
			throw new BadDeviceIdException();
		} else if (res.p() != 200) {
			throw new RuntimeException("HTTP response is " + res.p());
		}
		return res.i();
	}

	public static String fetchReminderTimes(Context context) throws BadDeviceIdException {
		ensureInitialized();
		z.a_2 res = z.a_2.F(AppConfig.reminderUrl)
			.K(AppConfig.getAppInfo())
			.h(AuthHelper.getDeviceId(context),
					AuthHelper.getWeakAccessKey(context))
			.H("{}");
		if (res.p() == 400 && res.A("X-Bad-Device-Id") == 1) {
			throw new BadDeviceIdException();
		} else if (res.p() != 200) {
			throw new RuntimeException("HTTP response is " + res.p());
		}
		return res.i();
	}

	/**
	 * Sets the flag on the first call; later calls return at once.
	 */
	private static void ensureInitialized() {
		if (initialized) return;

		initialized = true;
	}

	/**
	 * Authenticates with the key getAccessKey unmasks using the accessKey argument, not the weak
	 * key; returns "" when the reply JSON has no result field.
	 */
	public static String uploadImage(Context context, String file, String accessKey) {
		ensureInitialized();
		JSONObject json = new JSONObject();
		try {
			json.put("file_content", file);
		} catch (JSONException e) { throw new RuntimeException(e); }
		String data = json.toString();
		z.a_2 res = z.a_2.F(AppConfig.uploadImageUrl)
			.K(AppConfig.getAppInfo())
			.h(AuthHelper.getDeviceId(context),
					AuthHelper.getAccessKey(context, accessKey))
			.H(data);
		if (res.p() != 200) {
			throw new RuntimeException("HTTP response is " + res.p());
		}
		try {
			JSONObject resData = new JSONObject(res.i());
			return resData.optString("result");
		} catch (JSONException e) { throw new RuntimeException(e); }
	}
}
