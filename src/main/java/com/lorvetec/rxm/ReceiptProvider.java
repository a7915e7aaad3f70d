/*
 * Serves one private file, receipt.jpg in the app's files directory, through a content URI, so
 * another app can reach it only through a per-URI grant. attachInfo rejects a provider entry that
 * is exported or lacks grantUriPermissions, and resolves the file once. Every later call works on
 * that file whatever URI is passed. openFile maps the standard mode strings to
 * ParcelFileDescriptor flags, query reports only display name and size, and delete removes the
 * file. insert and update are refused. getReceiptFile and getReceiptUri let other code build the
 * same path and URI.
 */
package com.lorvetec.rxm;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Provide access to the private receipt image.
 */
public class ReceiptProvider extends ContentProvider {

    /**
     * Columns returned when the caller passes a null projection.
     */
    static private final String[] defaultProjection = new String[] {
            OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE};

    /**
     * Set in attachInfo, which runs before the provider serves any request, so the other methods
     * can use it directly.
     */
    private File receiptFile;

    @Override
    public void attachInfo(Context context, ProviderInfo info) {
        super.attachInfo(context, info);
        // The provider must not be exported (android:exported), or every other application could
        // open the receipt.
        if (info.exported) {
            throw new SecurityException("Provider must not be exported");
        }
        // The provider must allow per-URI permission grants (android:grantUriPermissions).
        if (!info.grantUriPermissions) {
            throw new SecurityException("Provider must grant uri permissions");
        }
        // Resolved only after both checks pass, so a misconfigured provider never gets a file.
        receiptFile = getReceiptFile(context);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Returns 1 when the file existed and was removed, 0 otherwise; the uri and selection are
        // ignored.
        return receiptFile.delete() ? 1 : 0;
    }

    @Override
    public String getType(Uri uri) {
        // Fixed MIME type for the single receipt.jpg file.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException("No external inserts");
    }

    @Override
    public boolean onCreate() {
        // Nothing to set up here; the file is resolved in attachInfo.
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        int modeFlags = parseModeFlags(mode);
        // Write modes create the file if it is missing, while "r" on a missing receipt throws
        // FileNotFoundException.
        return ParcelFileDescriptor.open(receiptFile, modeFlags);
    }

    @Override
    public Cursor query(Uri uri, String[] requestedColumns, String selection, String[]selectionArgs, String sortOrder) {
        if (requestedColumns == null) {
            requestedColumns = defaultProjection;
        }
        // Sized for the worst case because unknown column names are skipped, so output can end
        // below requestedColumns.length.
        String[] allColumns = new String[requestedColumns.length];
        Object[] allValues = new Object[requestedColumns.length];
        // For the projection {"_size", "x", "_display_name"}, output ends at 2 with SIZE then
        // DISPLAY_NAME, in request order; a column asked for twice appears twice.
        int output = 0;

        for (String column: requestedColumns) {
            if (OpenableColumns.DISPLAY_NAME.equals(column)) {
                allColumns[output] = OpenableColumns.DISPLAY_NAME;
                allValues[output++] = receiptFile.getName();
            } else if (OpenableColumns.SIZE.equals(column)) {
                allColumns[output] = OpenableColumns.SIZE;
                // File.length() gives 0 when no receipt exists, so size is 0 rather than an error.
                allValues[output++] = receiptFile.length();
            }
        }

        String[] returnedColumns = truncateStringArray(allColumns, output);
        Object[] returnedValues = truncateObjectArray(allValues, output);
        // Always exactly one row, even when no known column was requested and the row has zero
        // columns.
        MatrixCursor cursor = new MatrixCursor(returnedColumns, 1);
        cursor.addRow(returnedValues);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("No external updates");
    }

    public static File getReceiptFile(Context context) {
        // Same path that attachInfo resolves, so code that writes the receipt and the provider
        // share one file.
        return new File(context.getFilesDir(), "receipt.jpg");
    }

    public static Uri getReceiptUri() {
        // Resolvers route this URI by its authority, which must equal the authority declared for
        // this provider.
        return new Uri.Builder().scheme(ContentResolver.SCHEME_CONTENT)
                .authority("com.lorvetec.rxmstephensonpharmacy").encodedPath("receipt").build();
    }

    /**
     * "w" and "wt" both truncate, "wa" appends, "rw" keeps existing content, and "rwt" truncates;
     * every write mode creates the file. Any other string, including null, throws
     * IllegalArgumentException.
     */
    private static int parseModeFlags(String mode) {
        int modeFlags;

        if ("r".equals(mode)) {
            modeFlags = ParcelFileDescriptor.MODE_READ_ONLY;
        } else if ("w".equals(mode) || "wt".equals(mode)) {
            modeFlags = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else if ("wa".equals(mode)) {
            modeFlags = ParcelFileDescriptor.MODE_WRITE_ONLY | ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_APPEND;
        } else if ("rw".equals(mode)) {
            modeFlags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE;
        } else if ("rwt".equals(mode)) {
            modeFlags = ParcelFileDescriptor.MODE_READ_WRITE | ParcelFileDescriptor.MODE_CREATE |
                    ParcelFileDescriptor.MODE_TRUNCATE;
        } else {
            throw new IllegalArgumentException("Invalid mode: "+mode);
        }

        return modeFlags;
    }

    /**
     * Keeps the first newLength entries; newLength must not exceed the array length.
     */
    private static String[] truncateStringArray(String[] array, int newLength) {
        String[] truncated = new String[newLength];
        System.arraycopy(array, 0, truncated, 0, newLength);
        return truncated;
    }

    private static Object[] truncateObjectArray(Object[] array, int newLength) {
        Object[] truncated = new Object[newLength];
        System.arraycopy(array, 0, truncated, 0, newLength);
        return truncated;
    }

}
