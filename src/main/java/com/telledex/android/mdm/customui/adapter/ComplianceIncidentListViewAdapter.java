/*
 * Adapts the incident apps of one GuiIncidentInfo for a ListView. Each item builds its own row
 * view from the context. The wrapper object is kept so callers can get it back through
 * getIncidentInfo.
 */
package com.telledex.android.mdm.customui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import com.telledex.android.mdm.activities.ComplianceInformationFragment;
import com.telledex.android.mdm.customui.listelements.IComplianceInformation;

public class ComplianceIncidentListViewAdapter extends ArrayAdapter<IComplianceInformation> {

    private int resource;
    private LayoutInflater inflater;
    private Context context;
    private ComplianceInformationFragment.GuiIncidentInfo incidentInfo;



    public ComplianceIncidentListViewAdapter(Context context, int resource, ComplianceInformationFragment.GuiIncidentInfo objects)   {

        // objects is dereferenced here before anything else, so it must not be null. Its incident
        // app list becomes the adapter's backing data.
        super(context, resource, objects.getIncidentApps());
        this.incidentInfo = objects;
        this.resource = resource;
        inflater = LayoutInflater.from(context);
        this.context = context;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        IComplianceInformation item = getItem(position);

        // convertView is ignored, so every call builds a fresh view from the item.
        View v = item.getVisualRepresentation(context);
        return v;
    }

    public ComplianceInformationFragment.GuiIncidentInfo getIncidentInfo() {
        return incidentInfo;
    }
}
