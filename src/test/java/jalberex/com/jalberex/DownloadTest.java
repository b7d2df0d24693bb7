/*
 * Robolectric tests that drive the download screen and the downloads list through their views and
 * menus. They check the effects on shared preferences, stored Download records, the shadowed
 * DownloadManager, started intents, toasts and the analytics and crash-key stubs. Each test builds
 * its own activities: folder() supplies a writable download directory under the app's files dir,
 * and open() builds the download screen for the test server's first MP4 file. downloads() reaches
 * the DownloadManager shadow that records enqueued requests. Several tests change preferences
 * before building or re-querying a screen, because the screens read them when creating views or
 * menus.
 */
package jalberex.com.jalberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.applovin.adview.AppLovinInterstitialAd;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.activities.DownloadActivity;
import jalberex.com.jalberex.activities.DownloadsListActivity;
import jalberex.com.jalberex.activities.SearchActivity;
import jalberex.com.jalberex.activities.SettingsActivity;
import jalberex.com.jalberex.adapters.DownloadsAdapter;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.SimpleItemTouchHelperCallback;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowToast;

/** The download screen, the downloads list, menus, interstitial cadence and analytics. */
public class DownloadTest extends AppTestBase {

    /**
     * Creates the folder on demand so the app can write into it and tests can create files there;
     * the mkdirs result is ignored, so an existing folder is fine.
     */
    private File folder() {
        File folder = new File(app.getFilesDir(), "downloads");
        folder.mkdirs();
        return folder;
    }

    /**
     * setup() runs create, start and resume, so whatever the screen does on opening has already
     * run when this returns, such as the interstitial check and the analytics hit tested below.
     */
    private DownloadActivity open(String title, String format) {
        return Robolectric.buildActivity(DownloadActivity.class, downloadIntent(server.url() + "/files/0.mp4", title, format)).setup().get();
    }

    /**
     * The shadow keeps each enqueued request, so tests can count them and look one up by the id
     * that enqueue returned.
     */
    private static ShadowDownloadManager downloads(Activity activity) {
        return shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
    }

    @Test
    public void downloadEnqueuesFileSavesRecordAndOpensList() throws Exception {
        // With a stored path the click skips the folder chooser and enqueues at once.
        prefs.edit().putString("DOWNLOAD_PATH", folder().getPath()).apply();
        DownloadActivity activity = open("Cats: live", "MP4 720");
        activity.findViewById(R.id.download_button).performClick();

        assertEquals(1, downloads(activity).getRequestCount());
        // Expected name traced from the inputs: the colon in "Cats: live" becomes "_", then "_720"
        // comes from the format's second word and ".MP4" from its first, giving "Cats_
        // live_720.MP4".
        File target = new File(folder(), "Cats_ live_720.MP4");
        // The record is found by title and format, and its id must equal the DownloadManager id,
        // because getRequest(saved.getId()) below relies on that.
        Download saved = Download.find(Download.class, "title = ? and format = ?", "Cats: live", "MP4 720").get(0);
        assertEquals(target.getPath(), saved.getFilepath());
        ShadowDownloadManager.ShadowRequest request = shadowOf(downloads(activity).getRequest(saved.getId()));
        assertEquals(server.url() + "/files/0.mp4", request.getUri().toString());
        assertEquals(Uri.fromFile(target), request.getDestination());
        // The downloads counter goes from 0 to 1 for the one enqueued request.
        assertEquals(1, prefs.getInt("PREFERENCE_DOWNLOADS_COUNT", 0));
        assertToast(R.string.download_started);
        assertEquals(DownloadsListActivity.class.getName(), nextClass());

        // Creating the target file makes the next click find it on disk, and the request count
        // staying at 1 shows no second enqueue.
        assertTrue(target.createNewFile());
        activity.findViewById(R.id.download_button).performClick();
        assertEquals("Already downloaded", ShadowToast.getTextOfLatestToast());
        assertEquals(1, downloads(activity).getRequestCount());
    }

    @Test
    public void chooserCancelClosesAndChoiceIsStoredAndDownloads() {
        DownloadActivity activity = open("Song", "MP3");
        activity.findViewById(R.id.download_button).performClick();
        // With no stored path, the click opens the directory chooser; cancelling closes it and
        // leaves DOWNLOAD_PATH unset.
        press(activity, net.rdrei.android.dirchooser.R.id.btnCancel);
        assertNull(chooser(activity));
        assertEquals("", prefs.getString("DOWNLOAD_PATH", ""));

        activity.findViewById(R.id.download_button).performClick();
        // Confirming stores the chooser's current folder, here the external storage root, and the
        // download then goes ahead with one request.
        press(activity, net.rdrei.android.dirchooser.R.id.btnConfirm);
        assertNull(chooser(activity));
        assertEquals(Environment.getExternalStorageDirectory().getAbsolutePath(), prefs.getString("DOWNLOAD_PATH", ""));
        assertEquals(1, downloads(activity).getRequestCount());
    }

    /** A DownloadManager that rejects every request, as it does a destination it can't write. */
    @Implements(DownloadManager.class)
    public static class RefusingDownloadManager {
        @Implementation
        protected long enqueue(DownloadManager.Request request) {
            // Throwing on every enqueue sends the activity down its failure path on each click,
            // which the test below relies on.
            throw new IllegalArgumentException("destination rejected");
        }
    }

    @Test
    @Config(shadows = RefusingDownloadManager.class)
    public void rejectedDownloadKeepsChooserOpenAndChooserReturnsAfterPause() {
        // A stored path would normally skip the chooser; because the enqueue is refused, the
        // chooser opens instead so another path can be picked.
        prefs.edit().putString("DOWNLOAD_PATH", folder().getPath()).apply();
        ActivityController<DownloadActivity> controller = Robolectric.buildActivity(DownloadActivity.class, downloadIntent(server.url() + "/files/0.mp4", "Song", "MP3")).setup();
        DownloadActivity activity = controller.get();
        activity.findViewById(R.id.download_button).performClick();
        assertEquals("Error: Try choose different download path", ShadowToast.getTextOfLatestToast());
        // When the enqueue fails, no activity is started.
        assertNull(next());
        assertNotNull(chooser(activity));

        // Pausing dismisses the chooser, and after resuming, a new click can open it again.
        controller.pause();
        assertNull(chooser(activity));
        controller.resume();
        activity.findViewById(R.id.download_button).performClick();
        assertNotNull(chooser(activity));
    }

    @Test
    public void ringtoneButtonAndMenuOpenTheirPages() {
        DownloadActivity activity = open("Cats live", "MP3");
        activity.findViewById(R.id.get_ringtone_button).performClick();
        // The ringtone page opens with ACTION_VIEW on the URL from API.getRingtoneUrl, which
        // percent-encodes the space in the title as %20.
        Intent ringtone = next();
        assertEquals(Intent.ACTION_VIEW, ringtone.getAction());
        assertEquals(API.getRingtoneUrl("Cats live"), ringtone.getDataString());
        assertTrue(ringtone.getDataString().endsWith("Cats%20live"));

        // This menu item opens a fixed page, not one built from the title.
        shadowOf(activity).clickMenuItem(R.id.ringtones_button);
        assertEquals("http://app.toneshub.com/?cid=3032", next().getDataString());
    }

    /**
     * Calls onCreateOptionsMenu on a detached RoboMenu and returns the ids of every item added, in
     * order, so a test sees exactly which items the screen adds under the current preferences.
     */
    private static List<Integer> menu(Activity activity) {
        RoboMenu menu = new RoboMenu(activity);
        activity.onCreateOptionsMenu(menu);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < menu.size(); i++) {
            ids.add(menu.getItem(i).getItemId());
        }
        return ids;
    }

    @Test
    public void menusFollowCampaignAndConversionRules() {
        // main is the download screen's menu with no campaign and no conversions; withSearch puts
        // the search item in front of it.
        List<Integer> main = Arrays.asList(R.id.downloads_list_button, R.id.ringtones_button, R.id.settings_button);
        List<Integer> withSearch = new ArrayList<>(Arrays.asList(R.id.search_button));
        withSearch.addAll(main);
        DownloadActivity download = open("Song", "MP3");
        DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        assertEquals(main, menu(download));
        // With no campaign and no conversion, the list screen adds no items at all.
        assertEquals(Arrays.asList(), menu(list));

        // A utm_source of converter.example adds the search item even with no conversions.
        prefs.edit().putString("utm_source", "converter.example").apply();
        assertEquals(withSearch, menu(download));
        // Another source with one stored conversion also adds it; menu() rebuilds the menu on each
        // call, so new preferences apply without recreating the activities.
        prefs.edit().putString("utm_source", "other").putInt("CONVERTIONS_COUNT", 1).apply();
        assertEquals(withSearch, menu(download));
        assertEquals(Arrays.asList(R.id.search_button), menu(list));

        shadowOf(download).clickMenuItem(R.id.downloads_list_button);
        Intent toList = next();
        assertEquals(DownloadsListActivity.class.getName(), toList.getComponent().getClassName());
        // NEW_TASK with CLEAR_TASK replaces the back stack, so back from the list doesn't return
        // to this screen.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, toList.getFlags());
        shadowOf(download).clickMenuItem(R.id.settings_button);
        assertEquals(SettingsActivity.class.getName(), nextClass());
        shadowOf(download).clickMenuItem(R.id.search_button);
        assertEquals(SearchActivity.class.getName(), nextClass());
        shadowOf(list).clickMenuItem(R.id.search_button);
        assertEquals(SearchActivity.class.getName(), nextClass());
    }

    private void installReferrer(String referrer) {
        // Sends the install-referrer broadcast to this package only, then idles the main looper so
        // the receiver has run before the menus are checked.
        app.sendBroadcast(new Intent("com.android.vending.INSTALL_REFERRER").setPackage(app.getPackageName()).putExtra("referrer", referrer));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void installReferrerCampaignShowsSearchItem() {
        DownloadsListActivity list = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        // A referrer whose utm_source is converter.example turns the search item on.
        installReferrer("utm_source=converter.example&utm_medium=banner");
        assertEquals(Arrays.asList(R.id.search_button), menu(list));
        // A referrer without utm_source leaves the earlier campaign in place.
        installReferrer("utm_medium=banner");
        assertEquals(Arrays.asList(R.id.search_button), menu(list));
        // A different utm_source replaces it, and the item goes away.
        installReferrer("utm_source=other");
        assertEquals(Arrays.asList(), menu(list));
    }

    @Test
    public void listShowsDownloadsOpensFilesAndDragAndSwipeWork() throws Exception {
        DownloadsListActivity empty = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        // With no stored downloads, the empty-list message shows.
        assertEquals(View.VISIBLE, empty.findViewById(R.id.no_downloads_message).getVisibility());

        File video = new File(folder(), "a.mp4");
        assertTrue(video.createNewFile());
        // Record 7 points at a real file and record 8 at a file never created, so both click
        // outcomes can be tested.
        new Download(7L, video.getPath(), "Video A", "MP4 720").save();
        new Download(8L, new File(folder(), "gone.mp3").getPath(), "Video B", "MP3").save();
        DownloadsListActivity activity = Robolectric.buildActivity(DownloadsListActivity.class).setup().get();
        assertEquals(View.GONE, activity.findViewById(R.id.no_downloads_message).getVisibility());
        RecyclerView list = activity.findViewById(R.id.downloads_list);
        // Measuring and laying out the RecyclerView makes it create child views for the two
        // records; without a layout, getChildAt returns null.
        list.measure(0, 0);
        list.layout(0, 0, 480, 800);
        View first = list.getChildAt(0);
        assertEquals("Video A", ((TextView) first.findViewById(R.id.download_title)).getText().toString());
        assertEquals("MP4 720", ((TextView) first.findViewById(R.id.download_format)).getText().toString());

        // Clicking an existing file starts a view intent with its file Uri and the MIME type
        // matching the .mp4 name.
        first.performClick();
        Intent open = next();
        assertEquals(Uri.fromFile(video), open.getData());
        assertEquals("video/mp4", open.getType());
        // With checkActivities(true), startActivity fails when no activity resolves the intent, so
        // the same click now gives the can't-open toast.
        shadowOf(app).checkActivities(true);
        first.performClick();
        assertToast(R.string.cant_open_file);
        // The second record's file is missing, so its click gives the file-doesn't-exist toast.
        list.getChildAt(1).performClick();
        assertToast(R.string.file_doesnt_exist);

        DownloadsAdapter adapter = (DownloadsAdapter) list.getAdapter();
        // The callback is called directly instead of through gestures. onMove swaps positions 0
        // and 1, then the swipe goes to the holder that showed Video B. So record 8 is removed
        // from both the adapter and the database, and record 7 stays.
        SimpleItemTouchHelperCallback callback = new SimpleItemTouchHelperCallback(adapter);
        RecyclerView.ViewHolder second = list.findViewHolderForAdapterPosition(1);
        callback.onMove(list, list.findViewHolderForAdapterPosition(0), second);
        assertEquals("Video B", adapter.getItem(0).getTitle());
        callback.onSwiped(second, 0);
        assertEquals(1, adapter.getItemCount());
        assertNull(Download.findById(Download.class, 8L));
        assertNotNull(Download.findById(Download.class, 7L));
    }

    @Test
    public void interstitialEveryThirdConversionFirstThenEveryFourth() {
        // The stub's shown counter is static and outlives each test, so counts are compared
        // against the value read here.
        int shown = AppLovinInterstitialAd.getShownCount();
        // conversions stored, interstitials shown since: the 3rd, not the 6th, the 8th, not the 8th again
        int[][] steps = {{3, 1}, {6, 1}, {8, 2}, {8, 2}};
        for (int[] step : steps) {
            // Each pass marks an ad ready again, because showing one uses up the ready flag.
            AppLovinInterstitialAd.setAdReady(true);
            prefs.edit().putInt("CONVERTIONS_COUNT", step[0]).apply();
            // Opening the screen is what checks the stored count and may show the ad; the repeated
            // count in the last step shows that the same count never gives a second ad.
            open("Song", "MP3");
            assertEquals(shown + step[1], AppLovinInterstitialAd.getShownCount());
        }
    }

    @Test
    public void screenViewsEventsAndCrashKeysAreReported() {
        DownloadActivity activity = open("Cats live", "MP3");
        // The screen view hit comes from opening the screen; this click adds the event with the
        // format as its label.
        activity.findViewById(R.id.convert_another_button).performClick();
        Tracker tracker = ((JalberexApplication) app).getDefaultTracker();
        Map<String, String> view = new HashMap<>();
        view.put("type", "screenview");
        view.put("screen", "Download");
        // The event starts from a copy of the screen-view map because the tracker stub stamps
        // every hit with the current screen name.
        Map<String, String> event = new HashMap<>(view);
        event.put("type", "event");
        event.put("category", "Download");
        event.put("action", "Another");
        event.put("label", "MP3");
        assertEquals(Arrays.asList(view, event), tracker.hits);
        // The screen sets the title and download link as Crashlytics keys, which the stub keeps in
        // a static map.
        assertEquals("Cats live", Crashlytics.keys.get("TITLE"));
        assertEquals(server.url() + "/files/0.mp4", Crashlytics.keys.get("DOWNLOAD_LINK"));
    }
}
