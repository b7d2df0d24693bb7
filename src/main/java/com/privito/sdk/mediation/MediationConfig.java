/*
 * Describes one client-side ad network to the mediation code: the names it goes by, a check of
 * whether it can run in a given context, and one factory method per ad format. Each factory
 * returns a MediationAdapter wired to the caller's listener and logger, or throws
 * InvalidConfigurationException when no adapter can be built. The standard format also takes the
 * ViewGroup the ad goes into. The native format takes a Context and the network's ad id in place
 * of an Activity.
 */
package com.privito.sdk.mediation;

import android.app.Activity;
import android.content.Context;
import android.support.annotation.NonNull;
import android.view.ViewGroup;

import java.util.Collection;

/**
 * A client-side ad network: its names, whether it can run here, and its adapters for each format.
 */
public interface MediationConfig {

    @NonNull
    String name();

    /**
     * Several names for the network, beside the single one that name() returns.
     */
    @NonNull
    Collection<String> names();

    /**
     * Needs only a Context, so it can be asked before any Activity is at hand.
     */
    boolean available(@NonNull Context context);

    @NonNull
    MediationAdapter buildStandardAdAdapter(@NonNull Activity activity, @NonNull ViewGroup viewGroup,
                                            @NonNull AdRequestData adRequestData, @NonNull MediationListener listener,
                                            @NonNull MediationLogger logger) throws InvalidConfigurationException;

    @NonNull
    MediationAdapter buildFullscreenAdAdapter(@NonNull Activity activity, @NonNull AdRequestData adRequestData,
                                              @NonNull MediationListener listener,
                                              @NonNull MediationLogger logger) throws InvalidConfigurationException;

    /**
     * closeButtonEnabled is handed to the video adapter along with the request data.
     */
    @NonNull
    MediationAdapter buildVideoAdAdapter(@NonNull Activity activity, @NonNull AdRequestData adRequestData,
                                         boolean closeButtonEnabled, @NonNull MediationListener listener,
                                         @NonNull MediationLogger logger) throws InvalidConfigurationException;

    @NonNull
    MediationAdapter buildNativeAdAdapter(@NonNull Context context, @NonNull String adNetworkId,
                                          @NonNull AdRequestData adRequestData, boolean videoAllowed,
                                          @NonNull MediationListener listener,
                                          @NonNull MediationLogger logger) throws InvalidConfigurationException;
}
