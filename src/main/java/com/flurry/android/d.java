package com.flurry.android;

import android.content.Context;

final class d implements Runnable
{
    private FlurryAgent c;
    private Context a;
    private boolean b;

    d(FlurryAgent agent, Context context, boolean reportEnabled)
    {
        this.c = agent;
        this.a = context;
        this.b = reportEnabled;
    }
    @Override
    public final void run()
    {
        // access$1400 runs only while u_2 is false. access$2100 runs every time, with the flag
        // passed to the constructor.
        if(!this.c.u_2)
        {
            FlurryAgent.access$1400(this.c,this.a);
        }
        FlurryAgent.access$2100(this.c, this.a, this.b);
    }
}
