/*
 * Plays a loaded video ad on FullScreenAdActivity. show takes adData's video URL; when that is
 * absent, it pulls the first MediaFile entry out of the VAST markup with a regular expression. It
 * then opens the screen, with the close button as configured.
 */
package com.privito.sdk.external;

import android.app.Activity;
import android.content.Intent;
import android.support.annotation.NonNull;

import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.MediationCommand;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Plays the ad's video full screen: its videoUrl, or else the first media file of its VAST.
 */
class VideoAdapter extends ExternalAdapter {
    /**
     * Matches the first MediaFile element with any attributes, dropping an optional CDATA wrapper
     * and the surrounding whitespace. DOTALL lets the content span lines, so <MediaFile
     * type="video/mp4"> <![CDATA[ clip.mp4 ]]> </MediaFile> yields "clip.mp4".
     */
    @NonNull
    private static final Pattern MEDIA_FILE = Pattern.compile(
            "<MediaFile(?:\\s[^>]*)?>\\s*(?:<!\\[CDATA\\[)?\\s*(.*?)\\s*(?:]]>)?\\s*</MediaFile>", Pattern.DOTALL);

    private final boolean closeButtonEnabled;

    VideoAdapter(@NonNull Activity activity, @NonNull MediationCommand command, @NonNull BannerEvents.Binding binding,
                 boolean closeButtonEnabled) {
        super(activity, command, binding);
        this.closeButtonEnabled = closeButtonEnabled;
    }

    @Override
    public void show() {
        String url = adData.videoUrl;
        if (url == null) {
            Matcher matcher = MEDIA_FILE.matcher(adData.vast);
            // Without a match, url stays null.
            url = matcher.find() ? matcher.group(1) : null;
        }
        FullScreenAdActivity.open(this, new Intent()
                .putExtra(FullScreenAdActivity.EXTRA_VIDEO_URL, url)
                .putExtra(FullScreenAdActivity.EXTRA_CLOSE_BUTTON, closeButtonEnabled));
    }
}
