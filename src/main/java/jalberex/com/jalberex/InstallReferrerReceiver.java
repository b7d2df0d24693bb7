package jalberex.com.jalberex;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import jalberex.com.jalberex.utils.API;

/**
 * Stores the install campaign's utm_source from the Play Store's INSTALL_REFERRER broadcast; the
 * menus show the search item for the converter.example campaign.
 */
public class InstallReferrerReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String referrer = intent.getStringExtra("referrer");
        if (referrer == null) {
            return;
        }
        String source = new Uri.Builder().encodedQuery(referrer).build().getQueryParameter("utm_source");
        if (source != null) {
            context.getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit().putString("utm_source", source).apply();
        }
    }
}
