/*
 * Application that initialises the Sugar ORM context and Crashlytics through Fabric at process
 * start, and lazily creates the one Google Analytics tracker that the activities fetch through
 * getDefaultTracker.
 */
package jalberex.com.jalberex;

import android.app.Application;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.orm.SugarContext;

import io.fabric.sdk.android.Fabric;

public class JalberexApplication extends Application {

    private Tracker tracker;

    @Override
    public void onCreate() {
        super.onCreate();
        SugarContext.init(this);
        Fabric.with(this, new Crashlytics());
    }

    /**
     * Synchronized so two callers cannot each create a tracker; the first call builds it and later
     * calls reuse it.
     */
    public synchronized Tracker getDefaultTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(this).newTracker("YOUR_TRACKING_ID");
        }
        return tracker;
    }
}
