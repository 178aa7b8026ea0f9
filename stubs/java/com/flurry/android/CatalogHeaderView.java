/*
 * Stand-in for the analytics SDK's catalog header view.
 */
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class CatalogHeaderView extends TextView {
    CatalogHeaderView(CatalogActivity activity, Context context) {
        super(context);
    }
}
