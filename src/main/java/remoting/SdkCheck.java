package remoting;

import android.os.Build;

public abstract class SdkCheck {
    /**
     * Context.RECEIVER_EXPORTED and RECEIVER_NOT_EXPORTED exist from SDK 33 (TIRAMISU).
     */
    public static boolean supportsReceiverFlags() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }
}
