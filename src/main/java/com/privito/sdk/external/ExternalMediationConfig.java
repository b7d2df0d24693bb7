/*
 * Picks the adapter for a command that the ad server fills itself. Each static createAdapter
 * overload handles one ad kind. It first checks, through bindingOf, that the command type is
 * GET_AD and that BannerEvents holds a binding for the command. It then asks the first entry of
 * the configs list to build the matching adapter. The protected build methods are the points a
 * subclass overrides to supply its own adapters; the base versions return this package's standard,
 * full-screen, video and native adapters, each of which loads with get-ad and then shows.
 */
package com.privito.sdk.external;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import com.privito.sdk.banner.BannerEvents;
import com.privito.sdk.banner.CommandType;
import com.privito.sdk.banner.MediationCommand;
import com.privito.sdk.mediation.InvalidConfigurationException;
import com.privito.sdk.mediation.MediationAdapter;
import com.privito.sdk.mediation.MediationConfig;
import com.privito.sdk.mediation.MediationLogger;

import java.util.List;
import java.util.Map;

/**
 * The SDK's own adapters, for the commands the ad server serves itself (GET_AD): they fetch the ad
 * with get-ad and show it. The registry holds one; an app may replace it with a subclass.
 */
public class ExternalMediationConfig {

    /**
     * Native ads.
     */
    @NonNull
    public static MediationAdapter createAdapter(@NonNull Context context, @NonNull CommandType type,
                                                 @NonNull MediationCommand command,
                                                 @NonNull Map<String, MediationConfig> mediationConfigs,
                                                 @NonNull List<ExternalMediationConfig> externalConfigs,
                                                 @NonNull MediationLogger logger) throws InvalidConfigurationException {
        // Java evaluates the receiver first, so an empty configs list throws
        // IndexOutOfBoundsException before bindingOf runs. Otherwise an invalid command ends in
        // InvalidConfigurationException, and no build method is called.
        return externalConfigs.get(0).buildNativeAdapter(context, command, bindingOf(type, command));
    }

    /**
     * Video ads.
     */
    @NonNull
    public static MediationAdapter createAdapter(@NonNull Activity activity, @NonNull CommandType type,
                                                 @NonNull MediationCommand command,
                                                 @NonNull Map<String, MediationConfig> mediationConfigs,
                                                 boolean closeButtonEnabled,
                                                 @NonNull List<ExternalMediationConfig> externalConfigs) throws InvalidConfigurationException {
        // closeButtonEnabled passes through to the video adapter, which forwards it to the ad
        // screen; the full-screen adapter always gets a close button instead.
        return externalConfigs.get(0).buildVideoAdapter(activity, command, bindingOf(type, command), closeButtonEnabled);
    }

    /**
     * Full-screen ads.
     */
    @NonNull
    public static MediationAdapter createAdapter(@NonNull Activity activity, @NonNull CommandType type,
                                                 @NonNull MediationCommand command,
                                                 @NonNull Map<String, MediationConfig> mediationConfigs,
                                                 @NonNull List<ExternalMediationConfig> externalConfigs) throws InvalidConfigurationException {
        return externalConfigs.get(0).buildFullScreenAdapter(activity, command, bindingOf(type, command));
    }

    /**
     * Standard ads, shown in the container.
     */
    @NonNull
    public static MediationAdapter createAdapter(@NonNull Activity activity, @NonNull ViewGroup viewGroup,
                                                 @NonNull CommandType type, @NonNull MediationCommand command,
                                                 @NonNull Map<String, MediationConfig> mediationConfigs,
                                                 @NonNull List<ExternalMediationConfig> externalConfigs) throws InvalidConfigurationException {
        // The container goes to the standard adapter, which replaces the container's children with
        // the ad when it shows.
        return externalConfigs.get(0).buildStandardAdapter(activity, viewGroup, command, bindingOf(type, command));
    }

    /**
     * A type other than GET_AD and a command for which BannerEvents returns no binding both throw
     * InvalidConfigurationException. The message names the type and the command's ad network id.
     */
    @NonNull
    private static BannerEvents.Binding bindingOf(@NonNull CommandType type, @NonNull MediationCommand command)
            throws InvalidConfigurationException {
        BannerEvents.Binding binding = BannerEvents.getBinding(command);
        if (type != CommandType.GET_AD || binding == null) {
            throw new InvalidConfigurationException("No external adapter for " + type + " of " + command.getAdNetworkId());
        }
        return binding;
    }

    /**
     * A subclass placed first in the configs list can override any of these factories and return
     * its own adapter, while the static checks stay the same.
     */
    @NonNull
    protected MediationAdapter buildStandardAdapter(@NonNull Activity activity, @NonNull ViewGroup viewGroup,
                                                    @NonNull MediationCommand command, @NonNull BannerEvents.Binding binding) {
        return new StandardAdapter(activity, viewGroup, command, binding);
    }

    @NonNull
    protected MediationAdapter buildFullScreenAdapter(@NonNull Activity activity, @NonNull MediationCommand command,
                                                      @NonNull BannerEvents.Binding binding) {
        return new FullScreenAdapter(activity, command, binding);
    }

    @NonNull
    protected MediationAdapter buildVideoAdapter(@NonNull Activity activity, @NonNull MediationCommand command,
                                                 @NonNull BannerEvents.Binding binding, boolean closeButtonEnabled) {
        return new VideoAdapter(activity, command, binding, closeButtonEnabled);
    }

    /**
     * Unlike the others it receives a plain Context rather than an Activity, so the native adapter
     * opens its click link with a new-task flag.
     */
    @NonNull
    protected MediationAdapter buildNativeAdapter(@NonNull Context context, @NonNull MediationCommand command,
                                                  @NonNull BannerEvents.Binding binding) {
        return new NativeAdapter(context, command, binding);
    }
}
