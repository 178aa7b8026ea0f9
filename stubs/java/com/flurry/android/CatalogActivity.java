/*
 * Stand-in for the analytics SDK's catalog screen, which the CatalogListView belongs to.
 * Nothing in the game opens it; it holds what CatalogListView reads.
 */
package com.flurry.android;

import android.app.Activity;
import android.view.View;

public final class CatalogActivity extends Activity implements View.OnClickListener {
    FlurryAgent agent;
    CatalogEvent event;

    static CatalogAd currentAd(CatalogActivity activity) {
        return activity.event == null ? null : activity.event.ad;
    }

    @Override
    public void onClick(View view) {
    }
}
