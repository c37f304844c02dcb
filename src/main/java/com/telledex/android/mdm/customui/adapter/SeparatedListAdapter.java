package com.telledex.android.mdm.customui.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Adapter;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telledex.android.mdm.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows several adapters one after the other in one list, each below a header row with its title.
 * Header rows are not clickable and return their title from getItem.
 */
public class SeparatedListAdapter extends BaseAdapter {

    private static final int TYPE_SECTION_HEADER = 0;

    private final LayoutInflater inflater;
    private final List<String> titles = new ArrayList<>();
    private final List<Adapter> sections = new ArrayList<>();

    /**
     * Section changes are passed on to the list at once.
     */
    private final DataSetObserver sectionObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            notifyDataSetChanged();
        }
    };

    public SeparatedListAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Sections appear in the order they are added. Add them before the adapter is set on a list,
     * because the list reads the number of view types only then.
     */
    public void addSection(String title, Adapter adapter) {
        titles.add(title);
        sections.add(adapter);
        adapter.registerDataSetObserver(sectionObserver);
    }

    @Override
    public int getCount() {
        int count = 0;
        for (Adapter section : sections) {
            count += section.getCount() + 1;
        }
        return count;
    }

    @Override
    public Object getItem(int position) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter section = sections.get(i);
            int size = section.getCount() + 1;
            if (position == 0) {
                return titles.get(i);
            }
            if (position < size) {
                return section.getItem(position - 1);
            }
            position -= size;
        }
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        // One type for the headers plus the types of every section.
        int count = 1;
        for (Adapter section : sections) {
            count += section.getViewTypeCount();
        }
        return count;
    }

    @Override
    public int getItemViewType(int position) {
        int firstType = TYPE_SECTION_HEADER + 1;
        for (Adapter section : sections) {
            int size = section.getCount() + 1;
            if (position == 0) {
                return TYPE_SECTION_HEADER;
            }
            if (position < size) {
                return firstType + section.getItemViewType(position - 1);
            }
            position -= size;
            firstType += section.getViewTypeCount();
        }
        return IGNORE_ITEM_VIEW_TYPE;
    }

    @Override
    public boolean areAllItemsEnabled() {
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        return getItemViewType(position) != TYPE_SECTION_HEADER;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        for (int i = 0; i < sections.size(); i++) {
            Adapter section = sections.get(i);
            int size = section.getCount() + 1;
            if (position == 0) {
                View header = convertView;
                if (header == null) {
                    header = inflater.inflate(R.layout.separated_list_header, parent, false);
                }
                ((TextView) header.findViewById(R.id.list_header_title)).setText(titles.get(i));
                return header;
            }
            if (position < size) {
                return section.getView(position - 1, convertView, parent);
            }
            position -= size;
        }
        return null;
    }
}
