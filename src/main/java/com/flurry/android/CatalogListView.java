package com.flurry.android;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

final class CatalogListView extends LinearLayout
{
    private CatalogActivity activity;
    private boolean expanded;
    private List entries;
    private View header;

    /**
     * Starts expanded, with the entries filled once from loadEntries(context).
     */
    public CatalogListView(CatalogActivity activity, Context context)
    {
        super(context);
        this.entries = new ArrayList();
        this.expanded = true;
        this.activity = activity;
        this.setOrientation(LinearLayout.VERTICAL);
        this.setGravity(Gravity.TOP);
        this.header = new CatalogHeaderView(activity, context);
        this.header.setId(10002);
        this.header.setOnClickListener(activity);
        this.rebuild(loadEntries(context), this.expanded);
    }
    private void rebuild(List items, boolean expanded)
    {
        // Each rebuild removes every child and adds the header first, so it stays at the top.
        this.removeAllViews();
        LayoutParams layoutParams = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
        layoutParams.setMargins(0, 0, 0, 0);
        this.addView(this.header, layoutParams);
        // A null list keeps the previous entries, and only a non-null list replaces them.
        if(items != null) {
            this.entries.clear();
            this.entries.addAll(items);
        }
        // When collapsed, only the header is shown, but the entries are kept for the next expand.
        if(expanded)
        {
            Iterator iterator = this.entries.iterator();
            while(iterator.hasNext())
            {
                CatalogEntryView view = (CatalogEntryView)iterator.next();
                this.addView(view,layoutParams);
                view.getAd().report(new CatalogEvent((byte)3, CatalogActivity.currentAd(this.activity)));
            }
        }
        this.refreshDrawableState();
    }
    final List loadEntries(Context context)
    {
        List items = new ArrayList();
        Long atId = null;
        // Requests three hook names, Flurry_Canvas_Hook_1 through Flurry_Canvas_Hook_3.
        for(int i = 1;i <= 3;i++)
        {
            items.add("Flurry_Canvas_Hook_"+i);
        }
        // atId stays null when the activity has no event, or its event no ad.
        CatalogAd fyoAd = this.activity.event == null ? null : this.activity.event.ad;
        if(fyoAd != null)
        {
            atId = fyoAd.id;
        }
        List views = this.activity.agent.getCatalogViews(context, items, atId, 1, true);
        Iterator iterator = views.iterator();
        while(iterator.hasNext())
        {
            CatalogEntryView view = (CatalogEntryView)iterator.next();
            view.setOnClickListener(this.activity);
        }
        return views;
    }
    final void toggle()
    {
        // Toggling rebuilds from the stored list and fetches no new items.
        this.expanded = !this.expanded;
        this.rebuild(null, this.expanded);
    }
    final void setEntries(List items)
    {
        this.rebuild(items,this.expanded);
    }

    /**
     * Returns the live list rather than a copy, so changes made by callers show up in the next
     * rebuild.
     */
    final List getEntries()
    {
        return this.entries;
    }
}
