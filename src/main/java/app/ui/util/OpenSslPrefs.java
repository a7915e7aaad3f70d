package app.ui.util;

import android.content.Context;
import android.provider.Settings;
import android.util.Base64;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Reads values that older app versions kept in the private prefs file "openssl_prefs": Base64 of
 * the output of "openssl enc -aes-256-cbc -md md5" ("Salted__", 8-byte salt, ciphertext) under the
 * passphrase ANDROID_ID.
 */
public abstract class OpenSslPrefs {
	public static String getDecryptedPref(Context context, String key) {
		String stored = context.getSharedPreferences("openssl_prefs", Context.MODE_PRIVATE).getString(key, null);
		if (stored == null) {
			return null;
		}
		String passphrase = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			byte[] data = Base64.decode(stored, Base64.DEFAULT);
			byte[] salt = Arrays.copyOfRange(data, 8, 16);
			// EVP_BytesToKey with MD5: D_i = MD5(D_(i-1) || passphrase || salt), key then IV.
			byte[] keyAndIv = new byte[48];
			byte[] block = new byte[0];
			MessageDigest md5 = MessageDigest.getInstance("MD5");
			for (int filled = 0; filled < keyAndIv.length; filled += block.length) {
				md5.update(block);
				md5.update(passphrase.getBytes(StandardCharsets.UTF_8));
				md5.update(salt);
				block = md5.digest();
				System.arraycopy(block, 0, keyAndIv, filled, Math.min(block.length, keyAndIv.length - filled));
			}
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(keyAndIv, 0, 32, "AES"),
					new IvParameterSpec(keyAndIv, 32, 16));
			return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}
