/*
 * Base for app tests. Before each test it starts the converter server stub and points API's server
 * URL and the banner handshake URL at it. It also grants storage permission, creates external
 * storage and resets static state, so each test starts alike; after each test it stops the server.
 * The helpers poll the main looper for answers from other threads, read the next started activity
 * or the latest toast, build download intents and work the directory chooser fragment.
 */
package jalberex.com.jalberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Fragment;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Environment;
import android.os.Looper;

import com.applovin.adview.AppLovinInterstitialAd;
import com.privito.sdk.banner.EndpointMap;

import jalberex.com.jalberex.activities.DownloadActivity;
import jalberex.com.jalberex.activities.ProgressActivity;
import jalberex.com.jalberex.utils.API;
import jalberex.stubs.ConverterServer;

import java.util.function.BooleanSupplier;

import net.rdrei.android.dirchooser.DirectoryChooserFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** The app with the converter stand-in on loopback; the banner is pointed there too. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    protected ConverterServer server;
    protected Application app;
    protected SharedPreferences prefs;

    @Before
    public void startApp() throws Exception {
        server = ConverterServer.start(0);
        API.setServerUrl(server.url());
        EndpointMap.setHandshakeUrl(server.url() + "/ads");
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // This is the same preferences file Utils reads the download count from, so tests can set
        // or check that count.
        prefs = app.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        Environment.getExternalStorageDirectory().mkdirs();
        // Progress state, the interstitial ad ready flag and DownloadActivity's static fields keep
        // values between tests, so each is reset to its starting value here.
        ProgressActivity.ProgressState.resetState();
        AppLovinInterstitialAd.setAdReady(false);
        ReflectionHelpers.setStaticField(DownloadActivity.class, "directoryChooserFragment", null);
        ReflectionHelpers.setStaticField(DownloadActivity.class, "countForInterstitial", 0);
        ReflectionHelpers.setStaticField(DownloadActivity.class, "isShowed", false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until done holds, for answers coming from the server's thread. */
    protected static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Runs up to 500 rounds of idling plus a 10 ms sleep, about 5 s of real time, before the
        // final assert fails the test.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertTrue(done.getAsBoolean());
    }

    protected Intent next() {
        // Takes the next started activity off the queue, so each call returns the next launch.
        return shadowOf(app).getNextStartedActivity();
    }

    protected String nextClass() {
        return next().getComponent().getClassName();
    }

    protected void assertToast(int stringId) {
        // Only the latest toast is compared, so earlier toasts do not matter.
        assertEquals(app.getString(stringId), ShadowToast.getTextOfLatestToast());
    }

    protected Intent downloadIntent(String link, String title, String format) {
        // The extras use the keys DOWNLOAD_LINK, TITLE and FORMAT that the download screen is
        // started with.
        return new Intent(app, DownloadActivity.class).putExtra("DOWNLOAD_LINK", link).putExtra("TITLE", title).putExtra("FORMAT", format);
    }

    protected static DirectoryChooserFragment chooser(Activity activity) {
        // Idling first runs pending fragment transactions, so a chooser that was just shown is
        // found. Returns null when no chooser is added.
        shadowOf(Looper.getMainLooper()).idle();
        for (Fragment fragment : activity.getFragmentManager().getFragments()) {
            if (fragment instanceof DirectoryChooserFragment && fragment.isAdded()) {
                return (DirectoryChooserFragment) fragment;
            }
        }
        return null;
    }

    /** Presses a chooser button (net.rdrei.android.dirchooser.R.id.btnConfirm or btnCancel). */
    protected static void press(Activity activity, int buttonId) {
        // Idles again after the click, so work posted by the click runs before the next check.
        chooser(activity).getView().findViewById(buttonId).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }
}
