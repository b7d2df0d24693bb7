/*
 * Robolectric tests that walk the app's main flow: the launcher's first-launch and update check,
 * and the convert form through the progress screen to the download screen. They also cover the
 * stored update prompt, search and the settings folder chooser. The tests run against the
 * converter test server inherited from AppTestBase, which counts requests by path and can be told
 * which latest version to report. Work the app does off the main thread is awaited with waitFor.
 * Results are read back from shared preferences, the next started intent, toasts and dialogs.
 */
package jalberex.com.jalberex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import jalberex.com.jalberex.activities.ConvertFormActivity;
import jalberex.com.jalberex.activities.DownloadActivity;
import jalberex.com.jalberex.activities.MainActivity;
import jalberex.com.jalberex.activities.ProgressActivity;
import jalberex.com.jalberex.activities.SearchActivity;
import jalberex.com.jalberex.activities.SettingsActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Launch, form, progress, update prompt, search and settings. */
public class FlowTest extends AppTestBase {

    @Test
    public void launchStoresFirstLaunchAndUpdateAnswerAndOpensForm() throws Exception {
        // The app treats version 2 as newer (the flag gets set), while the version 1 answer below
        // clears it.
        server.setLatestVersion(2, "http://127.0.0.1:9/new.apk");
        // Taken in seconds to match PREFERENCE_DATE_FIRST_LAUNCH, which must fall between this
        // value and the time read after the launch.
        long before = System.currentTimeMillis() / 1000;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // MainActivity only routes: it finishes and starts the form, while the update check keeps
        // running after it and is awaited through the stored URL.
        assertTrue(main.isFinishing());
        assertEquals(ConvertFormActivity.class.getName(), nextClass());
        waitFor(() -> prefs.contains("PREFERENCE_UPDATE_URL"));
        assertTrue(prefs.getBoolean("PREFERENCE_IS_UPDATE", false));
        assertEquals("http://127.0.0.1:9/new.apk", prefs.getString("PREFERENCE_UPDATE_URL", ""));
        long firstLaunch = prefs.getLong("PREFERENCE_DATE_FIRST_LAUNCH", 0);
        assertTrue(firstLaunch >= before && firstLaunch <= System.currentTimeMillis() / 1000);

        // A later launch keeps the first time; an answer without update clears the flag.
        server.setLatestVersion(1, "");
        Robolectric.buildActivity(MainActivity.class).setup();
        // Waiting for the flag to clear shows that the second check has finished before the
        // first-launch time is compared.
        waitFor(() -> !prefs.getBoolean("PREFERENCE_IS_UPDATE", true));
        assertEquals(firstLaunch, prefs.getLong("PREFERENCE_DATE_FIRST_LAUNCH", 0));
    }

    @Test
    public void convertShowsProgressOnceThenOpensDownloadScreen() throws Exception {
        ConvertFormActivity form = Robolectric.buildActivity(ConvertFormActivity.class).setup().get();
        ((EditText) form.findViewById(R.id.link_input)).setText("https://video.example/watch?v=abc");
        ((Spinner) form.findViewById(R.id.format_spinner)).setSelection(2);
        // Spinner position 2 corresponds to "MP4 720", as the FORMAT extra of the result intent
        // shows.
        form.findViewById(R.id.convert_button).performClick();

        // The progress screen is built from the form's intent and recreated at once; the single
        // /api/convert request shows the conversion isn't started again after recreation.
        ActivityController<ProgressActivity> progress = Robolectric.buildActivity(ProgressActivity.class, next()).create();
        progress.recreate();
        waitFor(() -> progress.get().isFinishing());
        assertEquals(1, server.count("/api/convert"));
        // A successful conversion adds one to CONVERTIONS_COUNT, which the menu and interstitial
        // rules read.
        assertEquals(1, prefs.getInt("CONVERTIONS_COUNT", 0));
        Intent result = next();
        assertEquals(DownloadActivity.class.getName(), result.getComponent().getClassName());
        assertEquals("MP4 720", result.getStringExtra("FORMAT"));
        assertTrue(result.getStringExtra("DOWNLOAD_LINK").startsWith(server.url() + "/files/"));

        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, result).setup().get();
        // The title shown comes through the conversion result intent: "Video abc" for video id
        // abc.
        assertEquals("Video abc", ((TextView) download.findViewById(R.id.video_title_text)).getText().toString());
    }

    @Test
    public void emptyLinkAndConverterFailureGiveMessages() throws Exception {
        ConvertFormActivity form = Robolectric.buildActivity(ConvertFormActivity.class).setup().get();
        // An empty link stops at a toast and starts nothing.
        form.findViewById(R.id.convert_button).performClick();
        assertToast(R.string.empty_link);
        assertNull(next());

        // "video abc" is not a link, so the conversion fails: the progress screen finishes with a
        // toast, starts nothing and leaves the counter at 0.
        Intent bad = new Intent(app, ProgressActivity.class).putExtra("LINK", "video abc").putExtra("FORMAT", "MP3");
        ProgressActivity progress = Robolectric.buildActivity(ProgressActivity.class, bad).setup().get();
        waitFor(progress::isFinishing);
        assertToast(R.string.conversion_failed);
        assertNull(next());
        assertEquals(0, prefs.getInt("CONVERTIONS_COUNT", 0));
    }

    @Test
    public void formOffersStoredUpdatePage() {
        Robolectric.buildActivity(ConvertFormActivity.class).setup();
        // Without a stored update flag, the form opens no dialog.
        assertNull(ShadowDialog.getLatestDialog());

        // With the flag and URL stored, the form offers the update, and its positive button opens
        // the URL with ACTION_VIEW.
        prefs.edit().putBoolean("PREFERENCE_IS_UPDATE", true).putString("PREFERENCE_UPDATE_URL", "http://127.0.0.1:9/new.apk").apply();
        Robolectric.buildActivity(ConvertFormActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling runs the button handling that the dialog posts to the main looper, before the
        // started intent is read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent update = next();
        assertEquals(Intent.ACTION_VIEW, update.getAction());
        assertEquals("http://127.0.0.1:9/new.apk", update.getDataString());
    }

    @Test
    public void backAndConvertAnotherOpenFreshFormAndBackDropsConversionUnderWay() throws Exception {
        Intent convert = new Intent(app, ProgressActivity.class).putExtra("LINK", "https://video.example/watch?v=x").putExtra("FORMAT", "MP3");
        // A conversion is left under way while the download screen opens for the same link.
        Robolectric.buildActivity(ProgressActivity.class, convert).setup();
        DownloadActivity download = Robolectric.buildActivity(DownloadActivity.class, downloadIntent(server.url() + "/files/0.mp3", "x", "MP3")).setup().get();

        // Back opens a fresh form in a new task with no LINK extra, so the old link isn't
        // prefilled.
        download.onBackPressed();
        Intent form = next();
        assertEquals(ConvertFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, form.getFlags());
        assertFalse(form.hasExtra("LINK"));
        // A new progress screen for the same intent makes a second /api/convert request, so the
        // conversion dropped on back is not reused.
        ProgressActivity again = Robolectric.buildActivity(ProgressActivity.class, convert).setup().get();
        waitFor(() -> server.count("/api/convert") == 2 && again.isFinishing());

        // Convert another leads to the same fresh form as back.
        download.findViewById(R.id.convert_another_button).performClick();
        form = next();
        assertEquals(ConvertFormActivity.class.getName(), form.getComponent().getClassName());
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK, form.getFlags());
        assertFalse(form.hasExtra("LINK"));
    }

    @Test
    public void searchListsMatchesAndPickedOneFillsForm() throws Exception {
        SearchActivity search = Robolectric.buildActivity(SearchActivity.class).setup().get();
        // An empty query only shows a toast.
        search.findViewById(R.id.search_go_button).performClick();
        assertToast(R.string.empty_query);

        ((EditText) search.findViewById(R.id.search_input)).setText("cat");
        search.findViewById(R.id.search_go_button).performClick();
        ListView results = search.findViewById(R.id.search_results);
        // Results arrive asynchronously; the wait ends once both matches for "cat" are listed,
        // after exactly one search request.
        waitFor(() -> results.getAdapter().getCount() == 2);
        assertEquals(1, server.count("/api/search"));
        assertEquals("Cat and dog friends", results.getAdapter().getItem(1));

        // Picking the second result starts the form with that video's link, which the form puts in
        // its link field.
        shadowOf(results).performItemClick(1);
        ConvertFormActivity form = Robolectric.buildActivity(ConvertFormActivity.class, next()).setup().get();
        assertEquals("https://video.example/watch?v=cat2", ((EditText) form.findViewById(R.id.link_input)).getText().toString());
    }

    @Test
    public void settingsShowsAndChangesDownloadFolder() {
        prefs.edit().putString("DOWNLOAD_PATH", "/old/folder").apply();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        TextView path = settings.findViewById(R.id.download_path_text);
        assertEquals("/old/folder", path.getText().toString());

        // Change folder opens the directory chooser; confirming stores the chosen folder, updates
        // the shown path at once and closes the chooser.
        settings.findViewById(R.id.change_folder_button).performClick();
        press(settings, net.rdrei.android.dirchooser.R.id.btnConfirm);
        String chosen = Environment.getExternalStorageDirectory().getAbsolutePath();
        assertEquals(chosen, prefs.getString("DOWNLOAD_PATH", ""));
        assertEquals(chosen, path.getText().toString());
        assertNull(chooser(settings));
    }
}
