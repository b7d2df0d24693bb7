/*
 * Search screen that sends a trimmed query as parameter q in a GET to the server's /api/search
 * endpoint and lists each result's title. The links list runs parallel to the adapter's titles,
 * index for index, so a tapped row's position picks its link, which goes as LINK to
 * ConvertFormActivity. A failed request or unreadable answer shows a toast; analytics gets screen
 * views and each search query.
 */
package jalberex.com.jalberex.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import jalberex.com.jalberex.JalberexApplication;
import jalberex.com.jalberex.R;
import jalberex.com.jalberex.interfaces.ServerResponseListener;
import jalberex.com.jalberex.utils.API;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Searches the converter server for videos; a picked result opens the form with its link.
 */
public class SearchActivity extends AppCompatActivity {

    private Tracker tracker;
    private EditText searchInput;
    /**
     * Holds the titles shown in the list; entry i matches entry i of links.
     */
    private ArrayAdapter<String> resultsAdapter;
    /**
     * Filled and cleared together with resultsAdapter so list positions index into it.
     */
    private final List<String> links = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);
        setContentView(R.layout.search_activity);
        tracker = ((JalberexApplication) getApplication()).getDefaultTracker();

        searchInput = (EditText)findViewById(R.id.search_input);
        ListView resultsLv = (ListView)findViewById(R.id.search_results);
        resultsAdapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
        resultsLv.setAdapter(resultsAdapter);
        resultsLv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchActivity.this, ConvertFormActivity.class);
                // position indexes links, which relies on both lists having been filled in the
                // same order.
                intent.putExtra("LINK", links.get(position));
                startActivity(intent);
            }
        });

        findViewById(R.id.search_go_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                search();
            }
        });
    }

    @Override
    protected void onResume() {
        super.onResume();

        tracker.setScreenName("Search");
        tracker.send(new HitBuilders.ScreenViewBuilder().build());
    }

    private void search() {
        String query = searchInput.getText().toString().trim();
        // Checked after trimming, so a query of only spaces is refused without a request.
        if (query.equals("")) {
            Toast.makeText(this, R.string.empty_query, Toast.LENGTH_LONG).show();
            return;
        }

        // The query text itself is sent as the event label.
        tracker.send(new HitBuilders.EventBuilder().setCategory("Search").setAction("Search").setLabel(query).build());
        API.sendConvertRequest(this, Collections.singletonMap("q", query), API.getServerUrl() + "/api/search", API.METHOD_GET, new ServerResponseListener() {
            @Override
            public void responseListener(String response) {
                try {
                    // The answer must be a JSON array of objects with "link" and "title"; anything
                    // else goes to the catch.
                    JSONArray results = new JSONArray(response);
                    // Both lists are cleared before filling so earlier results do not shift the
                    // positions.
                    resultsAdapter.clear();
                    links.clear();
                    for (int i = 0; i < results.length(); i++) {
                        JSONObject result = results.getJSONObject(i);
                        links.add(result.getString("link"));
                        resultsAdapter.add(result.getString("title"));
                    }
                } catch (JSONException e) {
                    // Parse failures reuse the error path with code 0, which errorListener does
                    // not read; rows already added before the failure stay listed with their
                    // links.
                    errorListener(0);
                }
            }

            @Override
            public void errorListener(int errorCode) {
                Toast.makeText(SearchActivity.this, R.string.search_failed, Toast.LENGTH_LONG).show();
            }
        });
    }
}
