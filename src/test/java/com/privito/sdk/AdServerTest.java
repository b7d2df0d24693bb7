package com.privito.sdk;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.privito.sdk.banner.EndpointMap;
import com.privito.stubs.AdServerStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SDK pointed at the ad-server stand-in on loopback. */
@RunWith(RobolectricTestRunner.class)
public abstract class AdServerTest {
    protected AdServerStub server;

    @Before
    public void startServer() throws Exception {
        server = AdServerStub.start();
        EndpointMap.setHandshakeUrl(server.url());
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper until the condition holds, for answers coming from the loader's thread. */
    protected static void waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 250 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue(condition.getAsBoolean());
    }
}
