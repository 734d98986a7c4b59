package com.brilaria.puzzleme;

import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

import uk.co.albeno.puzzles.R;

/**
 * The host's part of a WebView under Robolectric, whose WebView runs no page: each load goes into
 * the back/forward history and is followed by the client's onPageFinished, as a WebView would do;
 * loads and scripts are kept for the launcher to print.
 */
@Implements(WebView.class)
public class HostWebView extends ShadowWebView {
    /** What the web views were given, in order. */
    static final List<String> events = new ArrayList<>();
    /** Web views in the order of their latest load. */
    static final List<WebView> loaded = new ArrayList<>();

    @RealObject
    private WebView webView;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        pushEntryToHistory(url);
        super.loadUrl(url);
        pageLoaded(url);
    }

    @Implementation
    @Override
    protected void goBack() {
        if (canGoBack()) {
            super.goBack();
            pageLoaded(getUrl());
        }
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        super.evaluateJavascript(script, callback);
        events.add(name() + " script: " + script);
    }

    /** The renderer's part of printing: an adapter with nothing to lay out or write. */
    @Implementation
    protected PrintDocumentAdapter createPrintDocumentAdapter(String documentName) {
        return new PrintDocumentAdapter() {
            @Override
            public void onLayout(PrintAttributes oldAttributes, PrintAttributes newAttributes,
                                 CancellationSignal cancellationSignal, LayoutResultCallback callback,
                                 Bundle extras) {
                callback.onLayoutFailed(null);
            }

            @Override
            public void onWrite(PageRange[] pages, ParcelFileDescriptor destination,
                                CancellationSignal cancellationSignal, WriteResultCallback callback) {
                callback.onWriteFailed(null);
            }
        };
    }

    private void pageLoaded(final String url) {
        events.add(name() + ": " + url);
        loaded.remove(webView);
        loaded.add(webView);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                WebViewClient client = getWebViewClient();
                if (client != null) {
                    client.onPageFinished(webView, url);
                }
            }
        });
    }

    private String name() {
        if (webView.getId() == R.id.web_view) {
            return "page";
        }
        return webView.getId() == R.id.print_web_view ? "print page" : "web view";
    }
}
