/*
 * Keeps the icons and the titles in two parallel lists that only addItem fills, so index i of each
 * list describes row i. getCount, getItem and getView all read by that shared position. getView
 * draws the icon as the row text's left compound drawable.
 */
package com.talvetro.jong.thenew_pcounter;

import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Rows of ThirdFragment's list: an icon and a file name. The row is a CheckedTextView, so the
 * list in multiple-choice mode shows each row's check.
 */
public class CustomChoiceListViewAdapter extends BaseAdapter
{
    /**
     * icons.get(i) pairs with titles.get(i), and addItem grows both lists together, so their sizes
     * stay equal.
     */
    private ArrayList<Drawable> icons = new ArrayList<Drawable>();
    private ArrayList<String> titles = new ArrayList<String>();

    public void addItem(Drawable icon, String title)
    {
        icons.add(icon);
        titles.add(title);
    }

    @Override
    public int getCount()
    {
        return titles.size();
    }

    @Override
    public Object getItem(int position)
    {
        return titles.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position also serves as the id, and it stays unique because positions are unique.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        // A recycled row keeps its inflated view, so only a missing one is inflated; attachToRoot
        // is false because the ListView adds the row itself.
        if(convertView == null)
            convertView = LayoutInflater.from(parent.getContext()).inflate(R.layout.listview_item, parent, false);
        TextView title = convertView.findViewById(R.id.TV_list);
        // Intrinsic bounds size the icon from the drawable itself, and a null icon leaves no left
        // drawable.
        title.setCompoundDrawablesWithIntrinsicBounds(icons.get(position), null, null, null);
        title.setText(titles.get(position));
        return convertView;
    }
}
