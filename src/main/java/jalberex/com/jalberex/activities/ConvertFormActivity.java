/*
 * Form screen where the user types or receives a video link and picks a format, then hands both to
 * ProgressActivity as LINK and FORMAT extras. On creation it pre-fills the link from an incoming
 * LINK extra and, while the stored PREFERENCE_IS_UPDATE flag is set, shows a dialog whose positive
 * button opens PREFERENCE_UPDATE_URL in a viewer. Analytics gets a screen view on every resume and
 * an event for each conversion started.
 */
package jalberex.com.jalberex.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.utils.API;

/**
 * The conversion form: a video link (or one handed over as LINK) and a format; offers the update
 * page when the last update check asked for it.
 */
public class ConvertFormActivity extends AppCompatActivity {

    private Tracker tracker;
    private EditText linkInput;
    private Spinner formatSpinner;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.convert_form_activity);
        // The cast needs the manifest to name JalberexApplication as the application class, or it
        // throws ClassCastException.
        tracker = ((JalberexApplication) getApplication()).getDefaultTracker();

        linkInput = (EditText)findViewById(R.id.link_input);
        formatSpinner = (Spinner)findViewById(R.id.format_spinner);
        // SearchActivity starts this screen with a LINK extra; without one the field keeps what
        // the layout gives it.
        String link = getIntent().getStringExtra("LINK");
        if (link != null) {
            linkInput.setText(link);
        }

        findViewById(R.id.convert_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                convert();
            }
        });

        // Runs on every creation, including recreation after rotation, and nothing here clears the
        // flag, so the dialog can appear again.
        showUpdateDialog();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Sent on each resume, so coming back from ProgressActivity counts as another Form view.
        tracker.setScreenName("Form");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void convert() {
        // Trimmed so input of only spaces is refused like an empty field.
        String link = linkInput.getText().toString().trim();
        if (link.equals("")) {
            Toast.makeText(this, R.string.empty_link, Toast.LENGTH_LONG).show();
            return;
        }

        // The cast assumes the spinner's adapter holds strings; the selected label is passed on
        // unchanged as FORMAT and as the event label.
        String format = (String)formatSpinner.getSelectedItem();
        tracker.send(new HitBuilders.EventBuilder().setCategory("Form").setAction("Convert").setLabel(format).build());
        Intent intent = new Intent(this, ProgressActivity.class);
        intent.putExtra("LINK", link);
        intent.putExtra("FORMAT", format);
        // This form is not finished, so it stays on the back stack under the progress screen.
        startActivity(intent);
    }

    private void showUpdateDialog() {
        SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("PREFERENCE_IS_UPDATE", false)) {
            // Final so the anonymous click listener can capture it.
            final String updateUrl = sharedPreferences.getString("PREFERENCE_UPDATE_URL", "");
            new AlertDialog.Builder(this)
                    .setMessage(R.string.update_message)
                    .setPositiveButton(R.string.update, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(updateUrl)));
                        }
                    })
                    .setNegativeButton(R.string.later, null)
                    .show();
        }
    }
}
