/*
 * Web view whose keyboard always offers a Next action key, whatever action the page asked for.
 */
package com.lorvetec.rxm;

import android.content.Context;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.webkit.WebView;

/**
 * A subclass of {@link WebView} that sets the keyboard's action key to "next".
 */
public class RxmWebView extends WebView {

    public RxmWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
        final InputConnection inputConnection = super.onCreateInputConnection(outAttrs);
        // Called with a null outAttrs, the base result is passed through untouched.
        if (outAttrs != null) {
            // Clears the three lowest bits, where the action values 0 to 7 sit, so OR-ing in
            // IME_ACTION_NEXT (5) gives exactly 5; for example DONE (6) becomes 0 and then 5.
            outAttrs.imeOptions &= ~7;
            outAttrs.imeOptions |= EditorInfo.IME_ACTION_NEXT;
        }
        return inputConnection;
    }

}
