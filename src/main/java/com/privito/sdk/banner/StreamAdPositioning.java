package com.privito.sdk.banner;

import android.support.annotation.NonNull;

import java.util.List;

/**
 * Where native ads go in a stream: fixed positions, then every repeatInterval items after the last
 * one (0: no repeat).
 */
public class StreamAdPositioning {
    @NonNull
    private final List<Integer> fixedPositions;
    private final int repeatInterval;

    public StreamAdPositioning(@NonNull List<Integer> fixedPositions, int repeatInterval) {
        this.fixedPositions = fixedPositions;
        this.repeatInterval = repeatInterval;
    }

    @NonNull
    public List<Integer> getFixedPositions() {
        return fixedPositions;
    }

    public int getRepeatInterval() {
        return repeatInterval;
    }
}
