/*
 * Assembles the JSON fragments sent with ad requests: the inventory object with user, device,
 * location, SDK and app sections, the banner size, and the handshake key wrapper. buildRequestJson
 * is the entry point used by the request bodies. It pulls device data from DeviceInfo, user data
 * from UserDataStorage and the adapter list from MediationAdapterRegistry, then calls the private
 * builders for each section. Optional sections are left out when their source is empty or
 * unavailable, and values that come out null are dropped by org.json.
 */
package com.privito.sdk.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.WorkerThread;

import com.privito.sdk.Privito;
import com.privito.sdk.device.AdvertisingIdInfoRetriever;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.device.DynamicDeviceData;
import com.privito.sdk.device.StaticDeviceData;
import com.privito.sdk.consts.BannerType;
import com.privito.sdk.mediation.BannerSize;
import com.privito.sdk.mediation.MediationAdapterRegistry;
import com.privito.sdk.user.UserData;
import com.privito.sdk.user.UserDataStorage;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestJson {

    /**
     * Returns an empty object when bannerSize is null; fixed sizes are given in
     * density-independent units.
     */
    @NonNull
    public static JSONObject buildSize(@NonNull Context context, BannerSize bannerSize, BannerType bannerType) throws JSONException {
        JSONObject bannerSizeJson = new JSONObject();
        if (bannerSize != null) {
            int width;
            int height;
            switch (bannerSize) {
                case BANNER_SIZE_INTERSTITIAL:
                    // The interstitial size is the screen size divided by display density, for
                    // example 1080 px at density 3.0 gives 360; the int cast truncates any
                    // fraction.
                    width = (int) (DeviceInfo.getScreenWidth(context) / context.getResources().getDisplayMetrics().density);
                    height = (int) (DeviceInfo.getScreenHeight(context) / context.getResources().getDisplayMetrics().density);
                    break;
                case BANNER_SIZE_728x90:
                    width = 728;
                    height = 90;
                    break;
                // Any size other than interstitial and 728x90 is sent as 320x50.
                default:
                    width = 320;
                    height = 50;
                    break;
            }
            // Video sizes are forced to landscape: a portrait 360x640 interstitial goes out as w
            // 640, h 360.
            if (bannerType != null && bannerType == BannerType.VIDEO) {
                bannerSizeJson.put("w", width < height ? height : width);
                bannerSizeJson.put("h", width < height ? width : height);
            } else {
                bannerSizeJson.put("w", width);
                bannerSizeJson.put("h", height);
            }
        }
        return bannerSizeJson;
    }

    @NonNull
    public static JSONObject buildKey(String key) throws JSONException {
        JSONObject requestKey = new JSONObject();
        requestKey.put("key", key);
        return requestKey;
    }

    @NonNull
    @WorkerThread
    public static JSONObject buildRequestJson(@NonNull Context context) throws JSONException {
        DynamicDeviceData dynamicData = DeviceInfo.getDynamicData(context);

        VisitorLocation location = dynamicData.getLocation();

        JSONObject requestJson = new JSONObject();
        // The user section is added only when the stored user data is non-empty.
        if (!UserDataStorage.getInstance().getUserData().isEmpty()) {
            requestJson.put("user", buildUserJson());
        }
        requestJson.put("device", buildDeviceJson(context));
        // Location is sent only when both coordinates are present.
        if (location != null && location.latitude != null && location.longitude != null) {
            requestJson.put("location", buildLocationJson(location));
        }
        requestJson.put("sdk", buildSdkJson(context));
        // buildAppJson returns null when the package is not found, and putting null leaves "app"
        // out.
        requestJson.put("app", buildAppJson(context));
        return requestJson;
    }

    @NonNull
    private static JSONObject buildUserJson() throws JSONException {
        UserData userData = UserDataStorage.getInstance().getUserData();

        JSONObject userJson = new JSONObject();
        if (userData.hasBirthday()) {
            Date birthday = userData.getBirthday();
            // Locale.US keeps the formatted year, month and day in ASCII digits whatever the
            // device locale.
            userJson.put("birthday", new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(birthday));
        }
        if (userData.hasGender()) {
            userJson.put("gender", userData.getGender());
        }
        if (userData.hasInterests()) {
            JSONArray interests = new JSONArray();
            for (String item : userData.getInterests()) {
                interests.put(item);
            }
            userJson.put("interests", interests);
        }
        return userJson;
    }

    @NonNull
    private static JSONObject buildDeviceJson(@NonNull Context context) throws JSONException {
        StaticDeviceData staticData = DeviceInfo.getStaticData(context);
        DynamicDeviceData dynamicData = DeviceInfo.getDynamicData(context);
        AdvertisingIdInfoRetriever advertisingIdInfoRetriever = new AdvertisingIdInfoRetriever(context);

        JSONObject deviceJson = new JSONObject();
        deviceJson.put("id", staticData.getDeviceId());
        deviceJson.put("platform", staticData.getPlatform());
        deviceJson.put("vendor", staticData.getManufacturer());
        deviceJson.put("model", staticData.getModel());
        deviceJson.put("osVersion", staticData.getSystemVersion());
        deviceJson.put("userAgent", staticData.getUserAgent());
        deviceJson.put("screenSize", buildScreenJson(staticData));
        deviceJson.put("locale", buildLocaleJson(staticData));
        // A null carrier object removes the "carrier" key.
        deviceJson.put("carrier", buildCarrierJson(dynamicData.getCarrierParams()));
        deviceJson.put("limitTracking", advertisingIdInfoRetriever.isLimitTrackingEnabled());
        deviceJson.put("screenOrientation", dynamicData.getOrientation());
        deviceJson.put("connectionType", dynamicData.getConnectionType());
        return deviceJson;
    }

    @NonNull
    private static JSONObject buildScreenJson(@NonNull StaticDeviceData deviceData) throws JSONException {

        JSONObject screenJson = new JSONObject();

        int width = deviceData.getWidth();
        int height = deviceData.getHeight();

        // Sends the shorter side as w and the longer side as h, so a 1920x1080 landscape reading
        // goes out as w 1080, h 1920; equal sides take the else branch with the same result.
        if (width < height) {
            screenJson.put("w", width);
            screenJson.put("h", height);
        } else  {
            screenJson.put("w", height);
            screenJson.put("h", width);
        }

        return screenJson;
    }

    @NonNull
    private static JSONObject buildLocaleJson(@NonNull StaticDeviceData deviceData) throws JSONException {
        JSONObject localeJson = new JSONObject();
        localeJson.put("country", deviceData.getCountry());
        localeJson.put("language", deviceData.getLanguage());
        return localeJson;
    }

    @Nullable
    private static JSONObject buildCarrierJson(@Nullable MobileOperatorParams carrierParams) throws JSONException {
        // mcc and mnc are sent as strings through String.valueOf.
        return carrierParams == null ? null : new JSONObject()
                .put("mcc", String.valueOf(carrierParams.mcc))
                .put("mnc", String.valueOf(carrierParams.mnc));
    }

    @NonNull
    private static JSONObject buildLocationJson(@NonNull VisitorLocation locationInfo) throws JSONException {
        JSONObject locationJson = new JSONObject();
        locationJson.put("lat", locationInfo.latitude);
        locationJson.put("lon", locationInfo.longitude);
        return locationJson;
    }

    @NonNull
    @WorkerThread
    private static JSONObject buildSdkJson(@NonNull Context context) throws JSONException {
        // clientAdapters is included only when at least one adapter is available, while version is
        // always sent.
        Set<String> availableAdapters = MediationAdapterRegistry.getAvailableAdapters(context);

        JSONObject sdkJson = new JSONObject();
        if (!availableAdapters.isEmpty()) {
            JSONArray clientAdapters = new JSONArray();
            for (String item : availableAdapters) {
                clientAdapters.put(item);
            }
            sdkJson.put("clientAdapters", clientAdapters);
        }
        sdkJson.put("version", Privito.sdkVersion());
        return sdkJson;
    }

    @Nullable
    private static JSONObject buildAppJson(@NonNull Context context) throws JSONException {
        PackageInfo pInfo;
        try {
            // Flag 0 asks for no extra package details; only the package name and version name are
            // read from the result.
            pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
        JSONObject appJson = new JSONObject();
        appJson.put("bundle", pInfo.packageName);
        appJson.put("version", pInfo.versionName);
        return appJson;
    }
}
