/*
 * Gathers the device facts that are sent with ad requests, from Android system services, secure
 * settings, build constants and the default locale. getStaticData bundles identity, build, user
 * agent, screen and locale values into a StaticDeviceData. getDynamicData bundles the last
 * location fix, carrier codes, orientation and connection type into a DynamicDeviceData, and reads
 * them anew on each call. Lookups that fail for a missing service or permission give null or
 * "none" instead of throwing.
 */
package com.privito.sdk.device;

import android.content.Context;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.telephony.TelephonyManager;

import com.privito.sdk.network.MobileOperatorParams;
import com.privito.sdk.network.VisitorLocation;

import java.util.Locale;

/**
 * Reads what the requests tell the ad server about the device.
 */
public final class DeviceInfo {

    /**
     * Private, so the class serves only as a holder of static methods.
     */
    private DeviceInfo() {
    }

    /**
     * The last passive fix, or null without a location permission or fix.
     */
    @Nullable
    public static Location findLocation(@NonNull Context context) {
        // The passive provider only returns fixes that other providers already obtained, so this
        // call starts no location request. A SecurityException (no permission) or an
        // IllegalArgumentException (unknown provider) both become null.
        LocationManager manager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
        try {
            return manager == null ? null : manager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
        } catch (SecurityException | IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Reads pixels from the current display metrics, so the value follows the screen's orientation
     * at the moment of the call.
     */
    public static int getScreenWidth(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().widthPixels;
    }

    public static int getScreenHeight(@NonNull Context context) {
        return context.getResources().getDisplayMetrics().heightPixels;
    }

    @NonNull
    public static StaticDeviceData getStaticData(@NonNull Context context) {
        // Country and language come from the default locale, so en_US gives "US" and "en". The
        // http.agent property may be absent, which is why the user agent is nullable.
        Locale locale = Locale.getDefault();
        return new StaticDeviceData(
                Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID),
                Build.MANUFACTURER, Build.MODEL, Build.VERSION.RELEASE, System.getProperty("http.agent"),
                getScreenWidth(context), getScreenHeight(context), locale.getCountry(), locale.getLanguage());
    }

    @NonNull
    public static DynamicDeviceData getDynamicData(@NonNull Context context) {
        Location location = findLocation(context);
        // Any orientation other than landscape, including an undefined one, is reported as
        // "portrait".
        return new DynamicDeviceData(
                location == null ? null : new VisitorLocation(location.getLatitude(), location.getLongitude()),
                findOperator(context),
                context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE
                        ? "landscape" : "portrait",
                findConnectionType(context));
    }

    /**
     * From the operator's "mccmnc" code, or null without a SIM.
     */
    @Nullable
    private static MobileOperatorParams findOperator(@NonNull Context context) {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = manager == null ? null : manager.getNetworkOperator();
        // Codes shorter than four characters or with non-digits are rejected. The first three
        // digits are the country code and the rest the network code, so "12345" gives 123 and 45.
        if (operator == null || operator.length() < 4 || !operator.matches("\\d+")) {
            return null;
        }
        return new MobileOperatorParams(Integer.parseInt(operator.substring(0, 3)), Integer.parseInt(operator.substring(3)));
    }

    @NonNull
    private static String findConnectionType(@NonNull Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info;
        try {
            info = manager == null ? null : manager.getActiveNetworkInfo();
        } catch (SecurityException e) {
            info = null;
        }
        // "none" covers a missing service, a missing network-state permission, no active network,
        // or one that is not yet connected. Only TYPE_WIFI counts as "wifi"; every other connected
        // type is reported as "mobile".
        if (info == null || !info.isConnected()) {
            return "none";
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "mobile";
    }
}
