/*
 * Holds a string that reads back null after an hour without access; each non-null read restarts
 * the hour, measured with elapsedRealtime.
 */
package app.client;

import android.os.SystemClock;

public class ExpiringValue {
	private long savedAt;
	private String value;

	public String getValue() {
		long now = SystemClock.elapsedRealtime();
		if (now - savedAt > 60 * 60 * 1000) value = null;
		if (value != null) savedAt = now;
		return value;
	}

	public void setValue(String value) {
		this.value = value;
		savedAt = SystemClock.elapsedRealtime();
	}
}
