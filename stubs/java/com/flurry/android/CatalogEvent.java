/*
 * Stand-in for the analytics SDK's catalog event: a type and the ad it is about.
 */
package com.flurry.android;

final class CatalogEvent {
    final byte type;
    final CatalogAd ad;

    CatalogEvent(byte type, CatalogAd ad) {
        this.type = type;
        this.ad = ad;
    }
}
