package com.telledex.android.mdm.customui;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.telledex.android.mdm.customui.listelements.VisualizableData;

public class LayoutInflateHelper {
    private Context context;

    public LayoutInflateHelper(Context context) {
        this.context = context;
    }

    /**
     * Each item picks and fills its own layout; this helper only supplies the inflater from the
     * stored context.
     */
    public View inflateView(final VisualizableData visualizableData) {
        // Inflate the appropriate layout and let visualizableData Load its data on the view instance
        LayoutInflater layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        return visualizableData.getVisualRepresentation(layoutInflater);
    }

}
