/*
 * Stand-in for the analytics SDK's catalog ad: its id, and the events reported on it.
 */
package com.flurry.android;

import java.util.ArrayList;
import java.util.List;

final class CatalogAd {
    final Long id;
    final List<CatalogEvent> events = new ArrayList<CatalogEvent>();

    CatalogAd(Long id) {
        this.id = id;
    }

    final void report(CatalogEvent event) {
        events.add(event);
    }
}
