/*
 * Stand-in for the analytics SDK's catalog ad: its id, and the events reported on it.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

final class v {
    final Long a;
    final List<f> b = new ArrayList<f>();

    v(Long id) {
        this.a = id;
    }

    final void a(f event) {
        b.add(event);
    }
}
