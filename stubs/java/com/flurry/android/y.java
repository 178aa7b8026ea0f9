/*
 * Stand-in for the analytics SDK's catalog entry view, showing one hook's ad.
 */
package com.flurry.android;

import android.content.Context;
import android.widget.TextView;

final class y extends TextView {
    private final v ad;

    y(Context context, String hook, v ad) {
        super(context);
        this.ad = ad;
        setText(hook);
    }

    final v a() {
        return ad;
    }
}
