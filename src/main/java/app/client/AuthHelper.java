/*
 * Stores and reads the device credentials kept in the "main" SharedPreferences and builds HTTP
 * Basic Authorization headers from them. The strong access key is stored masked: saveCredentials
 * XORs its first 16 bytes with the SHA-256 of the pin, and getAccessKey applies the same XOR to
 * recover it, so the pin must be supplied on each use. The device id and weak access key are
 * stored as is. migrateCredentials copies credentials from OpenSslPrefs or, failing that,
 * SecurePrefs into this layout, only when no device_id exists yet.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import app.ui.util.OpenSslPrefs;
import app.ui.util.SecurePrefs;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

public abstract class AuthHelper {
	private static final char[] HEX_CHARS = "0123456789abcdef".toCharArray();

	private static String toHex(byte[] bytes) {
		char[] chars = new char[bytes.length * 2];
		for (int i = 0; i < bytes.length; i++) {
			int v = bytes[i];
			// Masking with 0xff before the shift keeps sign extension out of the index, so byte -1
			// gives "ff"; output is lowercase, two chars per byte.
			chars[i * 2] = HEX_CHARS[(v & 0xff) >>> 4];
			chars[i * 2 + 1] = HEX_CHARS[v & 0x0f];
		}
		return new String(chars);
	}

	public static String getAccessKey(Context context, String pin) {
		SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		// Credentials migrated from OpenSslPrefs sit under access_key_xor_md5 and are unmasked
		// with the MD5 of the pin; all others use SHA-256. A wrong pin yields a different key, not
		// an error.
		if (prefs.contains("access_key_xor_md5")) {
			return xorKey(prefs.getString("access_key_xor_md5", ""), md5(pin));
		}

		return xorKey(prefs.getString("access_key_xor", ""), sha256(pin));
	}

	public static String getAuthHeader(Context context, String pin) {
		// NO_WRAP keeps the Base64 on one line, since the default flags add a line break that
		// would split the header value.
		return "basic " + Base64.encodeToString((getDeviceId(context) + ":" + getAccessKey(context, pin)).getBytes(), Base64.NO_WRAP);
	}

	public static Map getAuthHeaders(Context context, String pin) {
		Map headers = new HashMap();
		headers.put("Authorization", getAuthHeader(context, pin));
		return headers;
	}

	public static String getDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return prefs.getString("device_id", "");
	}

	public static String getWeakAccessKey(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return prefs.getString("weak_access_key", "");
	}

	public static String getWeakAuthHeader(Context context) {
		return "basic " + Base64.encodeToString((getDeviceId(context) + ":" + getWeakAccessKey(context)).getBytes(), Base64.NO_WRAP);
	}

	public static Map getWeakAuthHeaders(Context context) {
		Map headers = new HashMap();
		headers.put("Authorization", getWeakAuthHeader(context));
		return headers;
	}

	public static boolean hasDeviceId(Context context) {
		SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		return prefs.getString("device_id", "").length() > 0;
	}

	private static byte[] md5(String pin) {
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] pinBytes = pin.getBytes("UTF-8");
			md.update(pinBytes, 0, pinBytes.length);
			return md.digest();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static void migrateCredentials(Context context) {
		// An existing device_id means credentials are already in this layout, so nothing is
		// overwritten.
		if (AuthHelper.hasDeviceId(context)) {
			return;
		}

		String deviceId = OpenSslPrefs.getDecryptedPref(context, "device_id");

		if (deviceId != null) {
			String accessKey = OpenSslPrefs.getDecryptedPref(context, "strong_access_key");
			String weakAccessKey = OpenSslPrefs.getDecryptedPref(context, "weak_access_key");
			SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("device_id", deviceId);
			edit.putString("weak_access_key", weakAccessKey);
			// The OpenSslPrefs strong key is stored unchanged under the key that getAccessKey
			// unmasks with MD5.
			edit.putString("access_key_xor_md5", accessKey);

			edit.apply();
			return;
		}

		deviceId = SecurePrefs.getSecurePref(context, "device_id");
		if (deviceId != null) {
			String accessKey = SecurePrefs.getSecurePref(context, "access_key");
			String pin = SecurePrefs.getSecurePref(context, "appPin");
			// The weak key becomes 64 lowercase hex chars: the SHA-256 of the access key passed
			// through toHex.
			String weakAccessKey = toHex(sha256(accessKey));
			saveCredentials(context, deviceId, accessKey, weakAccessKey, pin);
		}
	}

	private static byte[] sha256(String value) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256");
			byte[] valueBytes = value.getBytes("UTF-8");
			md.update(valueBytes, 0, valueBytes.length);
			return md.digest();
		} catch (NoSuchAlgorithmException | UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public static void saveCredentials(Context context, String deviceId, String accessKey, String weakAccessKey, String pin) {
		SharedPreferences prefs = context.getSharedPreferences("main", Context.MODE_PRIVATE);
		SharedPreferences.Editor edit = prefs.edit();
		edit.putString("device_id", deviceId);
		edit.putString("weak_access_key", weakAccessKey);

		String xorKey = "";
		// With an empty key or pin, access_key_xor is stored as ""; a later getAccessKey then
		// makes xorKey index past that string and throw StringIndexOutOfBoundsException.
		if (accessKey.length() > 0 && pin.length() > 0) {
			xorKey = xorKey(accessKey, sha256(pin));
		}
		edit.putString("access_key_xor", xorKey);

		edit.apply();
	}

	/**
	 * Reads 32 hex chars (16 bytes) from hexKey, XORs each with the matching pin-hash byte and
	 * writes 32 lowercase hex chars; extra input chars and hash bytes beyond 16 are ignored.
	 * Because XOR undoes itself, masking and unmasking are the same call. Example: "12" with hash
	 * byte (byte)0xF0 = -16 gives 0x12 ^ 0xFFFFFFF0 = 0xFFFFFFE2, and the 0xff mask turns that
	 * into "e2".
	 */
	private static String xorKey(String hexKey, byte[] pinHash) {
		char[] result = new char[32];
		for (int i = 0; i < 16; i++) {
			int b = (Character.digit(hexKey.charAt(2 * i), 16) << 4) + Character.digit(hexKey.charAt(2 * i + 1), 16);
			b = b ^ pinHash[i];
			result[2 * i] = HEX_CHARS[(b & 0xff) >>> 4];
			result[2 * i + 1] = HEX_CHARS[b & 0x0f];
		}
		return new String(result);
	}
}
