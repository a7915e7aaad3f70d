/*
 * Uploads one receipt image in the background. doInBackground encodes the first file with
 * ThumbnailEncoder and sends it with the PIN taken from the callback, then deletes the file
 * whether or not the upload succeeded. A single progress tick is posted before sending. The
 * returned receipt id reaches onUploadFinished on the UI thread through onPostExecute.
 */
package com.lorvetec.rxm;

import android.content.Context;
import android.os.AsyncTask;

import app.client.PharmacyApi;
import app.ui.util.ThumbnailEncoder;

import java.io.File;

/**
 * Perform an upload of a receipt document image.
 */
class ReceiptUploadTask extends AsyncTask<File, Integer, String> {

    public interface UploadCallback {
        String getPin();
        void onUploadFinished(String receiptId);
        void onUploadProgress();
    }

    private final UploadCallback callback;
    private final Context context;

    public ReceiptUploadTask(Context context, UploadCallback callback) {
        this.context = context;
        this.callback = callback;
    }

    protected String uploadReceipt(File... files) {
        // Only the first file is used; extra files are ignored and an empty array throws.
        File file = files[0];
        // Published with no values, so onUploadProgress only learns that the upload has started.
        publishProgress();
        try {
            return PharmacyApi.uploadImage(
                    context, ThumbnailEncoder.encodeThumbnail(file, 900), callback.getPin());
        } finally {
            // Deleting in finally removes the local image even when encoding or the upload throws.
            file.delete();
        }
    }

    protected void deliverResult(String result) {
        callback.onUploadFinished(result);
    }

    protected void reportProgress(Integer... progress) {
        callback.onUploadProgress();
    }

    protected String doInBackground(File[] files) {
        return uploadReceipt(files);
    }

    protected void onPostExecute(String result) {
        deliverResult(result);
    }

    protected void onProgressUpdate(Integer[] progress) {
        reportProgress(progress);
    }

}
