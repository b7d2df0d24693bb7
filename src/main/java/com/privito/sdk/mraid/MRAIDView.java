package com.privito.sdk.mraid;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import java.io.IOException;
import java.io.InputStream;
import java.util.Scanner;

/**
 * Shows an HTML ad in a WebView with the page's mraid object (assets/mraid.js) kept told of the
 * view: ready, state, placement, sizes, positions, viewability and supported features. A link the
 * page opens goes to the browser as a click; mraid.close() closes the ad.
 */
public class MRAIDView extends FrameLayout {

    /**
     * State codes handed to WebViewUtils.notifyStateChange: DEFAULT once the page has loaded,
     * HIDDEN on close.
     */
    private static final int STATE_DEFAULT = 1;
    private static final int STATE_HIDDEN = 4;
    /**
     * Address the page navigates to in order to end the ad.
     */
    private static final String CLOSE_URL = "mraid://close";

    public interface Listener {
        void onClick();

        void onClose();
    }

    public static class Size {
        public final int width;
        public final int height;

        public Size(int width, int height) {
            this.width = width;
            this.height = height;
        }
    }

    @NonNull
    private final WebView webView;
    /**
     * Passed to the page as its placement type, interstitial or not.
     */
    private final boolean interstitial;

    public MRAIDView(@NonNull Context context, @NonNull String html, boolean interstitial, @NonNull final Listener listener) {
        super(context);
        this.interstitial = interstitial;
        webView = new WebView(context);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                notifyReady();
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (CLOSE_URL.equals(url)) {
                    // The page hears it is hidden before the host is told to close.
                    WebViewUtils.notifyStateChange(webView, STATE_HIDDEN);
                    listener.onClose();
                } else {
                    // FLAG_ACTIVITY_NEW_TASK lets the link start from any Context, including one
                    // that is not an Activity.
                    getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url))
                            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
                    listener.onClick();
                }
                // Both branches return true, so the WebView itself never navigates away from the
                // ad page.
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        // The script is inlined ahead of the ad HTML so mraid is defined when the ad's scripts
        // run; a null base URL gives the page about:blank as its origin.
        webView.loadDataWithBaseURL(null, "<script>" + readScript(context) + "</script>" + html,
                "text/html", "UTF-8", null);
    }

    @NonNull
    private static String readScript(@NonNull Context context) {
        // The \A delimiter matches only at the start of input, so next() returns the whole file as
        // one token.
        try (InputStream in = context.getAssets().open("mraid.js"); Scanner scanner = new Scanner(in, "UTF-8")) {
            return scanner.useDelimiter("\\A").next();
        } catch (IOException e) {
            // The view cannot work without the script, so a missing asset fails the constructor.
            throw new IllegalStateException("mraid.js missing from assets", e);
        }
    }

    private void notifyReady() {
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        Size screen = new Size(metrics.widthPixels, metrics.heightPixels);
        int[] location = new int[2];
        getLocationOnScreen(location);
        // Position in screen pixels: the top-left corner from getLocationOnScreen plus the view's
        // current size, so a view at (0, 200) sized 320 by 50 gives (0, 200, 320, 250).
        Rect position = new Rect(location[0], location[1], location[0] + getWidth(), location[1] + getHeight());

        WebViewUtils.notifyPlacementType(webView, interstitial);
        WebViewUtils.notifySupportedServices(webView);
        WebViewUtils.notifyScreenSize(webView, screen, metrics);
        // The max size reported is the whole screen.
        WebViewUtils.notifyMaxSize(webView, screen, metrics);
        WebViewUtils.notifyDefaultPosition(webView, position, metrics);
        WebViewUtils.notifyCurrentPosition(webView, position, metrics);
        WebViewUtils.notifyStateChange(webView, STATE_DEFAULT);
        // Viewable reflects whether the view and all its ancestors are visible when the page
        // finishes loading.
        WebViewUtils.notifyViewableChange(webView, isShown());
        WebViewUtils.notifyReady(webView);
    }

    public void onResume() {
        WebViewUtils.onResume(webView);
        // Resuming marks the ad viewable without measuring the view.
        WebViewUtils.notifyViewableChange(webView, true);
    }

    public void onPause(boolean isFinishing) {
        WebViewUtils.notifyViewableChange(webView, false);
        // The page is told it is not viewable before WebViewUtils.onPause is called with
        // isFinishing.
        WebViewUtils.onPause(webView, isFinishing);
    }
}
