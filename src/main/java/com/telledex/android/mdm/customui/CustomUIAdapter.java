package com.telledex.android.mdm.customui;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telledex.android.mdm.customui.listelements.VisualizableData;

import java.util.ArrayList;

/**
 * This adapter exposes the CustomUIElements to the android View System.
 * The adapter needs a custom implementation, because the standard adapter can not handle the combination of multiple heterogeneous classes
 */
@SuppressWarnings("ALL")
public class CustomUIAdapter extends ArrayAdapter<VisualizableData> {

    private boolean areAllItemsEnabled = false;
    private final LayoutInflateHelper layoutInflateHelper;
    private ArrayList<VisualizableData> items;

    public CustomUIAdapter(Context context, int resource, ArrayList<VisualizableData> objects) {
        super(context, resource, objects);
        // Keeps the same list that is passed to super, so changes made through the adapter also
        // show up in items.
        items = objects;
        this.layoutInflateHelper = new LayoutInflateHelper(this.getContext());
    }

    /**
     * A new view is built for every row, because items of different classes need different
     * layouts.
     */
    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        // Get the data item for this position
        VisualizableData visualizableData = items.get(position);

        // Inflate the appropriate layout and let  the visualizableData Load its data on the view instance
        return layoutInflateHelper.inflateView(visualizableData);
    }
}
