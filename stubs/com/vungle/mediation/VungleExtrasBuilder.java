package com.vungle.mediation;

import android.os.Bundle;

/**
 * Stand-in for the Vungle AdMob mediation extras: the placements the app uses.
 */
public class VungleExtrasBuilder {
    private final String[] mPlacements;

    public VungleExtrasBuilder(String[] placements) {
        mPlacements = placements;
    }

    public Bundle build() {
        Bundle extras = new Bundle();
        extras.putStringArray("allPlacements", mPlacements);
        return extras;
    }
}
