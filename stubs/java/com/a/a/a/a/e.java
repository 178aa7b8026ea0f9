/*
 * Stand-in for the licence-check library's checker, which asks a licence server whether this copy
 * is licensed. There is no licence server here, so this checker always refuses: it answers the
 * callback's a(reason) with REFUSED (never 0x123, the retry reason), from another thread, as a
 * server's answer would come.
 */
package com.a.a.a.a;

import android.content.Context;

public class e {
    /** The reason every check is refused with. */
    public static final int REFUSED = 0x231;

    private final Context context;
    private final m policy;
    private final String publicKey;
    private volatile boolean destroyed;

    public e(Context context, m policy, String publicKey) {
        this.context = context;
        this.policy = policy;
        this.publicKey = publicKey;
    }

    /** Checks the licence and answers the callback from another thread. */
    public void a(final f callback) {
        new Thread(new Runnable() {
            public void run() {
                if (!destroyed) {
                    callback.a(REFUSED);
                }
            }
        }, "licence-check").start();
    }

    /** Called when the activity goes away: no answer is delivered after this. */
    public void a() {
        destroyed = true;
    }
}
