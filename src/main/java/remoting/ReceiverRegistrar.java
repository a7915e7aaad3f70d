/*
 * Registers a broadcast receiver, passing Context.RECEIVER_EXPORTED when SdkCheck reports receiver
 * flag support and using the older two-argument overload otherwise; either way it returns the
 * registerReceiver result.
 */
package remoting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import androidx.core.content.ContextCompat;

public abstract class ReceiverRegistrar extends ContextCompat {
    public static Intent registerReceiverCompat(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (SdkCheck.supportsReceiverFlags()) {
            return context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            return context.registerReceiver(receiver, filter);
        }
    }
}
