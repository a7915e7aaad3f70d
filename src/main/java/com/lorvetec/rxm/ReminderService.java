package com.lorvetec.rxm;

import android.app.IntentService;
import android.content.Intent;
import android.util.Log;

import app.client.BadDeviceIdException;
import app.client.PharmacyApi;

/**
 * Get reminder data from the server. We will get a JSON description of all times for which
 * reminder alerts are to be sent. When this service handles an intent, we will:
 * <ul>
 *     <li>Get the latest reminder times from the server and save them in our preferences.</li>
 *     <li>Send a broadcast to fake an alarm event. This will cause the ReminderBroadcastReceiver
 *     to do the actual processing.</li>
 * </ul>
 */
public class ReminderService extends IntentService {

    public ReminderService() {
        // The name is used for the worker thread.
        super("rxm");
    }

    @Override
    protected void onHandleIntent(Intent unusedIntent) {
        // Every failure returns before anything is written, so the stored reminders stay
        // unchanged.
        String remindersJson;
        try {
            remindersJson = PharmacyApi.fetchReminderTimes(this);
        } catch (BadDeviceIdException e) {
            Log.d("rxm", "ReminderService: server reports bad device_id");
            return;
        } catch (Exception e) {
            Log.d("rxm", "Failed to get reminder timestamps", e);
            return;
        }
        getSharedPreferences("reminders", MODE_PRIVATE).edit()
                .putString("reminders", remindersJson).apply();
        // An explicit broadcast runs the same processing as an alarm. The in-memory preference is
        // already updated by apply, so the receiver sees the new data.
        sendBroadcast(new Intent(this, ReminderBroadcastReceiver.class));
    }
}
