/*
 * Robolectric tests of banner ads and mediation routing against the ad server stub. The first test
 * runs the download screen until its banner page loads. It then checks the scripts run when the
 * page finishes, and that refresh requests go out while resumed and stop while paused. Two tests
 * check how a stored handshake and a do-not-disturb mark decide which requests go out. The last
 * checks which mediation config builds the adapter for a command. Requests are counted from the
 * stub's request log, and ad callbacks are recorded as strings in events.
 */
package com.privito.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.privito.sdk.AdServerTest;
import com.privito.sdk.external.ExternalMediationConfig;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mraid.MRAIDView;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.activities.DownloadActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWebView;

/**
 * The annotation makes RecordingWebView the shadow of every WebView created in these tests.
 */
@Config(shadows = StandardAdTest.RecordingWebView.class)
public class StandardAdTest extends AdServerTest {
    private final List<String> events = new ArrayList<>();

    /** Keeps every script the SDK runs in a page, not only the last. */
    @Implements(WebView.class)
    public static class RecordingWebView extends ShadowWebView {
        /**
         * Static, so tests reach it without the shadow instance. It outlives each test and is
         * cleared before the checks that read it.
         */
        static final List<String> scripts = new ArrayList<>();

        @Implementation
        @Override
        protected void evaluateJavascript(String script, ValueCallback<String> callback) {
            scripts.add(script);
            // Passing the call on keeps ShadowWebView's own behaviour after the script is
            // recorded.
            super.evaluateJavascript(script, callback);
        }
    }

    private long count(String path) {
        // Counts exact path matches, such as every "/mediation" entry in the stub's request log.
        return server.requests.stream().filter(path::equals).count();
    }

    @Test
    public void downloadScreenShowsTheStandInBannerAndRefreshesItWhileResumed() throws Exception {
        // The extras use the same keys that AppTestBase.downloadIntent uses.
        Intent intent = new Intent().putExtra("DOWNLOAD_LINK", server.url() + "/file").putExtra("TITLE", "Song").putExtra("FORMAT", "MP3");
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, intent).setup();
        FrameLayout adView = controller.get().findViewById(R.id.ad_view);
        // setup takes the activity to resumed. The banner arrives from another thread, so the test
        // waits until ad_view has one child.
        waitFor(() -> adView.getChildCount() == 1);

        // The banner is an MRAIDView whose first child is the WebView showing the page.
        WebView page = (WebView) ((MRAIDView) adView.getChildAt(0)).getChildAt(0);
        assertTrue(shadowOf(page).getLastLoadDataWithBaseURL().data.contains("Ad 320x50 for YOUR_PRIVITO_AD_UNIT_ID"));
        // Scripts run during loading are dropped, so the checks below see only what onPageFinished
        // runs.
        RecordingWebView.scripts.clear();
        shadowOf(page).getWebViewClient().onPageFinished(page, null);
        assertTrue(RecordingWebView.scripts.contains("mraid.setPlacementType('inline');"));
        // fireReadyEvent must be the last script, after the inline placement type is set.
        assertEquals("mraid.fireReadyEvent();", RecordingWebView.scripts.get(RecordingWebView.scripts.size() - 1));

        // This is the count of mediation requests so far. Then 30 s of looper time must add
        // exactly one refresh request.
        long mediations = count("/mediation");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        waitFor(() -> count("/mediation") == mediations + 1);

        // After pause the banner stays shown. Then 90 s of looper time, plus 200 ms of real time
        // for any request from another thread, must add no mediation request.
        controller.pause();
        waitFor(() -> adView.getChildCount() == 1);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90));
        Thread.sleep(200);
        assertEquals(mediations + 1, count("/mediation"));
    }

    private StandardAd newAd(String placeId) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The proxy records each callback as its method name, plus ":" and the first argument when
        // there is one; for example, "onAdFailed:ERROR".
        AdEventCallback callback = (AdEventCallback) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{AdEventCallback.class}, (proxy, method, args) -> events.add(method.getName()
                        + (args == null ? "" : ":" + args[0])));
        StandardAd ad = new StandardAd(activity, new FrameLayout(activity), placeId, callback);
        // The ad is told the activity resumed before any load.
        ad.onActivityResumed();
        return ad;
    }

    @Test
    public void handshakeIsKeptWhileValidRenewedWhenExpiredAndDroppedOnError() throws Exception {
        StandardAd ad = newAd("renewed-place");
        ad.loadAd();
        waitFor(() -> events.contains("onAdLoaded"));
        ad.loadAd();
        waitFor(() -> events.stream().filter("onAdLoaded"::equals).count() == 2);
        // Two loads in a row both succeed with only one /handshake request, so the second load
        // reuses the stored handshake.
        assertEquals(1, count("/handshake"));

        // The stored handshake is replaced with one the storage treats as expired. The third load
        // then fetches a new handshake (2 in total) and sends its mediation request (3 in total).
        HandshakeStorage.getInstance().putHandshake("renewed-place", new Handshake("old", 0));
        ad.loadAd();
        waitFor(() -> count("/mediation") == 3);
        assertEquals(2, count("/handshake"));

        // A mediation ERROR must reach the callback and leave the place's handshake reported as
        // expired.
        server.mediationStatus = "ERROR";
        ad.loadAd();
        waitFor(() -> events.contains("onAdFailed:ERROR"));
        assertTrue(HandshakeStorage.getInstance().isHandshakeExpired("renewed-place"));
    }

    @Test
    public void doNotDisturbPlaceSendsNoRequest() throws Exception {
        // With the stub's doNotDisturb set, the first load must leave quiet-place marked and give
        // exactly one callback event.
        server.doNotDisturb = 60;
        StandardAd ad = newAd("quiet-place");
        ad.loadAd();
        waitFor(() -> HandshakeStorage.getInstance().isDoNotDisturb("quiet-place"));
        waitFor(() -> events.size() == 1);
        // The request log is cleared, so the empty-list check covers only the second load. That
        // load must fail with ERROR and send nothing.
        server.requests.clear();
        ad.loadAd();
        waitFor(() -> events.contains("onAdFailed:ERROR"));
        assertEquals(Collections.emptyList(), server.requests);
    }

    @Test
    public void registryRoutesClientCommandsToTheirConfigAndOthersToTheExternalOne() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The two adapters are separate proxies, so assertSame shows which config built the
        // adapter.
        MediationAdapter clientAdapter = proxy(MediationAdapter.class, null);
        MediationAdapter externalAdapter = proxy(MediationAdapter.class, null);
        // A client config that answers to the name "testnet" and whose build methods return
        // clientAdapter.
        MediationAdapterRegistry.add(proxy(MediationConfig.class, clientAdapter));
        MediationAdapterRegistry.AdapterParams params = new MediationAdapterRegistry.StandardAdAdapterParams(activity,
                new BannerConfig("place", com.privito.sdk.consts.BannerType.STANDARD), new FrameLayout(activity),
                proxy(BannerEvents.Listener.class, null));
        // A client command naming "testnet" must resolve to that config. An unknown name must
        // throw InvalidConfigurationException.
        assertSame(clientAdapter, params.create(new ClientAdCommand("testnet", "", Collections.emptyMap())));
        try {
            params.create(new ClientAdCommand("unknown", "", Collections.emptyMap()));
            fail();
        } catch (InvalidConfigurationException expected) {
        }

        // A GET_AD mediation command bound to a banner config, token and listener must go to the
        // external config, here one overridden to return externalAdapter.
        MediationCommand command = new MediationCommand(CommandType.GET_AD, "privito", "");
        BannerEvents.bind(command, new BannerConfig("place", com.privito.sdk.consts.BannerType.STANDARD), "token",
                proxy(BannerEvents.Listener.class, null));
        MediationAdapterRegistry.add(new ExternalMediationConfig() {
            @Override
            protected MediationAdapter buildStandardAdapter(Activity a, android.view.ViewGroup v, MediationCommand c,
                                                            BannerEvents.Binding b) {
                return externalAdapter;
            }
        });
        // finally registers a plain ExternalMediationConfig again even if the assertion fails,
        // undoing the override for later tests.
        try {
            assertSame(externalAdapter, params.create(command));
        } finally {
            MediationAdapterRegistry.add(new ExternalMediationConfig());
        }
    }

    /** An interface whose methods return the given adapter, a "testnet" name, false or nothing. */
    @SuppressWarnings("unchecked")
    private static <T> T proxy(Class<T> type, MediationAdapter adapter) {
        // The checks run in order. The method names "names" and "name" come first, then boolean
        // return types get false, then methods whose names start with "build" get adapter, and all
        // others get null.
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (p, method, args) -> {
            switch (method.getName()) {
                case "names":
                    return Collections.singletonList("testnet");
                case "name":
                    return "testnet";
                default:
                    return method.getReturnType() == boolean.class ? Boolean.FALSE
                            : method.getName().startsWith("build") ? adapter : null;
            }
        });
    }
}
