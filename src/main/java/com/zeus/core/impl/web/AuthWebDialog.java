/*
 * A full-screen dialog that loads a given URL into a WebView, with a close glyph drawn over the
 * page's top-end corner. Callers build it, call setUrl, then show.
 */
package com.zeus.core.impl.web;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.zeus.core.impl.ui.dialog.BaseDialog;

/**
 * Shows an agreement page (privacy policy, user protocol, ...) in a WebView with a close button.
 */
public class AuthWebDialog extends BaseDialog {

    private final WebView webView;

    public AuthWebDialog(Context context) {
        super(context, true);
        FrameLayout layout = new FrameLayout(context);
        layout.setBackgroundColor(Color.WHITE);
        webView = new WebView(context);
        // Setting a WebViewClient keeps followed links inside this WebView instead of handing them
        // to an outside browser.
        webView.setWebViewClient(new WebViewClient());
        layout.addView(webView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        // Added after the WebView so the FrameLayout draws it on top of the page.
        TextView close = new TextView(context);
        close.setText("\u00d7");
        close.setTextSize(24);
        close.setTextColor(Color.DKGRAY);
        // 12 dp of side padding enlarges the tap area around the glyph.
        int padding = dp2px(context, 12);
        close.setPadding(padding, 0, padding, 0);
        close.setOnClickListener(view -> dismiss());
        layout.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        setContentView(layout);
    }

    /**
     * Loads the page; returns this so show() can follow.
     */
    public AuthWebDialog setUrl(String url) {
        webView.loadUrl(url);
        return this;
    }

    @Override
    public void show() {
        super.show();
        // Sizing happens after super.show(), once the window exists; the null check covers a
        // dialog with no window.
        if (getWindow() != null) {
            // Both dimensions set to match parent make the dialog fill the screen.
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }
}
