/*
 * A FrameLayout that keeps references to ad child views (icon, cover image, title, body text, star
 * rating, call to action, ad-choice container and icon, attribution) and fills them from a
 * NativeAdData.AdData. Callers bind each slot either by id, looked up inside this layout, or by
 * passing the view itself. Binding has to happen before rendering or styling, because every step
 * skips a slot that is still null. The one-argument renderAdData fills text and images and empties
 * both containers. The three-argument form runs it first and then puts the supplied ad-choice and
 * media views into those containers. Attributes.apply styles the same bound slots.
 */
package com.privito.sdk.banner;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.support.annotation.ColorInt;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StringRes;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.TextView;

import com.privito.sdk.R;
import com.privito.sdk.mediation.NativeAdData;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds no ad data of its own; each render call overwrites the bound views, so the same instance
 * can be rendered again with a new ad.
 */
public class NativeAdView extends FrameLayout {

    @Nullable
    private ImageView iconView;
    @Nullable
    private ImageView coverImageView;
    @Nullable
    private TextView titleView;
    @Nullable
    private ViewGroup mediaContainerView;
    @Nullable
    private TextView textView;
    @Nullable
    private RatingBar starRatingView;
    @Nullable
    private TextView callToActionView;
    @Nullable
    private ViewGroup adChoiceContainerView;
    @Nullable
    private ImageView adChoiceIconView;
    @Nullable
    private TextView adAttributionView;

    @Nullable
    public String adId;

    public NativeAdView(@NonNull Context context) {
        super(context);
    }

    public NativeAdView(@NonNull final Context context, @Nullable final AttributeSet attrs) {
        super(context, attrs);
    }

    public NativeAdView(@NonNull final Context context, @Nullable final AttributeSet attrs,
                        final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * A null view makes this a no-op. A null image clears the drawable and sets GONE, so the slot
     * takes no layout space. A non-null image makes the view visible. When the pixel size is
     * known, it also caps the view's bounds at that size.
     */
    protected static void renderImageView(@Nullable final ImageView view,
                                          @Nullable final NativeAdData.AdData.Image image) {
        if (view != null) {
            if (image != null) {
                view.setVisibility(VISIBLE);
                // Max width and height only take effect on an ImageView when adjustViewBounds is
                // on, so this must come before the limits below.
                view.setAdjustViewBounds(true);
                // Without a pixel size, the max bounds set by an earlier render stay in force.
                if (image.sizePixels != null) {
                    view.setMaxWidth(image.sizePixels.width);
                    view.setMaxHeight(image.sizePixels.height);
                }
                view.setImageDrawable(image.drawable);
            } else {
                view.setImageDrawable(null);
                view.setVisibility(GONE);
            }
        }
    }

    /**
     * The text is set even when empty so that stale text from a previous ad is cleared; null and
     * "" both hide the view.
     */
    protected static void renderTextView(@Nullable final TextView view,
                                         @Nullable final CharSequence text) {
        if (view != null) {
            view.setText(text);
            view.setVisibility(TextUtils.isEmpty(text) ? GONE : VISIBLE);
        }
    }

    /**
     * Unlike the other helpers, the view parameter is not annotated, but null is still handled as
     * a no-op. A null rating hides the bar.
     */
    public static void renderRatingBarView(final RatingBar view,
                                           @Nullable final NativeAdData.AdData.Rating starRating) {
        if (view != null) {
            // A step of 0.1 lets fractional ratings show in tenths of a star. Indicator mode stops
            // the user from changing the value.
            view.setStepSize(0.1f);
            view.setIsIndicator(true);
            if (starRating != null) {
                // The scale is truncated. For example, scale 5.0 with value 4.3 gives 5 stars with
                // 4.3 filled, and a scale of 4.9 would give only 4 stars.
                view.setNumStars((int) starRating.scale);
                view.setRating((float) starRating.value);
                view.setVisibility(VISIBLE);
            } else {
                view.setVisibility(GONE);
            }
        }
    }

    @Nullable
    public ImageView getIconView() {
        return iconView;
    }

    /**
     * findViewById searches only this view and its descendants. An unknown id stores null, which
     * makes later rendering skip the slot, and a view of another type throws ClassCastException
     * here. The same holds for every id-based setter below.
     */
    public void setIconView(@IdRes final int id) {
        iconView = (ImageView) findViewById(id);
    }

    public void setIconView(@Nullable final ImageView iconView) {
        this.iconView = iconView;
    }

    @Nullable
    public ImageView getCoverImageView() {
        return coverImageView;
    }

    public void setCoverImageView(@IdRes final int id) {
        coverImageView = (ImageView) findViewById(id);
    }

    public void setCoverImageView(@Nullable final ImageView coverImageView) {
        this.coverImageView = coverImageView;
    }

    @Nullable
    public ViewGroup getMediaContainerView() {
        return mediaContainerView;
    }

    public void setMediaContainerView(@IdRes final int id) {
        mediaContainerView = (ViewGroup) findViewById(id);
    }

    public void setMediaContainerView(@Nullable final ViewGroup mediaContainerView) {
        this.mediaContainerView = mediaContainerView;
    }

    @Nullable
    public TextView getTitleView() {
        return titleView;
    }

    public void setTitleView(@IdRes final int id) {
        titleView = (TextView) findViewById(id);
    }

    public void setTitleView(@Nullable final TextView titleView) {
        this.titleView = titleView;
    }

    @Nullable
    public TextView getTextView() {
        return textView;
    }

    public void setTextView(@IdRes final int id) {
        textView = (TextView) findViewById(id);
    }

    public void setTextView(@Nullable final TextView textView) {
        this.textView = textView;
    }

    @Nullable
    public RatingBar getStarRatingView() {
        return starRatingView;
    }

    public void setStarRatingView(@IdRes final int id) {
        starRatingView = (RatingBar) findViewById(id);
    }

    public void setStarRatingView(@Nullable final RatingBar starRatingView) {
        this.starRatingView = starRatingView;
    }

    @Nullable
    public TextView getCallToActionView() {
        return callToActionView;
    }

    public void setCallToActionView(@IdRes final int id) {
        callToActionView = (TextView) findViewById(id);
    }

    public void setCallToActionView(@Nullable final TextView callToActionView) {
        this.callToActionView = callToActionView;
    }

    @Nullable
    public ViewGroup getAdChoiceContainerView() {
        return adChoiceContainerView;
    }

    public void setAdChoiceContainerView(@Nullable final ViewGroup adChoiceContainerView) {
        this.adChoiceContainerView = adChoiceContainerView;
    }

    public void setAdChoiceContainerView(@IdRes final int id) {
        adChoiceContainerView = (ViewGroup) findViewById(id);
    }

    @Nullable
    public ImageView getAdChoiceIconView() {
        return adChoiceIconView;
    }

    public void setAdChoiceIconView(@IdRes final int id) {
        adChoiceIconView = (ImageView) findViewById(id);
    }

    public void setAdChoiceIconView(@Nullable final ImageView adChoiceIconView) {
        this.adChoiceIconView = adChoiceIconView;
    }

    @Nullable
    public TextView getAdAttributionView() {
        return adAttributionView;
    }

    public void setAdAttributionView(@Nullable final TextView adAttributionView) {
        this.adAttributionView = adAttributionView;
    }

    public void setAdAttributionView(@IdRes final int id) {
        this.adAttributionView = (TextView) findViewById(id);
    }

    /**
     * The order matters. The one-argument pass hides and empties both containers, so it must run
     * first, or it would remove the views added here.
     */
    public void renderAdData(@NonNull final NativeAdData.AdData adData,
                             @NonNull final View adChoiceView, @Nullable final View mediaView) {
        renderAdData(adData);

        // Without a bound container, adChoiceView is not shown and the ad-choice icon from the
        // first pass stays as it was.
        if (adChoiceContainerView != null) {
            adChoiceContainerView.setVisibility(VISIBLE);
            // Clearing first drops the previous ad's child. It also lets the same view be added
            // again when its current parent is this container, since addView throws for a view
            // that still has a parent.
            adChoiceContainerView.removeAllViews();
            adChoiceContainerView.addView(adChoiceView);

            // The supplied ad-choice view takes the place of the icon, so only one ad-choice
            // marker is visible.
            if (adChoiceIconView != null) {
                adChoiceIconView.setVisibility(GONE);
            }
        }

        // If no media container is bound, mediaView is ignored and the cover image from the first
        // pass is left visible.
        if (mediaContainerView != null) {
            if (mediaView != null) {
                mediaContainerView.setVisibility(VISIBLE);
                mediaContainerView.removeAllViews();
                mediaContainerView.addView(mediaView);

                // Media content takes the cover image's place, so the cover is cleared and
                // collapsed.
                if (coverImageView != null) {
                    coverImageView.setImageDrawable(null);
                    coverImageView.setVisibility(GONE);
                }

            } else {
                // With no media view, the container is collapsed and the cover falls back to the
                // ad's static image, or hides if there is none.
                mediaContainerView.setVisibility(GONE);
                mediaContainerView.removeAllViews();

                renderImageView(coverImageView, adData.image);
            }
        }
    }

    public void renderAdData(@NonNull final NativeAdData.AdData adData) {
        renderImageView(iconView, adData.icon);
        renderImageView(coverImageView, adData.image);
        renderTextView(textView, adData.text);
        renderTextView(titleView, adData.title);
        renderRatingBarView(starRatingView, adData.starRating);

        // When adChoice is present, its icon is dereferenced directly, so adChoice.icon must not
        // be null. A tap opens clickUrl through ClickUrlListener.
        if (adChoiceIconView != null) {
            if (adData.adChoice != null) {
                adChoiceIconView.setImageDrawable(adData.adChoice.icon.drawable);
                adChoiceIconView.setOnClickListener(new ClickUrlListener(adData.adChoice.clickUrl));
                adChoiceIconView.setVisibility(VISIBLE);
            } else {
                adChoiceIconView.setImageDrawable(null);
                adChoiceIconView.setOnClickListener(null);
                adChoiceIconView.setVisibility(GONE);
            }
        }

        // Both containers are reset here so that views added by an earlier three-argument render
        // do not linger when this form is called alone.
        if (adChoiceContainerView != null) {
            adChoiceContainerView.setVisibility(GONE);
            adChoiceContainerView.removeAllViews();
        }

        if (mediaContainerView != null) {
            mediaContainerView.setVisibility(GONE);
            mediaContainerView.removeAllViews();
        }

        // The ad's own text wins. Otherwise any text already on the view is kept, for example a
        // default set by Attributes.apply or by the layout. The library's default string is used
        // only when the view is still empty.
        if (callToActionView != null) {
            if (!TextUtils.isEmpty(adData.callToAction)) {
                callToActionView.setText(adData.callToAction);
            } else if (TextUtils.isEmpty(callToActionView.getText())) {
                callToActionView.setText(R.string.default_call_to_action_text);
            }
        }

        // Attribution never comes from the ad data. It is filled with the library default only
        // when nothing has set it yet.
        if (adAttributionView != null && TextUtils.isEmpty(adAttributionView.getText())) {
            adAttributionView.setText(R.string.default_ad_attribution_text);
        }
    }

    /**
     * Builds a new list on each call in the fixed order icon, cover, title, call to action.
     * Unbound slots are left out, so the list can be empty. Body text, rating and ad-choice views
     * are never included.
     */
    @NonNull
    public List<View> getClickableViews() {
        final ArrayList<View> views = new ArrayList<>();
        if (iconView != null) {
            views.add(iconView);
        }
        if (coverImageView != null) {
            views.add(coverImageView);
        }
        if (titleView != null) {
            views.add(titleView);
        }
        if (callToActionView != null) {
            views.add(callToActionView);
        }
        return views;
    }

    /**
     * Factory for creating a NativeAdView. Both the parent and the styling Attributes are
     * optional.
     */
    public interface Builder {
        @NonNull
        NativeAdView createAdView(@NonNull final Context context, @Nullable final ViewGroup parent,
                                  @Nullable final Attributes attributes);
    }

    /**
     * The Intent is built once, at construction, and reused for every click. It asks for an
     * ACTION_VIEW of the URL in the BROWSABLE category.
     */
    private static class ClickUrlListener implements OnClickListener{
        @NonNull
        private final Intent intent = new Intent();

        public ClickUrlListener(@NonNull final String clickUrl) {
            intent.setAction(Intent.ACTION_VIEW);
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            intent.setData(Uri.parse(clickUrl));
            // NEW_TASK allows the launch from a context that is not an Activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        @Override
        public void onClick(final View v) {
            // If nothing on the device can handle the URI, startActivity throws
            // ActivityNotFoundException. It is not caught here.
            v.getContext().startActivity(intent);
        }
    }

    /**
     * Styling defaults for a NativeAdView that take effect only through apply(). Most setters
     * return this for chaining, but the two text-size setters return void and end a chain.
     */
    public static class Attributes {
        @Nullable
        private Typeface typeface = Typeface.DEFAULT;

        @ColorInt
        private int backgroundColor = Color.TRANSPARENT;

        @ColorInt
        private int titleTextColor = Color.BLACK;
        /**
         * Passed to TextView.setTextSize(float), which reads the value as scaled pixels (sp); the
         * same applies to textTextSize.
         */
        private int titleTextSize = 16;

        @ColorInt
        private int textTextColor = 0xFF4E5665;
        private int textTextSize = 14;

        @ColorInt
        private int callToActionBackgroundColor = Color.TRANSPARENT;
        @ColorInt
        private int callToActionTextColor = 0xFF4278E7;
        @ColorInt
        private int callToActionBorderColor = 0xFF4278E7;
        /**
         * 0 means no resource is set; defaultCallToActionText takes precedence over it when it is
         * non-empty.
         */
        @StringRes
        private int defaultCallToActionResId;
        @Nullable
        private String defaultCallToActionText;

        /**
         * 0 means unset; adAttributionText takes precedence when non-empty.
         */
        @StringRes
        private int adAttributionResId;
        @Nullable
        private String adAttributionText;

        @Nullable
        public Typeface getTypeface() {
            return typeface;
        }

        @NonNull
        public Attributes setTypeface(@Nullable final Typeface typeface) {
            this.typeface = typeface;
            return this;
        }

        @NonNull
        public Attributes setBackgroundColor(@ColorInt final int backgroundColor) {
            this.backgroundColor = backgroundColor;
            return this;
        }

        @NonNull
        public Attributes setTitleTextColor(@ColorInt final int titleTextColor) {
            this.titleTextColor = titleTextColor;
            return this;
        }

        public void setTitleTextSize(final int titleTextSize) {
            this.titleTextSize = titleTextSize;
        }

        @NonNull
        public Attributes setTextTextColor(@ColorInt final int textTextColor) {
            this.textTextColor = textTextColor;
            return this;
        }

        public void setTextTextSize(final int textTextSize) {
            this.textTextSize = textTextSize;
        }

        @NonNull
        public Attributes setCallToActionBackgroundColor(@ColorInt final int callToActionBackgroundColor) {
            this.callToActionBackgroundColor = callToActionBackgroundColor;
            return this;
        }

        @NonNull
        public Attributes setCallToActionTextColor(@ColorInt final int callToActionTextColor) {
            this.callToActionTextColor = callToActionTextColor;
            return this;
        }

        @NonNull
        public Attributes setCallToActionBorderColor(@ColorInt final int callToActionBorderColor) {
            this.callToActionBorderColor = callToActionBorderColor;
            return this;
        }

        @NonNull
        public Attributes setDefaultCallToActionText(@Nullable final String defaultCallToActionText) {
            this.defaultCallToActionText = defaultCallToActionText;
            return this;
        }

        @NonNull
        public Attributes setDefaultCallToActionText(@StringRes final int defaultCallToActionResId) {
            this.defaultCallToActionResId = defaultCallToActionResId;
            return this;
        }

        @NonNull
        public Attributes setAdAttributionText(@StringRes final int adAttributionResId) {
            this.adAttributionResId = adAttributionResId;
            return this;
        }

        @NonNull
        public Attributes setAdAttributionText(@Nullable final String adAttributionText) {
            this.adAttributionText = adAttributionText;
            return this;
        }

        /**
         * Styles only the slots already bound on adView, skipping null ones. The text size and
         * color of the call to action come from its own background settings rather than the title
         * ones.
         */
        public void apply(@NonNull final NativeAdView adView) {
            adView.setBackgroundColor(backgroundColor);

            final TextView titleView = adView.getTitleView();
            if (titleView != null) {
                titleView.setTextColor(titleTextColor);
                titleView.setTextSize(titleTextSize);
                titleView.setTypeface(typeface);
            }

            final TextView textView = adView.getTextView();
            if (textView != null) {
                textView.setTextColor(textTextColor);
                textView.setTextSize(textTextSize);
                textView.setTypeface(typeface);
            }

            final TextView callToActionView = adView.getCallToActionView();
            if (callToActionView != null) {
                callToActionView.setTextColor(callToActionTextColor);
                callToActionView.setTypeface(typeface);
                // A new rounded-less drawable is built on each call: a fill of the background
                // color plus a 1-pixel stroke in the border color.
                final GradientDrawable bg = new GradientDrawable();
                bg.setColor(callToActionBackgroundColor);
                bg.setStroke(1, callToActionBorderColor);
                callToActionView.setBackgroundDrawable(bg);

                // A default is written only into an empty view. When apply runs before
                // renderAdData, this default survives unless the ad supplies its own call to
                // action.
                if (TextUtils.isEmpty(callToActionView.getText())) {
                    if (!TextUtils.isEmpty(defaultCallToActionText)) {
                        callToActionView.setText(defaultCallToActionText);
                    } else if (defaultCallToActionResId != 0) {
                        callToActionView.setText(defaultCallToActionResId);
                    }
                }
            }

            final TextView adAttributionView = adView.getAdAttributionView();
            // As with the call to action, a non-empty string wins over the resource id, and text
            // already present is never replaced.
            if (adAttributionView != null && TextUtils.isEmpty(adAttributionView.getText())) {
                if (!TextUtils.isEmpty(adAttributionText)) {
                    adAttributionView.setText(adAttributionText);
                } else if (adAttributionResId != 0) {
                    adAttributionView.setText(adAttributionResId);
                }
            }
        }
    }
}
