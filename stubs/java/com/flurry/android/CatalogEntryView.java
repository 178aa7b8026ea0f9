/*
 * Stand-in for the analytics SDK's catalog entry view, showing one hook's ad.
 */
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class CatalogEntryView extends TextView {
    private final CatalogAd ad;

    CatalogEntryView(Context context, String hook, CatalogAd ad) {
        super(context);
        this.ad = ad;
        setText(hook);
    }

    final CatalogAd getAd() {
        return ad;
    }
}
