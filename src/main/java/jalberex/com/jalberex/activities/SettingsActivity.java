/*
 * Settings screen that shows the download folder stored as DOWNLOAD_PATH and lets the user change
 * it with a directory chooser dialog. The chooser fragment is created on each button tap and kept
 * in a field so the select and cancel callbacks can dismiss it; a selection is saved to
 * preferences and the label refreshed. Analytics gets a screen view on each resume.
 */
package jalberex.com.jalberex.activities;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.TextView;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.utils.API;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

/**
 * Shows the download folder (DOWNLOAD_PATH) and changes it with the directory chooser.
 */
public class SettingsActivity extends AppCompatActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {

    private Tracker tracker;
    private TextView downloadPathTv;
    /**
     * Set only when the button is tapped, and each tap replaces it; the chooser callbacks use it
     * to dismiss the dialog.
     */
    private DirectoryChooserFragment directoryChooserFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.settings_activity);
        tracker = ((JalberexApplication) getApplication()).getDefaultTracker();

        downloadPathTv = (TextView)findViewById(R.id.download_path_text);
        // Shows the stored folder at once, or the not-set text when none is stored.
        showDownloadPath();

        findViewById(R.id.change_folder_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Starts at the external storage root and offers to create "Converter downloads",
                // a name the user may edit.
                final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                        .newDirectoryName("Converter downloads")
                        .initialDirectory(Environment.getExternalStorageDirectory().getPath())
                        .allowNewDirectoryNameModification(true)
                        .build();
                directoryChooserFragment = DirectoryChooserFragment.newInstance(config);
                directoryChooserFragment.show(getFragmentManager(), null);
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Settings");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void showDownloadPath() {
        SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String downloadPath = sharedPreferences.getString("DOWNLOAD_PATH", "");
        // An empty stored value and a missing one look the same here, both shown as not set.
        downloadPathTv.setText(downloadPath.equals("") ? getString(R.string.download_folder_not_set) : downloadPath);
    }

    @Override
    public void onSelectDirectory(@NonNull String s) {
        // apply writes to disk in the background but updates the in-memory preferences at once, so
        // showDownloadPath reads the new folder.
        getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE).edit().putString("DOWNLOAD_PATH", s).apply();
        showDownloadPath();
        directoryChooserFragment.dismiss();
    }

    @Override
    public void onCancelChooser() {
        // Cancelling leaves the stored folder unchanged.
        directoryChooserFragment.dismiss();
    }
}
