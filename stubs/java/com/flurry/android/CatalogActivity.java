/*
 * Stand-in for the analytics SDK's catalog screen, which the first commit's w view belongs to.
 * Nothing in the game opens it; it holds what w reads.
 */
package com.flurry.android;

import android.app.Activity;
import android.view.View;

public final class CatalogActivity extends Activity implements View.OnClickListener {
    FlurryAgent e;
    f f;

    static v access$2100(CatalogActivity activity) {
        return activity.f == null ? null : activity.f.b;
    }

    @Override
    public void onClick(View view) {
    }
}
