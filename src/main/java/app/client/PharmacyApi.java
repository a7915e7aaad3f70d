/*
 * Sends JSON POST requests to the backend with HttpRequest. Each request carries the getAppInfo
 * JSON as its User-Agent and HTTP Basic credentials from AuthHelper. checkIn and
 * fetchReminderTimes authenticate with the device id and weak access key and return the response
 * body. AppConfig.init must already have run, so that the endpoint URLs are set.
 */
package app.client;

import android.content.Context;

import com.github.kevinsawicki.http.HttpRequest;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class PharmacyApi {
	private static boolean initialized = false;

	public static String checkIn(Context context, String regId) throws BadDeviceIdException {
		ensureInitialized();
		JSONObject json = new JSONObject();
		try {
			json.put("pharmacy_code", AppConfig.getPharmacyCode());
			// Push fields are sent only with a registration id; without one the check-in carries
			// just the pharmacy code.
			if (regId != null) {
				json.put("push_token", regId);
				json.put("push_transport", "gcm");
			}
		} catch (JSONException e) { throw new RuntimeException(e); }
		String data = json.toString();
		HttpRequest res = HttpRequest.post(AppConfig.checkInUrl)
			.userAgent(AppConfig.getAppInfo())
			.basic(AuthHelper.getDeviceId(context),
					AuthHelper.getWeakAccessKey(context))
			.send(data);
		// Only a 400 carrying X-Bad-Device-Id: 1 becomes the checked BadDeviceIdException; any
		// other non-200, including a plain 400, is a RuntimeException.
		if (res.code() == 400 && res.intHeader("X-Bad-Device-Id") == 1) {
			throw new BadDeviceIdException();
		} else if (res.code() != 200) {
			throw new RuntimeException("HTTP response is " + res.code());
		}
		return res.body();
	}

	public static String fetchReminderTimes(Context context) throws BadDeviceIdException {
		ensureInitialized();
		HttpRequest res = HttpRequest.post(AppConfig.reminderUrl)
			.userAgent(AppConfig.getAppInfo())
			.basic(AuthHelper.getDeviceId(context),
					AuthHelper.getWeakAccessKey(context))
			.send("{}");
		if (res.code() == 400 && res.intHeader("X-Bad-Device-Id") == 1) {
			throw new BadDeviceIdException();
		} else if (res.code() != 200) {
			throw new RuntimeException("HTTP response is " + res.code());
		}
		return res.body();
	}

	/**
	 * Only flips the flag; nothing else is set up here.
	 */
	private static void ensureInitialized() {
		if (initialized) return;

		initialized = true;
	}

	/**
	 * Authenticates with the key getAccessKey unmasks using the pin argument, not the weak
	 * key; returns "" when the reply JSON has no result field.
	 */
	public static String uploadImage(Context context, String fileContent, String pin) {
		ensureInitialized();
		JSONObject json = new JSONObject();
		try {
			json.put("file_content", fileContent);
		} catch (JSONException e) { throw new RuntimeException(e); }
		String data = json.toString();
		HttpRequest res = HttpRequest.post(AppConfig.uploadImageUrl)
			.userAgent(AppConfig.getAppInfo())
			.basic(AuthHelper.getDeviceId(context),
					AuthHelper.getAccessKey(context, pin))
			.send(data);
		// A bad-device-id reply is not singled out here; every non-200 throws RuntimeException.
		if (res.code() != 200) {
			throw new RuntimeException("HTTP response is " + res.code());
		}
		try {
			JSONObject resData = new JSONObject(res.body());
			return resData.optString("result");
		} catch (JSONException e) { throw new RuntimeException(e); }
	}
}
