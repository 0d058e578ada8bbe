/*
 * Feeds navigation drawer pages from a list of TopMenuItem. Each item gives a label and the name
 * of a drawable, which is looked up by name among the app's own resources.
 */
package com.lantetor.navexplorer.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;

import androidx.wear.widget.drawer.WearableNavigationDrawerView;

import com.lantetor.navexplorer.model.TopMenuItem;

import java.util.ArrayList;

public class NavigationAdapter extends WearableNavigationDrawerView.WearableNavigationDrawerAdapter
{
    private final Context context;
    /**
     * This is the caller's list itself, not a copy, so changes to it show once
     * notifyDataSetChanged is called.
     */
    private final ArrayList<TopMenuItem> menuItems;
    public NavigationAdapter(Context context, ArrayList<TopMenuItem> items)
    {
        super();
        this.context = context;
        menuItems = items;
    }

    @Override
    public int getCount()
    {
        return menuItems.size();
    }

    @Override
    public void notifyDataSetChanged()
    {
        super.notifyDataSetChanged();
    }

    @Override
    public String getItemText(int pos)
    {
        return menuItems.get(pos).getName();
    }

    @Override
    public Drawable getItemDrawable(int pos)
    {
        // The icon is resolved by name on every call, matching the item's nav icon name against
        // this app's drawable resources.
        int resId = getResourceId(menuItems.get(pos).getNavIcon(), "drawable", context.getPackageName());
        return context.getDrawable(resId);
    }

    private int getResourceId(String pVariableName, String pResourcename, String pPackageName)
    {
        try
        {
            // getIdentifier returns 0 when no such resource exists; -1 comes back only if the
            // lookup throws.
            return context.getResources().getIdentifier(pVariableName, pResourcename, pPackageName);
        }
        catch (Exception e) {
            e.printStackTrace();
            return -1;
        }
    }
}
