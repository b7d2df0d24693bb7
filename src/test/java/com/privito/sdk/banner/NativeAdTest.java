/*
 * Robolectric tests of native ads against the ad server stub that AdServerTest starts for each
 * test. One test checks that a loaded native ad fills its view only after it is told the activity
 * resumed. The other checks that StreamAdAdapter mixes ads into a list adapter's rows at fixed and
 * repeating positions while keeping the original rows in order. adView builds a NativeAdView with
 * every sub-view both tests read.
 */
package com.privito.sdk.banner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;


import com.privito.sdk.AdServerTest;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class NativeAdTest extends AdServerTest {
    private final Application context = RuntimeEnvironment.getApplication();

    /**
     * Each slot gets a plain view, so the assertions can read every one of them.
     */
    private static NativeAdView adView(Context context) {
        NativeAdView view = new NativeAdView(context);
        view.setTitleView(new TextView(context));
        view.setTextView(new TextView(context));
        view.setCallToActionView(new TextView(context));
        view.setIconView(new ImageView(context));
        view.setStarRatingView(new RatingBar(context));
        view.setAdChoiceIconView(new ImageView(context));
        return view;
    }

    @Test
    public void nativeAdLoadsAndFillsItsViewOnlyWhenResumed() throws Exception {
        NativeAdView view = adView(context);
        // Applying default attributes must give both text views a non-zero size before any ad data
        // arrives.
        new NativeAdView.Attributes().apply(view);
        assertTrue(view.getTitleView().getTextSize() > 0);
        assertTrue(view.getTextView().getTextSize() > 0);
        NativeAd ad = new NativeAd.Builder().setAdPlaceId("native-place").setAdView(view).build(context);
        ad.loadAd();
        // The answer comes back from another thread, so isReady is polled while the main looper
        // runs.
        waitFor(ad::isReady);

        ad.showAd();
        // showAd before onActivityResumed must leave the title empty.
        assertEquals("", view.getTitleView().getText().toString());

        ad.onActivityResumed();
        ad.showAd();
        assertEquals("Ad for native-place", view.getTitleView().getText().toString());
        assertEquals("Made for native-place", view.getTextView().getText().toString());
        assertEquals("Open", view.getCallToActionView().getText().toString());
        // The icon is expected at 64 pixels wide, and the rating must match the stub's rating
        // within 0.01 on a 5-star bar.
        assertEquals(64, ((BitmapDrawable) view.getIconView().getDrawable()).getBitmap().getWidth());
        assertEquals(server.rating, view.getStarRatingView().getRating(), 0.01);
        assertEquals(5, view.getStarRatingView().getNumStars());

        // Clicking the ad-choice icon must start an activity whose data is the stub's about-ads
        // page for this place.
        view.getAdChoiceIconView().performClick();
        assertEquals(server.url() + "/about-ads/native-place",
                shadowOf(context).getNextStartedActivity().getDataString());
    }

    @Test
    public void streamAdAdapterPlacesAdsAtTheHandshakePositions() throws Exception {
        try {
            // Building without an adapter must throw IllegalArgumentException whose message names
            // the missing setting.
            new StreamAdAdapter.Builder().setAdPlaceId("stream-place").build(context);
            fail();
        } catch (IllegalArgumentException e) {
            assertEquals("adapter", e.getMessage());
        }

        // repeat sets the gap between placements after the fixed ones, as traced in the comment
        // below.
        server.repeat = 5;
        List<String> items = new ArrayList<>();
        for (int i = 0; i < 20; i++) {
            items.add("item " + i);
        }
        StreamAdAdapter adapter = new StreamAdAdapter.Builder()
                .setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, items))
                .setAdPlaceId("stream-place")
                .setViewBuilder((c, parent, attributes) -> adView(c))
                .build(context);
        adapter.loadAd();
        // Fixed 2 and 9, then every 5th: 14 and 19; 24 would follow the last item.
        waitFor(() -> adapter.getCount() == 24);

        List<Object> originals = new ArrayList<>();
        for (int position = 0; position < 24; position++) {
            // The 20 items plus 4 ads make 24 rows; the item of each non-ad row is collected.
            boolean ad = position == 2 || position == 9 || position == 14 || position == 19;
            assertEquals(ad, adapter.isPlacedPosition(position));
            if (!ad) {
                originals.add(adapter.getItem(position));
            }
        }
        // The collected items must equal items in the same order, so ads are inserted between rows
        // instead of replacing them.
        assertEquals(items, originals);

        View view = adapter.getView(9, null, new FrameLayout(context));
        // Row 9 is an ad, and its view must show the ad that getItem(9) returns. Row 10 gets the
        // wrapped adapter's view and a different view type.
        assertEquals(((NativeAd) adapter.getItem(9)).id, ((NativeAdView) view).adId);
        assertEquals("Ad for stream-place", ((NativeAdView) view).getTitleView().getText().toString());
        assertFalse(adapter.getView(10, null, new FrameLayout(context)) instanceof NativeAdView);
        assertTrue(adapter.getItemViewType(9) != adapter.getItemViewType(10));
    }
}
