/*
 * Keeps one shared table of mediation network configurations and turns server mediation commands
 * into adapters. A static initializer loads each known adapter class by reflection, skips any that
 * fail, and registers each one under every name it reports. It also seeds one external
 * configuration. A caller picks the AdapterParams subclass for its ad format, which holds the
 * context, banner config and event listener, and then calls create with a command. Client-ad
 * commands are matched by ad network id to a registered config and built with request data taken
 * from device location and stored user data; every other command type goes to the external
 * configuration, and adapter callbacks are relayed to the caller's listener tagged with the
 * command that produced them.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.UiThread;
import android.support.annotation.WorkerThread;
import android.view.ViewGroup;

import com.privito.sdk.banner.BannerConfig;
import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.ClientAdCommand;
import com.privito.sdk.banner.CommandType;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.device.DeviceInfo;
import com.privito.sdk.external.ExternalMediationConfig;
import com.privito.sdk.user.UserData;
import com.privito.sdk.user.UserDataStorage;
import com.privito.sdk.utils.PrivitoLogger;

import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Only static members are used, and the tables below are shared by every AdapterParams instance in
 * the process.
 */
public class MediationAdapterRegistry {

    /**
     * Fully qualified names of the bundled network adapters tried at class load; the list is
     * unmodifiable, so the set of candidates is fixed.
     */
    @NonNull
    private static final List<String> adapterClassNames = Collections.unmodifiableList(Arrays.asList(
            "com.privito.sdk.mediation.adcolony.AdColonyMediation",
            "com.privito.sdk.mediation.admob.AdMobMediation",
            "com.privito.sdk.mediation.applovin.ApplovinMediation",
            "com.privito.sdk.mediation.applifier.ApplifierMediation",
            "com.privito.sdk.mediation.chartboost.ChartboostMediation",
            "com.privito.sdk.mediation.facebook.FacebookMediation",
            "com.privito.sdk.mediation.mopub.MopubMediation",
            "com.privito.sdk.mediation.nativex.NativeXMediation",
            "com.privito.sdk.mediation.vungle.VungleMediation"
    ));

    /**
     * Maps each network name to its config. One config may sit under several keys, and a later add
     * with the same name replaces the earlier entry. create looks commands up here by ad network
     * id.
     */
    @NonNull
    private static final Map<String, MediationConfig> mediationConfigs = new HashMap<>(8);

    /**
     * Holds the external configuration used for every command that is not GET_CLIENT_AD; create
     * reads index 0, and the whole list is passed on to ExternalMediationConfig.createAdapter.
     */
    @NonNull
    private static final List<ExternalMediationConfig> externalConfigs = new ArrayList<>(1);

    static {
        // Each candidate is loaded on its own, so one absent or broken adapter class does not stop
        // the others from registering.
        for (String className : adapterClassNames) {
            try {
                add(instantiateConfig(className));
            } catch (Exception ignored) {
                // Adapters that are not on the classpath are skipped.
            }
        }
        // Added after the adapters so that create finds an entry at index 0 even if no custom
        // external config is ever supplied.
        externalConfigs.add(new ExternalMediationConfig());
    }

    private MediationAdapterRegistry() {
    }

    /**
     * Registers the config under every name returned by names(); if names() is empty, lookups can
     * never reach the config.
     */
    public static void add(@NonNull MediationConfig config) {
        for (String name : config.names()) {
            mediationConfigs.put(name, config);
        }
    }

    /**
     * Clearing first leaves exactly one external config, so the new one replaces whatever create
     * would have read at index 0.
     */
    public static void add(@NonNull ExternalMediationConfig config) {
        externalConfigs.clear();
        externalConfigs.add(config);
    }

    @WorkerThread
    @NonNull
    public static Set<String> getAvailableAdapters(@NonNull Context context) {
        // Collects name() of each config whose available check passes for this context. A config
        // stored under several keys is visited once per key, but the set keeps its name only once.
        final Set<String> availableNames = new HashSet<>(mediationConfigs.size());
        for (MediationConfig mediationConfig : mediationConfigs.values()) {
            if (mediationConfig != null && mediationConfig.available(context)) {
                availableNames.add(mediationConfig.name());
            }
        }
        return Collections.unmodifiableSet(availableNames);
    }

    @NonNull
    private static MediationListener createListener(@NonNull final MediationCommand mediationCommand, @NonNull final BannerEvents.Listener listener) {
        // Adapts network callbacks to BannerEvents.Listener by prefixing each one with the command
        // that created the adapter, so the caller can tell which mediation step reported.
        return new MediationListener() {
            @Override
            public void onStartLoad(@NonNull NetworkTimeout networkTimeout) {
                listener.onStartLoad(mediationCommand, networkTimeout);
            }

            @Override
            public void onBannerLoaded() {
                listener.onBannerLoaded(mediationCommand);
            }

            @Override
            public void onFailedToLoad(@NonNull AdapterStatus adapterStatus) {
                listener.onFailedToLoad(mediationCommand, adapterStatus);
            }

            @Override
            public void onVideoComplete() {
                listener.onVideoComplete(mediationCommand);
            }

            // The variants without URLs pass an empty list rather than null, so the listener
            // receives one shape of argument from both overloads.
            @Override
            public void onBannerClicked() {
                listener.onBannerClicked(mediationCommand, Collections.<String>emptyList());
            }

            @Override
            public void onBannerClicked(@NonNull List<String> callbackUrls) {
                listener.onBannerClicked(mediationCommand, callbackUrls);
            }

            @Override
            public void onBannerShow() {
                listener.onBannerShow(mediationCommand, Collections.<String>emptyList());
            }

            @Override
            public void onBannerShow(@NonNull List<String> callbackUrls) {
                listener.onBannerShow(mediationCommand, callbackUrls);
            }

            @Override
            public void onBannerClose() {
                listener.onBannerClose(mediationCommand);
            }
        };
    }

    @NonNull
    private static MediationConfig instantiateConfig(@NonNull String className) throws Exception {
        // asSubclass throws ClassCastException if the named class is not a MediationConfig. That
        // exception, and ClassNotFoundException, reach the static initializer's catch, and the
        // adapter is skipped.
        Class<? extends MediationConfig> mediationClass = Class.forName(className).asSubclass(MediationConfig.class);
        Constructor<? extends MediationConfig> mediationConstructor = mediationClass.getDeclaredConstructor();
        // This lets a non-public no-arg constructor be used. A class that has no no-arg
        // constructor fails earlier, with NoSuchMethodException from getDeclaredConstructor.
        mediationConstructor.setAccessible(true);
        return mediationConstructor.newInstance();
    }


    /**
     * Shared logger handed to every adapter. It forwards each call to PrivitoLogger.
     */
    @NonNull
    private static final MediationLogger logger = new MediationLogger() {
        @Override
        public void error(@Nullable String message, @Nullable Exception e) {
            PrivitoLogger.error(message, e);
        }

        @Override
        public void error(@Nullable String message) {
            PrivitoLogger.error(message);
        }

        @Override
        public void warn(@Nullable String message) {
            PrivitoLogger.warn(message);
        }

        @Override
        public void debug(@Nullable String message) {
            PrivitoLogger.debug(message);
        }

        @Override
        public void debug(@Nullable String message, @Nullable Exception e) {
            PrivitoLogger.debug(message, e);
        }

        @Override
        public void info(@Nullable String message) {
            PrivitoLogger.info(message);
        }

        @Override
        public boolean isDebugMode() {
            return PrivitoLogger.isDebugMode();
        }
    };

    /**
     * Carries what every ad format needs to build an adapter. Subclasses add format-specific
     * objects (activity, view group, flags) and choose which builder method on the config is
     * called.
     */
    public static abstract class AdapterParams {
        @NonNull
        protected final Context context;
        @NonNull
        protected final BannerConfig bannerConfig;
        @NonNull
        protected final BannerEvents.Listener listener;

        protected AdapterParams(@NonNull Context context,
                                @NonNull BannerConfig bannerConfig,
                                @NonNull BannerEvents.Listener listener) {
            this.context = context;
            this.bannerConfig = bannerConfig;
            this.listener = listener;
        }

        @Nullable
        private AdRequestData buildRequestData(@Nullable Map<String, String> settings) {
            // Location comes from DeviceInfo and is passed to the builder as returned. The user
            // profile reads birthday, gender and interests from UserDataStorage at the moment the
            // adapter is created.
            final Location location = DeviceInfo.findLocation(context);
            final UserData userData = UserDataStorage.getInstance().getUserData();
            return new AdRequestData.Builder()
                    .setUserProfile(new AdRequestData.UserProfile.Builder()
                            .setBirthday(userData.getBirthday())
                            .setGender(userData.getGender())
                            .setInterests(userData.getInterests()))
                    .setBannerSize(bannerConfig.getSize())
                    .setLocation(location)
                    .setServerParameters(settings)
                    .build();
        }

        @UiThread
        @NonNull
        public MediationAdapter create(@NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
            // Only GET_CLIENT_AD commands use the in-process registry. Such commands must be
            // ClientAdCommand instances, since the cast below fails otherwise.
            if (mediationCommand.getType() == CommandType.GET_CLIENT_AD) {
                MediationConfig mediationConfig = mediationConfigs.get(mediationCommand.getAdNetworkId());
                if (mediationConfig != null) {
                    // The command's settings become the server parameters of the request,
                    // alongside the banner size from bannerConfig.
                    final AdRequestData adRequestData = buildRequestData(((ClientAdCommand) mediationCommand).getSettings());
                    if (adRequestData != null) {
                        // The local listener shadows the field; this.listener is the caller's
                        // BannerEvents.Listener that the wrapper forwards to.
                        final MediationListener listener = createListener(mediationCommand, this.listener);
                        return buildAdapter(mediationConfig, adRequestData, mediationCommand.getAdNetworkId(), listener);
                    }
                }
            } else {
                // Reads index 0 directly; an empty list would throw IndexOutOfBoundsException
                // instead of reaching the exception below.
                final ExternalMediationConfig mediationConfig = externalConfigs.get(0);
                if (mediationConfig != null) {
                    return buildExternalAdapter(mediationConfig, mediationCommand);
                }
            }
            // Reached when no config is registered for the network id, when the request data is
            // null, or when the external entry is null.
            throw new InvalidConfigurationException("Can't create external banner controller");
        }

        @NonNull
        protected abstract MediationAdapter buildAdapter(@NonNull MediationConfig mediationConfig,
                                                         @NonNull AdRequestData adRequestData,
                                                         @NonNull String adNetworkId,
                                                         @NonNull MediationListener listener) throws InvalidConfigurationException;

        @NonNull
        protected abstract MediationAdapter buildExternalAdapter(@NonNull ExternalMediationConfig mediationConfig,
                                                                 @NonNull MediationCommand mediationCommand) throws InvalidConfigurationException;
    }

    /**
     * Builds native adapters. It is the only format here that passes the ad network id and a
     * video-allowed flag to the config, and the only one that hands the shared logger to the
     * external path.
     */
    public static class NativeAdAdapterParams extends AdapterParams {
        private final boolean videoAllowed;

        public NativeAdAdapterParams(@NonNull Context context,
                                     @NonNull BannerConfig bannerConfig,
                                     boolean videoAllowed,
                                     @NonNull BannerEvents.Listener listener) {
            super(context, bannerConfig, listener);
            this.videoAllowed = videoAllowed;
        }

        @NonNull
        @Override
        protected MediationAdapter buildAdapter(@NonNull MediationConfig mediationConfig,
                                                @NonNull AdRequestData adRequestData,
                                                @NonNull String adNetworkId,
                                                @NonNull MediationListener listener) throws InvalidConfigurationException {
            return mediationConfig.buildNativeAdAdapter(context, adNetworkId, adRequestData, videoAllowed, listener, logger);
        }

        @NonNull
        @Override
        protected MediationAdapter buildExternalAdapter(@NonNull ExternalMediationConfig mediationConfig,
                                                        @NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
            return ExternalMediationConfig.createAdapter(context, mediationCommand.getType(), mediationCommand, mediationConfigs,
                    externalConfigs, logger);
        }
    }

    /**
     * Builds video adapters on an Activity; closeButtonEnabled is passed to both the registry
     * builder and the external path.
     */
    public static class VideoAdAdapterParams extends AdapterParams {
        @NonNull
        private final Activity activity;
        private boolean closeButtonEnabled;

        public VideoAdAdapterParams(@NonNull Activity activity, @NonNull BannerConfig bannerConfig, boolean closeButtonEnabled,
                                    @NonNull BannerEvents.Listener listener) {
            // The Activity also serves as the Context that buildRequestData uses for the location
            // lookup.
            super(activity, bannerConfig, listener);
            this.activity = activity;
            this.closeButtonEnabled = closeButtonEnabled;
        }

        @NonNull
        @Override
        protected MediationAdapter buildAdapter(@NonNull MediationConfig mediationConfig, @NonNull AdRequestData adRequestData,
                                                @NonNull String adNetworkId, @NonNull MediationListener listener) throws InvalidConfigurationException {
            return mediationConfig.buildVideoAdAdapter(activity, adRequestData, closeButtonEnabled, listener, logger);
        }

        @NonNull
        @Override
        protected MediationAdapter buildExternalAdapter(@NonNull ExternalMediationConfig mediationConfig,
                                                        @NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
            return ExternalMediationConfig.createAdapter(activity, mediationCommand.getType(), mediationCommand, mediationConfigs,
                    closeButtonEnabled, externalConfigs);
        }
    }

    /**
     * Needs only the activity. adNetworkId is ignored here, because the format is chosen by which
     * builder method is called.
     */
    public static class FullScreenAdAdapterParams extends AdapterParams {
        @NonNull
        private final Activity activity;

        public FullScreenAdAdapterParams(@NonNull Activity activity, @NonNull BannerConfig bannerConfig, @NonNull BannerEvents.Listener listener) {
            super(activity, bannerConfig, listener);
            this.activity = activity;
        }

        @NonNull
        @Override
        protected MediationAdapter buildAdapter(@NonNull MediationConfig mediationConfig,
                                                @NonNull AdRequestData adRequestData,
                                                @NonNull String adNetworkId,
                                                @NonNull MediationListener listener) throws InvalidConfigurationException {
            return mediationConfig.buildFullscreenAdAdapter(activity, adRequestData, listener, logger);
        }

        @NonNull
        @Override
        protected MediationAdapter buildExternalAdapter(@NonNull ExternalMediationConfig mediationConfig,
                                                        @NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
            return ExternalMediationConfig.createAdapter(activity, mediationCommand.getType(), mediationCommand, mediationConfigs,
                    externalConfigs);
        }
    }

    /**
     * Builds inline adapters that render into viewGroup, which is passed to both the registry
     * builder and the external path.
     */
    public static class StandardAdAdapterParams extends AdapterParams {
        @NonNull
        private final Activity activity;
        @NonNull
        private final ViewGroup viewGroup;

        public StandardAdAdapterParams(@NonNull Activity activity,
                                       @NonNull BannerConfig bannerConfig,
                                       @NonNull ViewGroup viewGroup,
                                       @NonNull BannerEvents.Listener listener) {
            super(activity, bannerConfig, listener);
            this.activity = activity;
            this.viewGroup = viewGroup;
        }

        @NonNull
        @Override
        protected MediationAdapter buildAdapter(@NonNull MediationConfig mediationConfig, @NonNull AdRequestData adRequestData,
                                                @NonNull String adNetworkId, @NonNull MediationListener listener) throws InvalidConfigurationException {
            return mediationConfig.buildStandardAdAdapter(activity, viewGroup, adRequestData, listener, logger);
        }

        @NonNull
        @Override
        protected MediationAdapter buildExternalAdapter(@NonNull ExternalMediationConfig mediationConfig,
                                                        @NonNull MediationCommand mediationCommand) throws InvalidConfigurationException {
            return ExternalMediationConfig.createAdapter(activity, viewGroup, mediationCommand.getType(), mediationCommand, mediationConfigs,
                    externalConfigs);
        }
    }

}
