package app.ui.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;

public abstract class ThumbnailEncoder {
	/**
	 * Scales the JPEG so its longer side is at most max (never up) and returns the re-encoded JPEG
	 * as Base64 without line breaks.
	 */
	public static String encodeThumbnail(File file, int max) {
		Bitmap bitmap = BitmapFactory.decodeFile(file.getPath());
		int longer = Math.max(bitmap.getWidth(), bitmap.getHeight());
		if (longer > max) {
			bitmap = Bitmap.createScaledBitmap(bitmap, bitmap.getWidth() * max / longer,
					bitmap.getHeight() * max / longer, true);
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
		return Base64.encodeToString(out.toByteArray(), Base64.NO_WRAP);
	}
}
