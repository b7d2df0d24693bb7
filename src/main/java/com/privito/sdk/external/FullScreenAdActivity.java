/*
 * Hosts full-screen and video ads on their own screen. open stores the adapter in a static table
 * under a new id, starts this activity with that id in the intent, and reports the show. onCreate
 * looks the adapter up again and builds either a full-size VideoView or an interstitial MRAIDView,
 * plus an optional close button at the top end. Clicks, video completion and closing are relayed
 * to the adapter's listener, and finish removes the table entry so the close is reported once.
 */
package com.privito.sdk.external;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.VideoView;

import com.privito.sdk.R;
import com.privito.sdk.mraid.MRAIDView;

import java.util.Collections;

/**
 * The screen of full-screen and video ads: the extras give the markup (shown in an interstitial
 * MRAIDView) or the video URL, and whether it has a close button; it reports to the adapter that
 * opened it, found by the id extra. Finishing it closes the ad.
 */
public class FullScreenAdActivity extends Activity implements MRAIDView.Listener, MediaPlayer.OnCompletionListener {
    static final String EXTRA_HTML = "html";
    static final String EXTRA_VIDEO_URL = "videoUrl";
    static final String EXTRA_CLOSE_BUTTON = "closeButton";
    private static final String EXTRA_ID = "id";

    /**
     * The intent carries only an id. This static table, shared by every instance, maps the id back
     * to the adapter object, and each entry stays until finish removes it.
     */
    @NonNull
    private static final SparseArray<ExternalAdapter> adapters = new SparseArray<>();
    /**
     * Pre-incremented in open, so ids start at 1 and 0 never names an adapter.
     */
    private static int lastId;

    private int id;
    private ExternalAdapter adapter;

    /**
     * Opens the screen with the given extras for the adapter and reports the show.
     */
    static void open(@NonNull ExternalAdapter adapter, @NonNull Intent extras) {
        adapters.put(++lastId, adapter);
        // The adapters that call this are built with an Activity as their context, so the activity
        // starts within the caller's task.
        adapter.context.startActivity(extras.setClass(adapter.context, FullScreenAdActivity.class)
                .putExtra(EXTRA_ID, lastId));
        // The show is reported as soon as the start is requested, not when the screen appears.
        adapter.listener.onBannerShow(adapter.command, Collections.<String>emptyList());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        // 0 is the fallback when the extra is missing, and it matches no entry.
        id = intent.getIntExtra(EXTRA_ID, 0);
        adapter = adapters.get(id);
        FrameLayout root = new FrameLayout(this);
        String videoUrl = intent.getStringExtra(EXTRA_VIDEO_URL);
        // A video URL takes priority; the markup is used only when no URL extra is set.
        if (videoUrl != null) {
            VideoView videoView = new VideoView(this);
            videoView.setOnCompletionListener(this);
            videoView.setVideoPath(videoUrl);
            root.addView(videoView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));
            videoView.start();
        } else {
            root.addView(new MRAIDView(this, intent.getStringExtra(EXTRA_HTML), true, this));
        }
        // The close button appears only when the extra is true; a missing extra means no button.
        if (intent.getBooleanExtra(EXTRA_CLOSE_BUTTON, false)) {
            Button close = new Button(this);
            close.setText(R.string.close_ad);
            close.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    finish();
                }
            });
            root.addView(close, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.END));
        }
        setContentView(root);
    }

    @Override
    public void finish() {
        super.finish();
        // finish can run more than once: from the close button, the markup's close request, video
        // completion or Back. The entry check makes the removal and the close report happen only
        // on the first call.
        if (adapters.get(id) != null) {
            adapters.remove(id);
            adapter.listener.onBannerClose(adapter.command);
        }
    }

    @Override
    public void onClick() {
        adapter.listener.onBannerClicked(adapter.command, Collections.<String>emptyList());
    }

    @Override
    public void onClose() {
        finish();
    }

    @Override
    public void onCompletion(MediaPlayer player) {
        // Completion is reported before finish, so the listener hears it before the close.
        adapter.listener.onVideoComplete(adapter.command);
        finish();
    }
}
