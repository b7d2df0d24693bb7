/*
 * Immutable snapshot of what is known about the user: birthday, gender and interests, each
 * possibly null. The has checks treat an empty gender string or empty interest collection like a
 * missing one, and isEmpty is true only when all three checks fail.
 */
package com.privito.sdk.user;

import android.support.annotation.Nullable;

import java.util.Collection;
import java.util.Date;

/**
 * What is known of the app's user; each part may be missing.
 */
public final class UserData {
    @Nullable private final Date birthday;
    @Nullable private final String gender;
    @Nullable private final Collection<String> interests;

    UserData(@Nullable Date birthday, @Nullable String gender, @Nullable Collection<String> interests) {
        this.birthday = birthday;
        this.gender = gender;
        // The collection is stored as passed in, so later changes by its owner show through
        // getInterests.
        this.interests = interests;
    }

    /**
     * For example, a gender of "" with null birthday and interests counts as empty.
     */
    public boolean isEmpty() {
        return !hasBirthday() && !hasGender() && !hasInterests();
    }

    public boolean hasBirthday() {
        return birthday != null;
    }

    public boolean hasGender() {
        return gender != null && !gender.isEmpty();
    }

    public boolean hasInterests() {
        return interests != null && !interests.isEmpty();
    }

    @Nullable
    public Date getBirthday() {
        return birthday;
    }

    @Nullable
    public String getGender() {
        return gender;
    }

    @Nullable
    public Collection<String> getInterests() {
        return interests;
    }
}
