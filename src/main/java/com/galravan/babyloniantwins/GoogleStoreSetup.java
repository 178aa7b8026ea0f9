package com.galravan.babyloniantwins;

import android.util.Log;

/**
 * The Google store edition's last step of onCreate, run after billing, licensing and the ad
 * settings are in place. This edition has ads and DalreTro switched off, so nothing more is
 * started here.
 */
final class GoogleStoreSetup {

    private GoogleStoreSetup() {}

    static void init(BabylonianTwinsActivity activity) {
        Log.i("BTWINS", "Google store set up for " + activity.getPackageName());
    }
}
