/*
 * Stand-in for the licence-check library's policy, which would keep the licence server's answers
 * through the obfuscator. It only holds what the game passes to it.
 */
package com.a.a.a.a;

import android.content.Context;

public class m {
    final Context context;
    final a obfuscator;

    public m(Context context, a obfuscator) {
        this.context = context;
        this.obfuscator = obfuscator;
    }
}
