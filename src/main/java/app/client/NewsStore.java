/*
 * Tracks the latest news item in the "news" SharedPreferences file. checkNews parses a fresh
 * response, or the cached one when given null. It caches the response, records the newest item's
 * date as lastNewsDate and flags unread news. It returns the item only if it is newer than the
 * boundary, which saveBoundary advances to lastNewsDate.
 */
package app.client;

import android.content.Context;
import android.content.SharedPreferences;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsStore {
	private final SharedPreferences prefs;

	public NewsStore(Context context) {
		prefs = context.getSharedPreferences("news", Context.MODE_PRIVATE);
	}

	public void clearNews() {
		SharedPreferences.Editor edit = prefs.edit();
		edit.clear();
		edit.apply();
	}

	public boolean hasUnreadNews() {
		return prefs.getString("haveUnreadNews", "").equals("true");
	}

	public void markNewsRead() {
		prefs.edit().remove("haveUnreadNews").apply();
	}

	public void saveBoundary() {
		String lastNewsDate = prefs.getString("lastNewsDate", null);
		prefs.edit().putString("boundary", lastNewsDate).apply();
	}

	private NewsItem parseLatestNews(String newsResponse) {
		String data = newsResponse;

		if (data == null) {
			data = prefs.getString("news", null);
		}
		try {
			JSONObject json = new JSONObject(data);
			JSONArray newsList = json.getJSONArray("news");
			// Element 0 is taken as the latest item; an empty list makes checkNews return null
			// without touching stored state.
			if (newsList.length() == 0) {
				return null;
			}
			return new NewsItem(newsList.getJSONObject(0));
		} catch (JSONException e) { throw new RuntimeException(e); }
	}

	public NewsItem checkNews(String newsResponse) {
		// Both dates are read before the edit below overwrites lastNewsDate, so the comparisons
		// use the previous values.
		String latest = prefs.getString("lastNewsDate", null);
		String boundary = prefs.getString("boundary", null);
		NewsItem item = parseLatestNews(newsResponse);
		if (item == null) {
			return null;
		}

		SharedPreferences.Editor edit = prefs.edit();
		if (newsResponse != null) {
			edit.putString("news", newsResponse);
		}
		edit.putString("lastNewsDate", item.date);

		if (item.isNewerThan(latest)) {
			edit.putString("haveUnreadNews", "true");
		}

		edit.apply();

		// The unread flag and the return value are separate: with no boundary saved every item is
		// returned, and after saveBoundary the same item returns null until a newer one arrives.
		if (!item.isNewerThan(boundary)) {
			return null;
		}
		return item;
	}

	public class NewsItem {
		public final String type;
		public final String title;
		public final String text;
		public final String date;
		public final String orderId;
		public final String apptId;

		public NewsItem(JSONObject json) {
			try {
				type = json.getString("type");
				title = json.getString("title");
				text = json.getString("text");
				date = json.getString("date");
				if (type.equals("order")) {
					orderId = json.getJSONObject("order").getString("id");
				} else {
					orderId = null;
				}
				if (type.equals("appt")) {
					apptId = json.getJSONObject("appt").getString("id");
				} else {
					apptId = null;
				}
			} catch (JSONException e) { throw new RuntimeException(e); }
		}

		public String getTargetUrl() {
			if (type.equals("news")) {
				return AppConfig.newsUrl;
			} else if (type.equals("order")) {
				return AppConfig.ordersUrl + orderId + "/";
			} else if (type.equals("appt")) {
				return AppConfig.appointmentsUrl + apptId + "/";
			}

			return null;
		}

		public boolean isNews() {
			return type.equals("news");
		}

		public boolean isNewerThan(String latest) {
			// Plain string comparison, so dates must use a format whose text order matches time
			// order; null means nothing seen yet, so any date counts as newer.
			return (latest == null) || (date.compareTo(latest) > 0);
		}
	}
}
