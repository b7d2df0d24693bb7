/*
 * Pushes MRAID state and events from the native container into a WebView by building JavaScript
 * calls on the page's mraid object, and wraps WebView pause and resume across API levels.
 * Positions and sizes are converted from pixels to density-independent units before they are sent.
 */
package com.privito.sdk.mraid;

import android.annotation.TargetApi;
import android.graphics.Rect;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.webkit.WebView;

import org.joor.Reflect;

public final class WebViewUtils {

    private WebViewUtils() {
    }

    @UiThread
    static void injectJavaScript(@NonNull WebView webView, @Nullable String js) {
        // Null or empty scripts are ignored, so callers may pass optional snippets directly.
        if (TextUtils.isEmpty(js)) {
            return;
        }
        // evaluateJavascript is used only above KITKAT, that is from API 20 on; KITKAT itself and
        // older versions run the script as a javascript: URL.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT) {
            webView.evaluateJavascript(js, null);
        } else {
            webView.loadUrl("javascript:" + js);
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void onResume(@NonNull WebView webView) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onResume();
        } else {
            // Before HONEYCOMB the method is called by name through jOOR. Any failure is
            // swallowed, leaving the WebView as it was.
            try {
                Reflect.on(webView).call("onResume");
            } catch (Exception ignored) {
            }
        }
    }

    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    static void onPause(@NonNull WebView webView, boolean isFinishing) {
        // When the host is finishing, loading is stopped and an empty URL is loaded before the
        // WebView is paused.
        if (isFinishing) {
            webView.stopLoading();
            webView.loadUrl("");
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            webView.onPause();
        } else {
            try {
                Reflect.on(webView).call("onPause");
            } catch (Exception ignored) {
            }
        }
    }

    static void notifyReady(@NonNull WebView webView) {
        injectJavaScript(webView, "mraid.fireReadyEvent();");
    }

    @UiThread
    static void notifyStateChange(@NonNull WebView webView, int state) {
        // state indexes this array: 0 loading, 1 default, 2 expanded, 3 resized, 4 hidden. For
        // example, 2 yields mraid.fireStateChangeEvent('expanded'), and a value outside 0..4
        // throws ArrayIndexOutOfBoundsException.
        String[] stateArray = new String[]{"loading", "default", "expanded", "resized", "hidden"};
        injectJavaScript(webView, "mraid.fireStateChangeEvent('" + stateArray[state] + "');");
    }

    static void notifyViewableChange(@NonNull WebView webView, boolean isViewable) {
        // String concatenation writes the boolean as the JavaScript literal true or false.
        injectJavaScript(webView, "mraid.fireViewableChangeEvent(" + isViewable + ");");
    }

    static void notifyCurrentPosition(@NonNull WebView webView, @NonNull Rect currentPosition, @NonNull DisplayMetrics displayMetrics) {
        // The Rect is in pixels. For example, left 300 at 480 dpi is sent as 100.
        int x = px2dip(currentPosition.left, displayMetrics);
        int y = px2dip(currentPosition.top, displayMetrics);
        int width = px2dip(currentPosition.width(), displayMetrics);
        int height = px2dip(currentPosition.height(), displayMetrics);

        injectJavaScript(webView, "mraid.setCurrentPosition(" + x + "," + y + "," + width + "," + height + ");");
    }

    static void notifyDefaultPosition(@NonNull WebView webView, @NonNull Rect defaultPosition, @NonNull DisplayMetrics displayMetrics) {
        int x = px2dip(defaultPosition.left, displayMetrics);
        int y = px2dip(defaultPosition.top, displayMetrics);
        int width = px2dip(defaultPosition.width(), displayMetrics);
        int height = px2dip(defaultPosition.height(), displayMetrics);

        injectJavaScript(webView, "mraid.setDefaultPosition(" + x + "," + y + "," + width + "," + height + ");");
    }

    static void notifyMaxSize(@NonNull WebView webView, @NonNull MRAIDView.Size maxSize, @NonNull DisplayMetrics displayMetrics) {
        int width = px2dip(maxSize.width, displayMetrics);
        int height = px2dip(maxSize.height, displayMetrics);

        injectJavaScript(webView, "mraid.setMaxSize(" + width + "," + height + ");");
    }

    static void notifyScreenSize(@NonNull WebView webView, @NonNull MRAIDView.Size screenSize, @NonNull DisplayMetrics displayMetrics) {
        int width = px2dip(screenSize.width, displayMetrics);
        int height = px2dip(screenSize.height, displayMetrics);

        injectJavaScript(webView, "mraid.setScreenSize(" + width + "," + height + ");");
    }

    static void notifyPlacementType(@NonNull WebView webView, boolean isInterstitial) {
        injectJavaScript(webView, "mraid.setPlacementType('" + (isInterstitial ? "interstitial" : "inline") + "');");
    }

    /**
     * Each of the five features is reported as unsupported in its own script call.
     */
    static void notifySupportedServices(@NonNull WebView webView) {
        injectJavaScript(webView, "mraid.setSupports(mraid.SUPPORTED_FEATURES.CALENDAR, false);");
        injectJavaScript(webView, "mraid.setSupports(mraid.SUPPORTED_FEATURES.INLINEVIDEO, false);");
        injectJavaScript(webView, "mraid.setSupports(mraid.SUPPORTED_FEATURES.SMS, false);");
        injectJavaScript(webView, "mraid.setSupports(mraid.SUPPORTED_FEATURES.STOREPICTURE, false);");
        injectJavaScript(webView, "mraid.setSupports(mraid.SUPPORTED_FEATURES.TEL, false);");
    }

    private static int px2dip(int pixels, @NonNull DisplayMetrics displayMetrics) {
        // DENSITY_DEFAULT is 160, so 480 px at 480 dpi gives 160. Integer division truncates, so
        // 100 px at 480 dpi gives 33. Multiplying before dividing keeps the result from collapsing
        // to 0 for small values.
        return pixels * DisplayMetrics.DENSITY_DEFAULT / displayMetrics.densityDpi;
    }

}
