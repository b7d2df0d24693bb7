package com.privito.sdk.user;

import android.support.annotation.NonNull;

/**
 * Process-wide holder of the user's data; empty until something is known.
 */
public final class UserDataStorage {
    @NonNull
    private static final UserDataStorage INSTANCE = new UserDataStorage();
    @NonNull
    private volatile UserData userData = new UserData(null, null, null);

    private UserDataStorage() {
    }

    @NonNull
    public static UserDataStorage getInstance() {
        return INSTANCE;
    }

    @NonNull
    public UserData getUserData() {
        return userData;
    }
}
