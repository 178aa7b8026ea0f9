/*
 * Stand-in for the analytics SDK's catalog event: a type and the ad it is about.
 */
package com.flurry.android;

final class f {
    final byte a;
    final v b;

    f(byte type, v ad) {
        this.a = type;
        this.b = ad;
    }
}
