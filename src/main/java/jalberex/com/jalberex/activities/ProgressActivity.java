/*
 * Progress screen that POSTs the LINK and FORMAT extras to the converter's /api/convert endpoint
 * and waits for the answer. The static ProgressState pairs the request in flight with the live
 * instance, so a recreated screen does not resend a matching request and the answer reaches
 * whichever instance is current. A JSON answer with url and title is counted, tracked and opened
 * in DownloadActivity; an error or unreadable answer shows a failure toast, and either way the
 * screen finishes.
 */
package jalberex.com.jalberex.activities;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.app.AppCompatActivity;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.utils.API;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sends LINK and FORMAT to the converter while showing progress; opens the download screen with
 * the result, or says the conversion failed and returns to the form.
 */
public class ProgressActivity extends AppCompatActivity {

    /**
     * The conversion under way and the screen waiting for it; kept across recreations of this
     * screen so the request is sent once.
     */
    public static class ProgressState {
        /**
         * Link and format joined by a space, so link "abc" with format "mp3" gives "abc mp3"; null
         * while nothing is pending.
         */
        @Nullable
        private static String request;
        /**
         * The instance now showing progress, set in onCreate and cleared in onDestroy only by that
         * same instance.
         */
        @Nullable
        private static ProgressActivity screen;

        /**
         * Forgets the conversion under way; its answer, if it still comes, is dropped.
         */
        public static void resetState() {
            // Only the key is cleared, so when the old answer arrives onAnswer's equality check
            // fails and it is ignored.
            request = null;
        }
    }

    private Tracker tracker;
    private String format;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(new ProgressBar(this));
        setTitle(R.string.converting);
        tracker = ((JalberexApplication) getApplication()).getDefaultTracker();

        String link = getIntent().getStringExtra("LINK");
        format = getIntent().getStringExtra("FORMAT");
        // Set before the request check so a recreated screen takes over delivery of an answer
        // already in flight.
        ProgressState.screen = this;

        final String request = link + " " + format;
        // A recreation with the same extras finds its key stored and sends nothing; a different
        // link or format replaces the key, so the older answer is dropped when it arrives.
        if (!request.equals(ProgressState.request)) {
            ProgressState.request = request;
            Map<String, String> params = new HashMap<>();
            params.put("link", link);
            params.put("format", format);
            // Both callbacks pass the captured key so onAnswer can tell a current answer from a
            // stale one.
            API.sendConvertRequest(this, params, API.getServerUrl() + "/api/convert", API.METHOD_POST, new ServerResponseListener() {
                @Override
                public void responseListener(String response) {
                    onAnswer(request, response);
                }

                @Override
                public void errorListener(int errorCode) {
                    // Errors arrive as a null response, which showResult treats as a failed
                    // conversion.
                    onAnswer(request, null);
                }
            });
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Progress");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Clears the slot only if it still points here, since a newer instance may already have
        // replaced it in its own onCreate.
        if (ProgressState.screen == this) {
            ProgressState.screen = null;
        }
    }

    private static void onAnswer(@NonNull String request, @Nullable String response) {
        // The key is cleared before delivery, so a repeated callback for the same request does
        // nothing; with no live screen the answer is dropped but the key still cleared, so a new
        // screen with the same extras sends again.
        if (request.equals(ProgressState.request)) {
            ProgressState.request = null;
            if (ProgressState.screen != null) {
                ProgressState.screen.showResult(response);
            }
        }
    }

    private void showResult(@Nullable String response) {
        try {
            // A null response becomes an empty string, which JSONObject rejects with
            // JSONException, so errors and bad answers share the failure branch.
            JSONObject jsonObject = new JSONObject(response == null ? "" : response);
            Intent intent = new Intent(this, DownloadActivity.class);
            // Both "url" and "title" are required; a missing one also reaches the failure branch
            // before the count is touched.
            intent.putExtra("DOWNLOAD_LINK", jsonObject.getString("url"));
            intent.putExtra("TITLE", jsonObject.getString("title"));
            intent.putExtra("FORMAT", format);

            SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            // Read-modify-write of the stored count, so 4 becomes 5; done only once a usable
            // answer has been parsed.
            sharedPreferences.edit().putInt("CONVERTIONS_COUNT", sharedPreferences.getInt("CONVERTIONS_COUNT", 0) + 1).apply();
            tracker.send(new HitBuilders.EventBuilder().setCategory("Progress").setAction("Converted").setLabel(format).build());
            startActivity(intent);
        } catch (JSONException e) {
            tracker.send(new HitBuilders.EventBuilder().setCategory("Progress").setAction("Failed").setLabel(format).build());
            Toast.makeText(this, R.string.conversion_failed, Toast.LENGTH_LONG).show();
        }
        // Finishing after both outcomes returns the user to the form on failure and takes this
        // screen off the back stack after success.
        finish();
    }
}
