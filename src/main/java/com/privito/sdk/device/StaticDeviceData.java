/*
 * Immutable holder of the device facts that DeviceInfo.getStaticData gathers on each call: device
 * id, build strings, user agent, screen size in pixels, and locale country and language. The
 * package-private constructor keeps creation inside the device package.
 */
package com.privito.sdk.device;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Device facts that do not change while the app runs.
 */
public final class StaticDeviceData {
    /**
     * Value of the secure ANDROID_ID setting; nullable because that settings lookup can return
     * null.
     */
    @Nullable private final String deviceId;
    @Nullable private final String manufacturer;
    @Nullable private final String model;
    @Nullable private final String systemVersion;
    @Nullable private final String userAgent;
    /**
     * Screen size in pixels as read when the object was built; it does not change if the screen
     * later rotates.
     */
    private final int width;
    private final int height;
    /**
     * Taken from the default locale; these are empty strings when the locale has no country or
     * language.
     */
    @NonNull private final String country;
    @NonNull private final String language;

    StaticDeviceData(@Nullable String deviceId, @Nullable String manufacturer, @Nullable String model,
                     @Nullable String systemVersion, @Nullable String userAgent, int width, int height,
                     @NonNull String country, @NonNull String language) {
        this.deviceId = deviceId;
        this.manufacturer = manufacturer;
        this.model = model;
        this.systemVersion = systemVersion;
        this.userAgent = userAgent;
        this.width = width;
        this.height = height;
        this.country = country;
        this.language = language;
    }

    @Nullable
    public String getDeviceId() {
        return deviceId;
    }

    /**
     * A constant rather than a stored field, so every instance reports the same platform.
     */
    @NonNull
    public String getPlatform() {
        return "android";
    }

    @Nullable
    public String getManufacturer() {
        return manufacturer;
    }

    @Nullable
    public String getModel() {
        return model;
    }

    @Nullable
    public String getSystemVersion() {
        return systemVersion;
    }

    @Nullable
    public String getUserAgent() {
        return userAgent;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @NonNull
    public String getCountry() {
        return country;
    }

    @NonNull
    public String getLanguage() {
        return language;
    }
}
