/*
 * Holds a native ad built from the ad server's get-ad answer, which is a flat string map, with its
 * images already downloaded. Builder.build reads the map's keys and fetches the icon, the main
 * image and the AdChoices icon through ImageLoader on the calling thread. It wraps each decoded
 * bitmap with its pixel size. The result is immutable AdData plus the click URL, and a text field
 * or image the answer lacks or that fails to load simply becomes null.
 */
package com.privito.sdk.mediation;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;
import android.text.TextUtils;

import com.privito.sdk.network.ImageLoader;

import java.util.Map;

/**
 * A native ad from the ad server with its images fetched: what a NativeAdView shows and where a
 * click on it leads.
 */
public class NativeAdData {
    /**
     * Never null, even when most of its fields are.
     */
    @NonNull
    public final AdData adData;
    /**
     * Where a click on the ad body goes; null when the answer carries no clickUrl.
     */
    @Nullable
    public final String clickUrl;

    private NativeAdData(@NonNull AdData adData, @Nullable String clickUrl) {
        this.adData = adData;
        this.clickUrl = clickUrl;
    }

    public static class AdData {
        @Nullable public final String title;
        @Nullable public final String text;
        @Nullable public final String callToAction;
        @Nullable public final Image icon;
        @Nullable public final Image image;
        @Nullable public final Rating starRating;
        @Nullable public final AdChoice adChoice;

        AdData(@Nullable String title, @Nullable String text, @Nullable String callToAction, @Nullable Image icon,
               @Nullable Image image, @Nullable Rating starRating, @Nullable AdChoice adChoice) {
            this.title = title;
            this.text = text;
            this.callToAction = callToAction;
            this.icon = icon;
            this.image = image;
            this.starRating = starRating;
            this.adChoice = adChoice;
        }

        public static class Image {
            @NonNull public final Drawable drawable;
            /**
             * The decoded bitmap's own size, so a 120 by 80 icon gives width 120 and height 80;
             * Builder always sets it.
             */
            @Nullable public final Size sizePixels;

            Image(@NonNull Drawable drawable, @Nullable Size sizePixels) {
                this.drawable = drawable;
                this.sizePixels = sizePixels;
            }
        }

        public static class Size {
            public final int width;
            public final int height;

            Size(int width, int height) {
                this.width = width;
                this.height = height;
            }
        }

        /**
         * value out of scale, both parsed from the answer's strings; for example, rating "4.5"
         * with ratingScale "5" gives 4.5 of 5.
         */
        public static class Rating {
            public final double value;
            public final double scale;

            Rating(double value, double scale) {
                this.value = value;
                this.scale = scale;
            }
        }

        /**
         * Built only when both the AdChoices link and its icon are available.
         */
        public static class AdChoice {
            @NonNull public final Image icon;
            @NonNull public final String clickUrl;

            AdChoice(@NonNull Image icon, @NonNull String clickUrl) {
                this.icon = icon;
                this.clickUrl = clickUrl;
            }
        }
    }

    /**
     * Reads the get-ad answer's fields: title, text, callToAction, iconUrl, imageUrl, rating and
     * ratingScale, adChoiceIconUrl and adChoiceUrl, clickUrl.
     */
    public static class Builder {
        @NonNull
        private final Map<String, String> params;

        public Builder(@NonNull Map<String, String> params) {
            this.params = params;
        }

        /**
         * Fetches the images, so it runs off the main thread. Null when the answer has no native
         * title.
         */
        @WorkerThread
        @Nullable
        public NativeAdData build() {
            // Without a title no image is fetched and no ad object is made.
            if (TextUtils.isEmpty(params.get("title"))) {
                return null;
            }
            final String rating = params.get("rating");
            final String adChoiceUrl = params.get("adChoiceUrl");
            // The AdChoices icon is fetched only when there is a link for it; if the link exists
            // but the icon fails to load, adChoice is null and the link is dropped with it.
            final AdData.Image adChoiceIcon = TextUtils.isEmpty(adChoiceUrl) ? null : image("adChoiceIconUrl");
            // ratingScale is parsed only when rating is non-empty; Double.parseDouble throws on a
            // string that is not a number, and that exception leaves build().
            return new NativeAdData(new AdData(params.get("title"), params.get("text"), params.get("callToAction"),
                    image("iconUrl"), image("imageUrl"),
                    TextUtils.isEmpty(rating) ? null
                            : new AdData.Rating(Double.parseDouble(rating), Double.parseDouble(params.get("ratingScale"))),
                    adChoiceIcon == null ? null : new AdData.AdChoice(adChoiceIcon, adChoiceUrl)),
                    params.get("clickUrl"));
        }

        @Nullable
        private AdData.Image image(@NonNull String key) {
            final String url = params.get(key);
            // An empty or absent URL skips the download; ImageLoader gives null on any IO failure,
            // so a broken image just leaves its field null.
            final Bitmap bitmap = TextUtils.isEmpty(url) ? null : ImageLoader.load(url);
            // Resources.getSystem() supplies a density without needing a Context; the size
            // recorded is the bitmap's pixel size.
            return bitmap == null ? null : new AdData.Image(new BitmapDrawable(Resources.getSystem(), bitmap),
                    new AdData.Size(bitmap.getWidth(), bitmap.getHeight()));
        }
    }
}
