package com.flurry.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class w extends LinearLayout
{
    private CatalogActivity d;
    private boolean c;
    private List b;
    private View a;

    /**
     * Starts expanded (c is true), with b filled once from a(context).
     */
    public w(CatalogActivity activity, Context context)
    {
        super(context);
        this.b = new ArrayList();
        this.c = true;
        this.d = activity;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.TOP);
        this.a = new s(activity, context);
        this.a.setId(10002);
        this.a.setOnClickListener(activity);
        this.a(a(context), this.c);
    }
    private void a(List items, boolean expanded)
    {
        // Each rebuild removes every child and adds view a first, so a always stays at the top.
        this.removeAllViews();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        this.addView(this.a, layoutParams);
        // A null list keeps the previous contents of b, and only a non-null list replaces them.
        if(items != null) {
            this.b.clear();
            this.b.addAll(items);
        }
        // When collapsed, only a is shown, but b keeps the items for the next expand.
        if(expanded)
        {
            Iterator iterator = this.b.iterator();
            while(iterator.hasNext())
            {
                y view = (y)iterator.next();
                this.addView((View)view,layoutParams);
                view.a().a(new f((byte)3, CatalogActivity.access$2100(this.d)));
            }
        }
        this.refreshDrawableState();
    }
    final List a(Context context)
    {
        List items = new ArrayList();
        Long atId = null;
        // Requests three hook names, Flurry_Canvas_Hook_1 through Flurry_Canvas_Hook_3.
        for(int i = 1;i <= 3;i++)
        {
            items.add("Flurry_Canvas_Hook_"+i);
        }
        // atId stays null when d.f or its b is null.
        v fyoAd = this.d.f == null ? null : this.d.f.b;
        if(fyoAd != null)
        {
            atId = fyoAd.a;
        }
        List views = this.d.e.a(context, items, atId, 1, true);
        Iterator iterator = views.iterator();
        while(iterator.hasNext())
        {
            y view = (y)iterator.next();
            view.setOnClickListener(this.d);
        }
        return views;
    }
    final void a()
    {
        // Toggling rebuilds from the stored list and fetches no new items.
        this.c = !this.c;
        this.a(null, this.c);
    }
    final void a(List items)
    {
        this.a(items,this.c);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in the next
     * rebuild.
     */
    final List b()
    {
        return this.b;
    }
}
