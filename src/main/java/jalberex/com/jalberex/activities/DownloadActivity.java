/*
 * Shows one converted item and lets the user download it, convert another, or open a ringtone
 * page. The title, format and link arrive as intent extras in onCreate, which also wires the
 * buttons, loads the banner, decides on an interstitial and asks for storage permission. A
 * download tap checks limits, network, permission and a saved folder, then enqueues the file with
 * the system DownloadManager and records it. When no usable folder is saved, or enqueueing fails,
 * a directory chooser is shown. A chosen folder is saved and the download tap is replayed. A
 * permission grant also replays the tap.
 */
package jalberex.com.jalberex.activities;

import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privito.sdk.banner.StandardAd;
import com.applovin.adview.AppLovinInterstitialAd;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;
import java.util.List;

import net.rdrei.android.dirchooser.DirectoryChooserConfig;
import net.rdrei.android.dirchooser.DirectoryChooserFragment;

public class DownloadActivity extends AppCompatActivity implements DirectoryChooserFragment.OnFragmentInteractionListener {

    private String downloadLink;
    private String format;
    private String title;
    private String downloadsPath;
    private LinearLayout downloadBtn;
    private Button convertAnotherBtn;
    private LinearLayout getRingtoneBtn;
    private boolean isPermissionsAsked;
    /**
     * Static, so one chooser instance is created per process and reused by every later instance of
     * this screen.
     */
    private static DirectoryChooserFragment directoryChooserFragment;
    private Tracker tracker;
    private int countOfConvertions;
    private boolean isDialogShowed;
    /**
     * Static flag meaning an interstitial was already due at the current conversion count, so
     * reopening the screen at the same count does not show another.
     */
    private static boolean isShowed;
    /**
     * Static interstitial period: 0 until the first onCreate in the process, then 3, then 4 after
     * the first interstitial turn.
     */
    private static int countForInterstitial;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String campaign = sharedPreferences.getString("utm_source", "");
        int convertsCount = sharedPreferences.getInt("CONVERTIONS_COUNT", 0);

        // The search menu appears only for one specific campaign source or once at least one
        // conversion is recorded. The main menu is always added after it.
        if (campaign.equals("converter.example") || convertsCount > 0) {
            getMenuInflater().inflate(R.menu.search_menu, menu);
        }

        getMenuInflater().inflate(R.menu.main_menu, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.downloads_list_button:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction("Downloaded menu").setLabel(format).build());
                final Intent intentList = new Intent(this, DownloadsListActivity.class);
                intentList.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(intentList);
                break;
            case R.id.search_button:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction("Search menu").setLabel(format).build());
                final Intent intentSearch = new Intent(this, SearchActivity.class);
                startActivity(intentSearch);
                break;
            case R.id.ringtones_button:
                final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.toneshub.com/?cid=3032"));
                startActivity(intent);
                break;
            case R.id.settings_button:
                final Intent intentSettings = new Intent(this, SettingsActivity.class);
                startActivity(intentSettings);
                break;
            // Any other item id, including the toolbar's up action, is treated like Back.
            default:
                onBackPressed();
                break;
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction("Back").setLabel(format).build());
        ProgressActivity.ProgressState.resetState();

        final Intent intent = new Intent(this, ConvertFormActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Download");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Dismissed here so the chooser dialog is not left showing once the activity leaves the
        // foreground; the flag is cleared so the next tap shows it again.
        if (directoryChooserFragment != null) {
            directoryChooserFragment.dismiss();
            isDialogShowed = false;
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.download_activity);

        // The static value survives between instances, so it only becomes 3 the first time the
        // screen is created in the process.
        if (countForInterstitial == 0) {
            countForInterstitial = 3;
        }

        tracker = ((JalberexApplication) getApplication()).getDefaultTracker();
        downloadBtn = (LinearLayout)findViewById(R.id.download_button);
        convertAnotherBtn = (Button)findViewById(R.id.convert_another_button);
        getRingtoneBtn = (LinearLayout)findViewById(R.id.get_ringtone_button);
        TextView titleTv = (TextView)findViewById(R.id.video_title_text);

        Intent intent = getIntent();
        downloadLink = intent.getStringExtra("DOWNLOAD_LINK");
        title = intent.getStringExtra("TITLE");
        format = intent.getStringExtra("FORMAT");
        // Must run after the extras are read, because it records them as crash-report keys.
        setupCrashlyticsLog();

        if (title != null && titleTv != null) {
            titleTv.setText(title);
        }

        setListeners();
        setupAdvertise();
        // Called last so the buttons already have listeners when a permission result replays the
        // download tap. On API 23+ without the permission, the permission is requested right away.
        isStoragePermissionGranted();
    }

    private void setupAdvertise() {
        FrameLayout adView = (FrameLayout)findViewById(R.id.ad_view);
        StandardAd standardAd = new StandardAd(this, adView, "YOUR_PRIVITO_AD_UNIT_ID");
        standardAd.loadAd();

        SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        countOfConvertions = sharedPreferences.getInt("CONVERTIONS_COUNT", 0);

        // Interstitial is shown every 3rd conversion the first time, then every 4th
        if (countOfConvertions % countForInterstitial == 0 && !isShowed) {
            if (AppLovinInterstitialAd.isAdReadyToDisplay(this)) {
                AppLovinInterstitialAd.show(this);
            }

            if (countForInterstitial == 3) {
                countForInterstitial = 4;
            }
        }

        // Computed with the possibly updated period, so it records whether the current count is a
        // multiple of the period now in force.
        isShowed = countOfConvertions % countForInterstitial == 0;
    }

    private void setListeners() {
        downloadBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction("Download").setLabel(format).build());
                // The checks run in a fixed order: download limit, network, storage permission,
                // saved folder. A denied permission only triggers the request;
                // onRequestPermissionsResult replays this click when it is granted.
                if (!Utils.isMoreDownloadsThenTen(DownloadActivity.this)) {
                    if (Utils.isInternetAvailable(DownloadActivity.this)) {
                        isPermissionsAsked = true;
                        if (isStoragePermissionGranted()) {
                            SharedPreferences prefs = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
                            downloadsPath = prefs.getString("DOWNLOAD_PATH", "");

                            // An empty or missing saved folder sends the user to the chooser.
                            // onSelectDirectory then saves the choice and clicks again.
                            if (!downloadsPath.equals("") && Utils.isDirectoryExists(downloadsPath)) {
                                // A failed enqueue shows the chooser, so the screen stays.
                                if (!startFileDownload()) {
                                    return;
                                }
                                final Intent intentList = new Intent(DownloadActivity.this, DownloadsListActivity.class);
                                intentList.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                                // Updated before leaving, so coming back at the same conversion
                                // count does not show a second interstitial. The same is done for
                                // "convert another".
                                isShowed = countOfConvertions % countForInterstitial == 0;
                                startActivity(intentList);
                            } else {
                                showDirectoryChooser();
                            }
                        }
                    } else {
                        Toast.makeText(DownloadActivity.this, R.string.bad_internet, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(DownloadActivity.this, R.string.too_much_downloads, Toast.LENGTH_LONG).show();
                }
            }
        });

        convertAnotherBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                tracker.send(new HitBuilders.EventBuilder().setCategory("Download").setAction("Another").setLabel(format).build());
                final Intent intent = new Intent(DownloadActivity.this, ConvertFormActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                isShowed = countOfConvertions % countForInterstitial == 0;
                startActivity(intent);
            }
        });

        getRingtoneBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(API.getRingtoneUrl(title)));
                startActivity(intent);
            }
        });
    }

    /**
     * Returns false when enqueue fails and the directory chooser is shown instead.
     */
    private boolean startFileDownload() {
        boolean isFileDownloaded = false;

        // Finds earlier records with the same title and format. Only the first match's file is
        // checked on disk; if it exists, nothing is enqueued and true is returned, so the caller
        // still opens the list.
        List<Download> downloads = Download.find(Download.class, "title = ? and format = ?", title, format);
        final int countOfSame = downloads.size();

        if (countOfSame > 0 && Utils.isFileExists(downloads.get(0).getFilepath())) {
            isFileDownloaded = true;
            Toast.makeText(this, "Already downloaded", Toast.LENGTH_SHORT).show();
        }

        if (!isFileDownloaded) {
            final String[] formatParts = format.split(" ");
            // The format's first word becomes the extension and an optional second word becomes a
            // suffix. For example, "mp4 720p" with title "Song" gives "Song_720p.mp4", and "mp3"
            // gives "Song.mp3". A format of three or more words gets no suffix.
            String extraFormatPart = formatParts.length == 2 ? "_" + formatParts[1] : "";
            final String filename = title + extraFormatPart + "." + formatParts[0];
            final String filepath = downloadsPath + "/" + Utils.screeningFileName(filename);

            DownloadManager.Request request = new DownloadManager.Request(Uri.parse(downloadLink));
            request.setTitle(title);
            request.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE_NOTIFY_COMPLETED);
            request.setDestinationUri(Uri.fromFile(new File(filepath)));

            DownloadManager manager = (DownloadManager)getSystemService(DOWNLOAD_SERVICE);
            try {
                // The record is saved and the download counter increased only after enqueue
                // returns, so a failed request leaves no row behind.
                final Long id = manager.enqueue(request);

                Download download = new Download(id, filepath, title, format);
                download.save();
                incrementDownloadsCount();

                Toast.makeText(this, R.string.download_started, Toast.LENGTH_LONG).show();
            } catch (Exception e) {
                Crashlytics.logException(e);
                Toast.makeText(this, "Error: Try choose different download path", Toast.LENGTH_LONG).show();
                showDirectoryChooser();
                return false;
            }
        }
        return true;
    }

    private boolean isStoragePermissionGranted() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if (checkSelfPermission(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
                return true;
            } else {
                // Setting the flag here lets a grant requested from onCreate also replay the
                // download tap.
                isPermissionsAsked = true;
                ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
                return false;
            }
        }
        return true;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String permissions[], @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Only the first permission and result are inspected, and the request code is not checked.
        if (permissions.length > 0 && grantResults.length > 0
                && permissions[0].equals(android.Manifest.permission.WRITE_EXTERNAL_STORAGE) && grantResults[0] == PackageManager.PERMISSION_GRANTED && isPermissionsAsked) {
            downloadBtn.performClick();
        }
    }

    @Override
    public void onSelectDirectory(@NonNull String s) {
        // An empty path saves nothing. A non-empty one is persisted and the download tap is
        // replayed, so the whole check sequence runs again with the new folder.
        if (!s.equals("")) {
            SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
            sharedPreferences.edit().putString("DOWNLOAD_PATH", s).apply();

            downloadBtn.performClick();
        }

        directoryChooserFragment.dismiss();
        // Cleared so showDirectoryChooser can display the dialog again.
        isDialogShowed = false;
    }

    @Override
    public void onCancelChooser() {
        if (directoryChooserFragment != null) {
            directoryChooserFragment.dismiss();
        }
        isDialogShowed = false;
    }

    private void showDirectoryChooser() {
        final DirectoryChooserConfig config = DirectoryChooserConfig.builder()
                .newDirectoryName("Converter downloads")
                .initialDirectory(Environment.getExternalStorageDirectory().getPath())
                .allowNewDirectoryNameModification(true)
                .build();

        // The config is only applied when the shared instance is first created; later calls reuse
        // it unchanged.
        if (directoryChooserFragment == null) {
            directoryChooserFragment = DirectoryChooserFragment.newInstance(config);
        }

        // Both guards prevent showing the same fragment twice when several paths, such as a failed
        // enqueue or a missing folder, ask for it.
        if (!directoryChooserFragment.isAdded() && !isDialogShowed) {
            isDialogShowed = true;
            directoryChooserFragment.show(getFragmentManager(), null);
        }
    }

    private void setupCrashlyticsLog() {
        if (Fabric.isInitialized()) {
            Crashlytics.setString("DOWNLOAD_LINK", downloadLink);
            Crashlytics.setString("FORMAT", format);
            Crashlytics.setString("TITLE", title);
            // The DOWNLOAD_PATH key receives the external storage state string, not the chosen
            // folder.
            Crashlytics.setString("DOWNLOAD_PATH", Environment.getExternalStorageState());
        }
    }

    /**
     * A read-increment-write on preferences under its own key, separate from CONVERTIONS_COUNT. It
     * is applied asynchronously.
     */
    private void incrementDownloadsCount() {
        SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        int currentCount = sharedPreferences.getInt("PREFERENCE_DOWNLOADS_COUNT", 0);
        currentCount++;
        sharedPreferences.edit().putInt("PREFERENCE_DOWNLOADS_COUNT", currentCount).apply();
    }
}
