/*
 * Robolectric tests for smaller parts: RxmWebView's keyboard action, ReceiptProvider's file modes,
 * queries and manifest checks, ReceiverRegistrar, and the RemoteProxy/RemoteStub binder pair.
 * write and read go through the ContentResolver and the provider's single receipt URI, so they
 * test the provider's mode handling rather than the file itself. Stub records each transaction's
 * code and first string, and Proxy builds a request with obtainRequest and sends it either two-way
 * or one-way.
 */
package com.lorvetec.rxm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.IBinder;
import android.os.Looper;
import android.os.Parcel;
import android.os.RemoteException;
import android.provider.OpenableColumns;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import remoting.ReceiverRegistrar;
import remoting.RemoteProxy;
import remoting.RemoteStub;

@RunWith(RobolectricTestRunner.class)
public class PartsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void webViewKeyboardActionIsNext() {
        EditorInfo info = new EditorInfo();
        info.imeOptions = EditorInfo.IME_ACTION_GO | EditorInfo.IME_FLAG_NO_EXTRACT_UI;
        // The IME action GO is replaced with NEXT, while other flags such as NO_EXTRACT_UI are
        // kept.
        new RxmWebView(app, null).onCreateInputConnection(info);
        assertEquals(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_EXTRACT_UI, info.imeOptions);
    }

    private void write(ContentResolver resolver, String mode, String text) throws Exception {
        try (OutputStream out = resolver.openOutputStream(ReceiptProvider.getReceiptUri(), mode)) {
            out.write(text.getBytes());
        }
    }

    private String read(ContentResolver resolver) throws Exception {
        try (InputStream in = resolver.openInputStream(ReceiptProvider.getReceiptUri())) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void receiptProviderServesTheReceiptFile() throws Exception {
        ReceiptProvider provider = Robolectric.setupContentProvider(ReceiptProvider.class);
        ContentResolver resolver = app.getContentResolver();
        Uri uri = ReceiptProvider.getReceiptUri();
        // Before any write, reading throws FileNotFoundException, so a read does not create the
        // file.
        assertThrows(FileNotFoundException.class, () -> read(resolver));
        // Mode "w" creates the file, "wa" appends to it and "wt" truncates it, while "rwa" is
        // rejected with IllegalArgumentException.
        write(resolver, "w", "abc");
        write(resolver, "wa", "de");
        assertEquals("abcde", read(resolver));
        write(resolver, "wt", "x");
        assertEquals("x", read(resolver));
        assertThrows(IllegalArgumentException.class, () -> provider.openFile(uri, "rwa"));

        // With a null projection the cursor has DISPLAY_NAME and SIZE. The size is 1 because "x"
        // was the last thing written.
        try (Cursor cursor = resolver.query(uri, null, null, null, null)) {
            assertArrayEquals(new String[] { OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE }, cursor.getColumnNames());
            cursor.moveToFirst();
            assertEquals("receipt.jpg", cursor.getString(0));
            assertEquals(1, cursor.getLong(1));
        }
        // A column the provider does not serve, such as "_data", is dropped from the projection
        // instead of causing an error.
        try (Cursor cursor = resolver.query(uri, new String[] { OpenableColumns.SIZE, "_data" }, null, null, null)) {
            assertArrayEquals(new String[] { OpenableColumns.SIZE }, cursor.getColumnNames());
        }
        assertEquals("image/jpeg", resolver.getType(uri));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(uri, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(uri, null, null, null));
        // The first delete removes the file and returns 1; the second finds nothing to delete and
        // returns 0.
        assertEquals(1, resolver.delete(uri, null, null));
        assertEquals(0, resolver.delete(uri, null, null));
    }

    @Test
    public void receiptProviderRefusesExportOrNoGrants() {
        // attachInfo throws SecurityException for an exported provider and also for one without
        // grantUriPermissions. A bare ProviderInfo has both flags false, so it fails on the
        // missing grants.
        ProviderInfo exported = new ProviderInfo();
        exported.exported = true;
        exported.grantUriPermissions = true;
        assertThrows(SecurityException.class, () -> new ReceiptProvider().attachInfo(app, exported));
        ProviderInfo noGrants = new ProviderInfo();
        assertThrows(SecurityException.class, () -> new ReceiptProvider().attachInfo(app, noGrants));
    }

    @Test
    public void receiverIsRegisteredExported() {
        List<String> received = new ArrayList<>();
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent.getAction());
            }
        };
        ReceiverRegistrar.registerReceiverCompat(app, receiver, new IntentFilter("com.example.PING"));
        ShadowApplication.Wrapper registered = shadowOf(app).getRegisteredReceivers().stream()
                .filter(wrapper -> wrapper.broadcastReceiver == receiver).findFirst().get();
        // The flags are masked because only the exported bit matters here; the broadcast arrives
        // once the main looper idles.
        assertEquals(Context.RECEIVER_EXPORTED, registered.flags & Context.RECEIVER_EXPORTED);
        app.sendBroadcast(new Intent("com.example.PING"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("com.example.PING"), received);
    }

    private static class Stub extends RemoteStub {
        final List<String> calls = new ArrayList<>();

        Stub() {
            // The stub's descriptor must match the one the proxy sends, or the call is refused.
            super("remoting.Echo");
        }

        @Override
        protected boolean handleTransaction(int code, Parcel data, Parcel reply, int flags) {
            calls.add(code + ":" + data.readString());
            // reply can be null, as on a one-way call, so writing the no-exception marker is
            // skipped then.
            if (reply != null) {
                reply.writeNoException();
            }
            return true;
        }
    }

    private static class Proxy extends RemoteProxy {
        Proxy(IBinder binder, String descriptor) {
            super(binder, descriptor);
        }

        void call(int code, String text, boolean oneway) throws RemoteException {
            // The interface token from obtainRequest is checked before handleTransaction runs, so
            // the stub's first readString returns the text written here.
            Parcel data = obtainRequest();
            data.writeString(text);
            if (oneway) {
                transactOneway(code, data);
            } else {
                transact(code, data);
            }
        }
    }

    @Test
    public void proxyCarriesCodeAndInterfaceTokenToStub() throws Exception {
        Stub stub = new Stub();
        // The stub is passed straight in as the binder, so calls run in-process and are recorded
        // by the time call returns, one-way calls included.
        new Proxy(stub, "remoting.Echo").call(IBinder.FIRST_CALL_TRANSACTION + 2, "hello", false);
        new Proxy(stub, "remoting.Echo").call(IBinder.FIRST_CALL_TRANSACTION + 5, "later", true);
        assertEquals(List.of((IBinder.FIRST_CALL_TRANSACTION + 2) + ":hello", (IBinder.FIRST_CALL_TRANSACTION + 5) + ":later"), stub.calls);
        // A proxy whose descriptor differs from the stub's is refused with SecurityException.
        assertThrows(SecurityException.class, () -> new Proxy(stub, "remoting.Other").call(IBinder.FIRST_CALL_TRANSACTION, "x", false));
    }
}
