/*
 * Carries what a client adapter may pass on to its network when asking for an ad: user profile,
 * banner size, location and server parameters, each null when not set. Values are collected on a
 * Builder and copied into final fields by build. The user profile has its own builder, and only
 * setUserProfile can turn that builder into a profile.
 */
package com.privito.sdk.mediation;

import android.location.Location;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Date;
import java.util.Map;

/**
 * What a client adapter may use to ask its network for an ad.
 */
public final class AdRequestData {
    /**
     * Public final fields; the location, map and profile are held by reference, as they were
     * passed to the builder.
     */
    @Nullable public final UserProfile userProfile;
    @Nullable public final BannerSize bannerSize;
    @Nullable public final Location location;
    @Nullable public final Map<String, String> serverParameters;

    private AdRequestData(@NonNull Builder builder) {
        userProfile = builder.userProfile;
        bannerSize = builder.bannerSize;
        location = builder.location;
        serverParameters = builder.serverParameters;
    }

    public static final class Builder {
        @Nullable private UserProfile userProfile;
        @Nullable private BannerSize bannerSize;
        @Nullable private Location location;
        @Nullable private Map<String, String> serverParameters;

        /**
         * The profile is built at once, so setter calls made on that builder afterwards do not
         * reach this request.
         */
        @NonNull
        public Builder setUserProfile(@NonNull UserProfile.Builder userProfile) {
            this.userProfile = userProfile.build();
            return this;
        }

        @NonNull
        public Builder setBannerSize(@Nullable BannerSize bannerSize) {
            this.bannerSize = bannerSize;
            return this;
        }

        @NonNull
        public Builder setLocation(@Nullable Location location) {
            this.location = location;
            return this;
        }

        @NonNull
        public Builder setServerParameters(@Nullable Map<String, String> serverParameters) {
            this.serverParameters = serverParameters;
            return this;
        }

        /**
         * Each call returns a new object with the builder's current values, so one builder can
         * make several requests.
         */
        @NonNull
        public AdRequestData build() {
            return new AdRequestData(this);
        }
    }

    /**
     * Birthday, gender and interests of the user, each null when unset.
     */
    public static final class UserProfile {
        @Nullable public final Date birthday;
        @Nullable public final String gender;
        @Nullable public final Collection<String> interests;

        private UserProfile(@Nullable Date birthday, @Nullable String gender, @Nullable Collection<String> interests) {
            this.birthday = birthday;
            this.gender = gender;
            this.interests = interests;
        }

        public static final class Builder {
            @Nullable private Date birthday;
            @Nullable private String gender;
            @Nullable private Collection<String> interests;

            @NonNull
            public Builder setBirthday(@Nullable Date birthday) {
                this.birthday = birthday;
                return this;
            }

            @NonNull
            public Builder setGender(@Nullable String gender) {
                this.gender = gender;
                return this;
            }

            @NonNull
            public Builder setInterests(@Nullable Collection<String> interests) {
                this.interests = interests;
                return this;
            }

            /**
             * Private, so code outside AdRequestData cannot build a profile; apps reach one only
             * through setUserProfile.
             */
            @NonNull
            private UserProfile build() {
                return new UserProfile(birthday, gender, interests);
            }
        }
    }
}
