/*
 * Wraps a WebView so page events reach one Listener and, in the same callbacks, any WebViewClient
 * or WebChromeClient the caller supplies. init installs two inner forwarding clients through the
 * superclass setters. The overridden setters only store the caller's clients, so the forwarding
 * clients stay installed. File requests from the page are started through the Fragment given to
 * setListener and stay pending in fileUploadCallback until onActivityResult answers them. Without
 * a caller's chrome client, geolocation, permission and full-screen view requests are refused.
 */
package com.torroren.android.sdk.commons.ui.webview;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.GeolocationPermissions;
import android.webkit.PermissionRequest;
import android.webkit.URLUtil;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.fragment.app.Fragment;

/**
 * A WebView that reports its page events to a {@link Listener}, lets the page pick files through
 * the system chooser, and can present pages as on a desktop. It installs its own clients; the
 * clients a caller sets are kept and every event is forwarded to them as well.
 */
public class AdvancedWebView extends WebView {

    /**
     * Receives the page events of an {@link AdvancedWebView}.
     */
    public interface Listener {
        void onPageStarted(String url, Bitmap favicon);

        void onPageFinished(String url);

        void onPageError(int errorCode, String description, String failingUrl);

        void onDownloadRequested(String url, String suggestedFilename, String mimeType, long contentLength, String contentDisposition, String userAgent);

        /** A link the web view cannot show itself (no http/https scheme). */
        void onExternalPageRequest(String url);

        void onProgressChanged(int newProgress);
    }

    /** Request code of the file chooser started for the page; its result comes back in onActivityResult. */
    public static final int REQUEST_CODE_FILE_PICKER = 51426;

    private static final String DESKTOP_USER_AGENT =
            "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36";

    /**
     * Starts the file chooser; while it is null, onShowFileChooser returns false.
     */
    private Fragment fragment;
    private Listener listener;
    private WebViewClient customWebViewClient;
    private WebChromeClient customWebChromeClient;
    /**
     * The page's pending file request. At most one is held, and it is cleared once answered.
     */
    private ValueCallback<Uri[]> fileUploadCallback;
    /**
     * The user agent as it was before the first setDesktopMode call, kept so that desktop mode can
     * be switched off again.
     */
    private String mobileUserAgent;

    public AdvancedWebView(Context context) {
        super(context);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public AdvancedWebView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * @param fragment the fragment that starts the file chooser and forwards its result to
     *                 {@link #onActivityResult(int, int, Intent)}.
     * @param listener receives the page events.
     */
    public void setListener(Fragment fragment, Listener listener) {
        this.fragment = fragment;
        this.listener = listener;
    }

    @Override
    public void setWebViewClient(WebViewClient client) {
        // Stored, not installed: the forwarding client calls it after notifying the listener, and
        // passing null stops the forwarding.
        customWebViewClient = client;
    }

    @Override
    public void setWebChromeClient(WebChromeClient client) {
        customWebChromeClient = client;
    }

    /**
     * @param enabled     presents pages as on a desktop browser (desktop user agent, wide viewport,
     *                    zoomed out to the page's width); false restores the mobile presentation.
     * @param allowZoom   lets the user zoom the page with gestures.
     */
    public void setDesktopMode(boolean enabled, boolean allowZoom) {
        final WebSettings settings = getSettings();
        // Captured only on the first call, so later calls made in desktop mode do not overwrite it
        // with the desktop agent.
        if (mobileUserAgent == null) {
            mobileUserAgent = settings.getUserAgentString();
        }
        settings.setUserAgentString(enabled ? DESKTOP_USER_AGENT : mobileUserAgent);
        settings.setUseWideViewPort(enabled);
        settings.setLoadWithOverviewMode(enabled);
        settings.setSupportZoom(allowZoom);
        settings.setBuiltInZoomControls(allowZoom);
        // The on-screen zoom buttons stay hidden, so zoom, when allowed, works by gesture only.
        settings.setDisplayZoomControls(false);
    }

    /**
     * Hands the file chooser's result to the page. Other request codes are ignored.
     */
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode != REQUEST_CODE_FILE_PICKER || fileUploadCallback == null) {
            return;
        }
        // parseResult turns the chooser's result into the picked URIs, or null when nothing was
        // picked, and the page receives that value.
        fileUploadCallback.onReceiveValue(WebChromeClient.FileChooserParams.parseResult(resultCode, intent));
        // Cleared so that the same request is not answered twice.
        fileUploadCallback = null;
    }

    private void init() {
        // In the layout editor the settings and clients are left untouched.
        if (isInEditMode()) {
            return;
        }
        final WebSettings settings = getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setGeolocationEnabled(true);

        // The superclass setter is required here because this class's own override only stores the
        // client.
        super.setWebViewClient(new ForwardingWebViewClient());
        super.setWebChromeClient(new ForwardingWebChromeClient());
        setDownloadListener((url, userAgent, contentDisposition, mimeType, contentLength) -> {
            if (listener != null) {
                // guessFileName derives a file name from the URL, the Content-Disposition header
                // and the MIME type.
                listener.onDownloadRequested(url, URLUtil.guessFileName(url, contentDisposition, mimeType),
                        mimeType, contentLength, contentDisposition, userAgent);
            }
        });
    }

    private boolean handleUrl(String url) {
        // http and https pages load in the web view, and false lets WebView continue. Any other
        // scheme, such as mailto or tel, is reported and blocked by returning true, even when no
        // listener is set.
        if (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url)) {
            return false;
        }
        if (listener != null) {
            listener.onExternalPageRequest(url);
        }
        return true;
    }

    private class ForwardingWebViewClient extends WebViewClient {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            if (listener != null) {
                // The listener hears each event before the caller's client does.
                listener.onPageStarted(url, favicon);
            }
            if (customWebViewClient != null) {
                customWebViewClient.onPageStarted(view, url, favicon);
            }
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            if (listener != null) {
                listener.onPageFinished(url);
            }
            if (customWebViewClient != null) {
                customWebViewClient.onPageFinished(view, url);
            }
        }

        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Only main-frame failures reach the listener, so a failed image or script does not
            // report a page error; the caller's client still gets every error.
            if (request.isForMainFrame() && listener != null) {
                listener.onPageError(error.getErrorCode(), String.valueOf(error.getDescription()), request.getUrl().toString());
            }
            if (customWebViewClient != null) {
                customWebViewClient.onReceivedError(view, request, error);
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            if (customWebViewClient != null) {
                // When a caller's client is set it decides alone, and handleUrl and
                // onExternalPageRequest are skipped.
                return customWebViewClient.shouldOverrideUrlLoading(view, url);
            }
            // Older callback that receives a plain string; the overload below handles the
            // request-based form the same way.
            return handleUrl(url);
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            if (customWebViewClient != null) {
                return customWebViewClient.shouldOverrideUrlLoading(view, request);
            }
            return handleUrl(request.getUrl().toString());
        }
    }

    private class ForwardingWebChromeClient extends WebChromeClient {
        @Override
        public void onProgressChanged(WebView view, int newProgress) {
            if (listener != null) {
                listener.onProgressChanged(newProgress);
            }
            if (customWebChromeClient != null) {
                customWebChromeClient.onProgressChanged(view, newProgress);
            }
        }

        @Override
        public void onReceivedTitle(WebView view, String title) {
            if (customWebChromeClient != null) {
                customWebChromeClient.onReceivedTitle(view, title);
            }
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
            if (customWebChromeClient != null) {
                customWebChromeClient.onGeolocationPermissionsShowPrompt(origin, callback);
            } else {
                // Without a caller's chrome client, geolocation is refused for the origin, and the
                // refusal is not remembered because retain is false.
                callback.invoke(origin, false, false);
            }
        }

        @Override
        public void onGeolocationPermissionsHidePrompt() {
            if (customWebChromeClient != null) {
                customWebChromeClient.onGeolocationPermissionsHidePrompt();
            }
        }

        @Override
        public void onPermissionRequest(PermissionRequest request) {
            if (customWebChromeClient != null) {
                customWebChromeClient.onPermissionRequest(request);
            } else {
                // Camera, microphone and other page permission requests are denied when no chrome
                // client is set.
                request.deny();
            }
        }

        @Override
        @SuppressWarnings("deprecation")
        public void onShowCustomView(View view, int requestedOrientation, CustomViewCallback callback) {
            if (customWebChromeClient != null) {
                customWebChromeClient.onShowCustomView(view, requestedOrientation, callback);
            } else {
                // Calling onCustomViewHidden tells WebView that no full-screen view is shown, so
                // the content stays inline.
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onShowCustomView(View view, CustomViewCallback callback) {
            if (customWebChromeClient != null) {
                customWebChromeClient.onShowCustomView(view, callback);
            } else {
                callback.onCustomViewHidden();
            }
        }

        @Override
        public void onHideCustomView() {
            if (customWebChromeClient != null) {
                customWebChromeClient.onHideCustomView();
            }
        }

        @Override
        public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
            // The caller's chrome client gets the first chance, and if it returns true it owns the
            // callback.
            if (customWebChromeClient != null
                    && customWebChromeClient.onShowFileChooser(webView, filePathCallback, fileChooserParams)) {
                return true;
            }
            // Returning false tells WebView that this view will not use filePathCallback.
            if (fragment == null) {
                return false;
            }
            if (fileUploadCallback != null) {
                // An earlier request that is still pending is answered with null before it is
                // replaced, so the page is not left waiting on it.
                fileUploadCallback.onReceiveValue(null);
            }
            fileUploadCallback = filePathCallback;
            try {
                fragment.startActivityForResult(fileChooserParams.createIntent(), REQUEST_CODE_FILE_PICKER);
            } catch (ActivityNotFoundException e) {
                // When no app can pick files, the request is dropped and false is returned, so
                // WebView treats it as not handled.
                fileUploadCallback = null;
                return false;
            }
            return true;
        }
    }
}
