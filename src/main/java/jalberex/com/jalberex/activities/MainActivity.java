/*
 * Acts as a launch screen with no layout. It stores the first-launch time once, starts an update
 * check if the network is available, then opens the convert form and finishes at once. The update
 * check replies asynchronously, and its result is only written to preferences; nothing in this
 * class reads it back.
 */
package jalberex.com.jalberex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

import jalberex.com.jalberex.R;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.Utils;

import java.util.Calendar;

import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        saveFirstLaunch();

        if (Utils.isInternetAvailable(this)) {
            checkForUpdate();
        }

        Intent intent = new Intent(this, ConvertFormActivity.class);
        startActivity(intent);

        finish();
    }

    private String getUpdateCheckUrl() {
        // The endpoint is built from the server base URL that API supplies.
        return API.getServerUrl() + "/api/force-update/1";
    }

    private void checkForUpdate() {
        API.sendConvertRequest(this, null, getUpdateCheckUrl(), 0, new ServerResponseListener() {
            @Override
            public void responseListener(final String response) {
                String urlSuccess = null;
                boolean isUpdate;

                try {
                    // A missing or malformed "update" or "url" field, or an unparsable response,
                    // falls into the catch and is treated as no update.
                    JSONObject jsonObject = new JSONObject(response);
                    isUpdate = jsonObject.getBoolean("update");
                    urlSuccess = jsonObject.getString("url");
                } catch (Exception e) {
                    isUpdate = false;
                }

                getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit().putBoolean("PREFERENCE_IS_UPDATE", isUpdate).apply();
                if (isUpdate) {
                    // The URL is written only when an update is flagged, so an earlier URL stays
                    // stored when a later check says no update.
                    getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit().putString("PREFERENCE_UPDATE_URL", urlSuccess).apply();
                }
            }
            @Override
            public void errorListener(final int errorCode) {}
        });
    }

    private void saveFirstLaunch() {
        final SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        final long dateFirstLaunch = sharedPreferences.getLong("PREFERENCE_DATE_FIRST_LAUNCH", 0);

        // A stored value of 0, which is the default when the key is absent, marks a first launch.
        // After that the timestamp is never overwritten.
        if (dateFirstLaunch == 0) {
            Calendar calendar = Calendar.getInstance();
            // Stored in seconds since the epoch, not milliseconds.
            long currentDate = calendar.getTimeInMillis() / 1000;
            sharedPreferences.edit().putLong("PREFERENCE_DATE_FIRST_LAUNCH", currentDate).apply();
        }
    }
}
