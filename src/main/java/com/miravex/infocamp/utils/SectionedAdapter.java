/*
 * A ListView adapter made of captioned sections: each section's header row, built by
 * getHeaderView(), is followed by the rows of that section's adapter. Headers are not clickable.
 * Adding a section with a caption already present replaces that section in its place.
 */
package com.miravex.infocamp.utils;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public abstract class SectionedAdapter extends BaseAdapter {
    private static final int TYPE_HEADER = 0;
    private final Map<String, Adapter> sections = new LinkedHashMap<>();

    /**
     * Builds the header row of a section; convertView is null or an earlier header row.
     */
    protected abstract View getHeaderView(String caption, int section, View convertView, ViewGroup parent);

    public void addSection(String caption, Adapter adapter) {
        sections.put(caption, adapter);
        notifyDataSetChanged();
    }

    /**
     * The section that holds position: {index, position inside the section, -1 being its
     * header}.
     */
    private int[] locate(int position) {
        int index = 0;
        for (Adapter adapter : sections.values()) {
            int size = adapter.getCount() + 1;
            if (position < size)
                return new int[]{index, position - 1};
            position -= size;
            index++;
        }
        throw new IndexOutOfBoundsException();
    }

    private Adapter adapterAt(int index) {
        return new ArrayList<>(sections.values()).get(index);
    }

    @Override
    public int getCount() {
        int total = 0;
        for (Adapter adapter : sections.values())
            total += adapter.getCount() + 1;
        return total;
    }

    @Override
    public Object getItem(int position) {
        int[] at = locate(position);
        if (at[1] < 0)
            return new ArrayList<>(sections.keySet()).get(at[0]);
        return adapterAt(at[0]).getItem(at[1]);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        int total = 1;
        for (Adapter adapter : sections.values())
            total += adapter.getViewTypeCount();
        return total;
    }

    @Override
    public int getItemViewType(int position) {
        int[] at = locate(position);
        if (at[1] < 0)
            return TYPE_HEADER;
        int offset = 1;
        List<Adapter> adapters = new ArrayList<>(sections.values());
        for (int i = 0; i < at[0]; i++)
            offset += adapters.get(i).getViewTypeCount();
        int type = adapters.get(at[0]).getItemViewType(at[1]);
        return type < 0 ? type : offset + type;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        int[] at = locate(position);
        if (at[1] < 0)
            return false;
        Adapter adapter = adapterAt(at[0]);
        return !(adapter instanceof ListAdapter) || ((ListAdapter) adapter).isEnabled(at[1]);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        int[] at = locate(position);
        if (at[1] < 0)
            return getHeaderView(new ArrayList<>(sections.keySet()).get(at[0]), at[0], convertView, parent);
        return adapterAt(at[0]).getView(at[1], convertView, parent);
    }
}
