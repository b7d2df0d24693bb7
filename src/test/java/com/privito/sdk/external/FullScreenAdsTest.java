/*
 * Robolectric tests of full-screen interstitial and video ads against the ad server stub. Each ad
 * shows by launching an activity from the test activity. openShown waits for that launch, checks
 * that it targets FullScreenAdActivity, and builds that activity from the same intent. child then
 * finds a view of a given type inside it. The shared callback counts loads and flags close and
 * video completion; the tests read these after each step.
 */
package com.privito.sdk.external;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.VideoView;

import com.privito.sdk.AdServerTest;
import com.privito.sdk.banner.InterstitialAd;
import com.privito.sdk.banner.VideoAd;
import com.privito.sdk.listeners.AdEventCallback;
import com.privito.sdk.mediation.ResponseStatus;
import com.privito.sdk.mraid.MRAIDView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;

public class FullScreenAdsTest extends AdServerTest {
    private Activity activity;
    /**
     * Counts onAdLoaded calls across a whole test, so a second load is awaited as loaded == 2.
     */
    private int loaded;
    private boolean closed;
    private boolean completed;
    private final AdEventCallback callback = new AdEventCallback() {
        @Override
        public void onAdLoaded() {
            loaded++;
        }

        @Override
        public void onAdFailed(ResponseStatus status) {
        }

        @Override
        public void onAdClosed() {
            closed = true;
        }

        @Override
        public void onVideoCompleted() {
            completed = true;
        }
    };

    @Before
    public void setUp() {
        // Each test gets a fresh resumed activity to launch the ad screens from.
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void interstitialShowsOnLoadOrOnShowAdAndCloses() throws Exception {
        InterstitialAd ad = new InterstitialAd(activity, "fs-interstitial", callback);
        // loadAndShow must open a screen holding the MRAID banner. Its Button must finish the
        // screen and report closed.
        ad.loadAndShow();
        FullScreenAdActivity screen = openShown();
        assertNotNull(child(screen, MRAIDView.class));
        child(screen, Button.class).performClick();
        assertTrue(screen.isFinishing());
        assertTrue(closed);

        // loadAd alone must start nothing, even after the looper idles. Only showAd starts the
        // screen.
        ad.loadAd();
        waitFor(() -> loaded == 2);
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(activity).peekNextStartedActivity());
        ad.showAd();
        assertNotNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void delayedInterstitialShowsOnlyWhenItsDelayFromTheLoadEnds() throws Exception {
        // With the stub's showDelay at 3, 2900 ms of looper time shows nothing. 100 ms more, 3000
        // ms in all, starts the screen.
        server.showDelay = 3;
        InterstitialAd ad = new InterstitialAd(activity, "fs-delayed", callback);
        ad.loadAndShowWithDelay();
        waitFor(() -> loaded == 1);
        ShadowActivity shadow = shadowOf(activity);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadow.peekNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertNotNull(shadow.getNextStartedActivity());

        // The delay runs out before the answer arrives: nothing is shown.
        ad.loadAndShowWithDelay();
        // 4 s pass before the second answer is awaited, more than the 3 s delay; 10 s more then
        // show that nothing appears late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> loaded == 2);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertNull(shadow.peekNextStartedActivity());
    }

    @Test
    public void videoPlaysItsUrlOrVastMediaWithCloseButtonWhenEnabledAndReportsCompletion() throws Exception {
        // The third argument true expects a close Button; the call with false below expects none.
        new VideoAd(activity, "fs-video", true, callback).loadAndShow();
        FullScreenAdActivity screen = openShown();
        VideoView videoView = child(screen, VideoView.class);
        // The player's path must be the stub's MP4 URL for this place.
        assertEquals(server.url() + "/video/fs-video.mp4", shadowOf(videoView).getVideoPath());
        assertNotNull(child(screen, Button.class));
        // Calling the completion listener directly must report onVideoCompleted.
        shadowOf(videoView).getOnCompletionListener().onCompletion(null);
        assertTrue(completed);

        // With the stub's vastOnly set, the player must still get the place's MP4 URL, and no
        // close Button is expected.
        server.vastOnly = true;
        new VideoAd(activity, "fs-vast", false, callback).loadAndShow();
        screen = openShown();
        assertEquals(server.url() + "/video/fs-vast.mp4", shadowOf(child(screen, VideoView.class)).getVideoPath());
        assertNull(child(screen, Button.class));
    }

    private FullScreenAdActivity openShown() throws InterruptedException {
        // peek leaves the intent in place, and getNextStartedActivity then takes it, so the next
        // call sees only later launches.
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(FullScreenAdActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(FullScreenAdActivity.class, intent).setup().get();
    }

    private static <T extends View> T child(Activity screen, Class<T> type) {
        // Only direct children of the content view's first child are searched. The first view of
        // the type wins, and null means none was found.
        ViewGroup root = (ViewGroup) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < root.getChildCount(); i++) {
            if (type.isInstance(root.getChildAt(i))) {
                return type.cast(root.getChildAt(i));
            }
        }
        return null;
    }
}
