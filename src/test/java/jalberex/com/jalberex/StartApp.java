/*
 * Starts the local converter server and AdServerStub on loopback, then points the app's API and
 * the ad SDK at them before any activity exists. It launches the activity named by the package's
 * launch intent under Robolectric and builds whichever screen that activity starts. It then waits
 * for the update check to store PREFERENCE_IS_UPDATE, prints what happened and stops both servers.
 */
package jalberex.com.jalberex;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.privito.sdk.banner.EndpointMap;
import com.privito.stubs.AdServerStub;

import jalberex.com.jalberex.utils.API;
import jalberex.stubs.ConverterServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The README's start command, not a test: the stand-in servers on loopback, then the launcher
 * activity started the way Android starts it, under Robolectric, and the screen it opens.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        ConverterServer converter = ConverterServer.start(0);
        AdServerStub ads = AdServerStub.start();
        API.setServerUrl(converter.url());
        EndpointMap.setHandshakeUrl(ads.url());
        System.out.println("Converter stand-in: " + converter.url() + ", ad server stand-in: " + ads.url());

        Application app = RuntimeEnvironment.getApplication();
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The class is loaded from the launch intent's name, so the run follows the manifest
        // rather than naming an activity.
        Activity launcher = Robolectric.buildActivity((Class<Activity>) Class.forName(launch.getComponent().getClassName()), launch).setup().get();
        Intent next = shadowOf(launcher).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup().get();
        // At most 100 rounds of 20 ms each, idling the main looper between them; if the flag never
        // appears, the run still prints what is stored.
        for (int i = 0; i < 100 && !app.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).contains("PREFERENCE_IS_UPDATE"); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        System.out.println("Launched " + launcher.getClass().getSimpleName() + " (finished: " + launcher.isFinishing()
                + "); screen opened: " + screen.getClass().getSimpleName() + " \"" + screen.getTitle() + "\"; stored: "
                + app.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).getAll());
        converter.stop();
        ads.stop();
    }
}
