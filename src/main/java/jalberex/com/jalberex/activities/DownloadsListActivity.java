/*
 * Lists the recorded downloads in a RecyclerView backed by DownloadsAdapter. Drag support comes
 * from an ItemTouchHelper built on the adapter. Its drag start is routed through onStartDrag from
 * the adapter's OnStartDragListener callback. Tapping a row opens its file with whatever app
 * handles the MIME type derived from the format's first word, or shows a toast when the file is
 * gone or nothing can open it. Analytics events and a banner ad accompany each visit.
 */
package jalberex.com.jalberex.activities;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.privito.sdk.banner.StandardAd;
import com.crashlytics.android.Crashlytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.adapters.DownloadsAdapter;
import jalberex.com.jalberex.interfaces.OnStartDragListener;
import jalberex.com.jalberex.models.Download;
import jalberex.com.jalberex.utils.API;
import jalberex.com.jalberex.utils.SimpleItemTouchHelperCallback;
import jalberex.com.jalberex.utils.Utils;

import io.fabric.sdk.android.Fabric;

import java.io.File;

public class DownloadsListActivity extends AppCompatActivity implements OnStartDragListener, DownloadsAdapter.OnItemClickListener {

    private DownloadsAdapter adapter;
    private ItemTouchHelper itemTouchHelper;
    private Tracker tracker;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SharedPreferences sharedPreferences = getSharedPreferences(API.PREFERENCE_FILE_NAME, Context.MODE_PRIVATE);
        String campaign = sharedPreferences.getString("utm_source", "");
        int convertsCount = sharedPreferences.getInt("CONVERTIONS_COUNT", 0);

        // Same rule as the download screen: search appears for one campaign source or after any
        // conversion. No main menu is added here; super handles the rest.
        if (campaign.equals("converter.example") || convertsCount > 0) {
            getMenuInflater().inflate(R.menu.search_menu, menu);
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Downloaded");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.downloads_list_activity);
        tracker = ((JalberexApplication) getApplication()).getDefaultTracker();

        TextView noDownloadsMsg = (TextView)findViewById(R.id.no_downloads_message);
        RecyclerView downloadsLv = (RecyclerView)findViewById(R.id.downloads_list);
        adapter = new DownloadsAdapter(this);
        downloadsLv.setAdapter(adapter);
        downloadsLv.setLayoutManager(new LinearLayoutManager(this));
        adapter.setOnItemClickListener(this);

        ItemTouchHelper.Callback callback = new SimpleItemTouchHelperCallback(adapter);
        itemTouchHelper = new ItemTouchHelper(callback);
        itemTouchHelper.attachToRecyclerView(downloadsLv);

        // Checked only once at creation, so the message reflects the adapter's count when the
        // screen opens.
        if (adapter.getItemCount() == 0) {
            noDownloadsMsg.setVisibility(View.VISIBLE);
        }

        setupAdvertise();
    }

    private void setupAdvertise() {
        FrameLayout adView = (FrameLayout)findViewById(R.id.ad_view);
        StandardAd standardAd = new StandardAd(this, adView, "YOUR_PRIVITO_AD_UNIT_ID");
        standardAd.loadAd();
    }

    @Override
    public void onStartDrag(RecyclerView.ViewHolder viewHolder) {
        itemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public void onBackPressed() {
        tracker.send(new HitBuilders.EventBuilder().setCategory("Downloaded").setAction("Back").build());
        super.onBackPressed();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.search_button:
                tracker.send(new HitBuilders.EventBuilder().setCategory("Downloaded").setAction("Search menu").build());
                final Intent intentSearch = new Intent(this, SearchActivity.class);
                startActivity(intentSearch);
                break;
            // Any item other than search, including the up action, goes through onBackPressed so
            // the Back event is tracked.
            default:
                onBackPressed();
                break;
        }
        return true;
    }

    @Override
    public void onItemClick(View itemView, int position) {
        // Records the current list size as a crash key before handling the click.
        setupCrashlyticsLog();
        final Download download = adapter.getItem(position);

        tracker.send(new HitBuilders.EventBuilder().setCategory("Downloaded").setAction("Click").setLabel(download.getFormat()).build());

        if (Utils.isFileExists(download.getFilepath())) {
            MimeTypeMap myMime = MimeTypeMap.getSingleton();
            Intent newIntent = new Intent(Intent.ACTION_VIEW);
            // Only the first word of the format is lowercased and looked up. For example, "MP4
            // 720p" looks up "mp4". An unknown extension yields a null type, and the intent is
            // still sent.
            String mimeType = myMime.getMimeTypeFromExtension(download.getFormat().split(" ")[0].toLowerCase());
            File filenameFile = new File(adapter.getItem(position).getFilepath());
            newIntent.setDataAndType(Uri.fromFile(filenameFile), mimeType);
            try {
                startActivity(newIntent);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, R.string.cant_open_file, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.file_doesnt_exist, Toast.LENGTH_LONG).show();
        }
    }

    private void setupCrashlyticsLog() {
        if (Fabric.isInitialized()) {
            Crashlytics.setInt("DOWNLOADS_COUNT", adapter.getItemCount());
        }
    }
}
