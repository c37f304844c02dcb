/*
 * Shows kiosk jobs as list rows. Each call inflates a new row and fills in the caption, the
 * description, an icon or a fallback image, and a running overlay when the state is 1. injectIcon
 * stores icon bytes on the item with the matching job id. The adapter is not notified, so the new
 * icon appears when that row is next drawn.
 */
package com.telledex.android.mdm.customui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.rest.parsedobjs.JobKioskItem;

import java.util.List;

public class JobKioskArrayAdapter extends ArrayAdapter<JobKioskItem> {

    private List<JobKioskItem> items;
    /**
     * Field initializers run after the super constructor call, so getContext already returns the
     * context passed in.
     */
    private LayoutInflater layoutInflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    public JobKioskArrayAdapter(Context context, int resource, List<JobKioskItem> items) {
        super(context, resource, items);
        this.items = items;
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {

       View rowView;
       // Rows are never reused, so views set for one item never carry over to another. false means
       // the view is not attached to parent yet.
       rowView = layoutInflater.inflate(R.layout.list_item_kiosk_row, parent, false);


        JobKioskItem data = items.get(position);

        // Only state 1 shows the overlay. For any other state the layout's default visibility
        // stays.
        if (data.getState() == 1){
            ((ImageView) rowView.findViewById(R.id.job_running_overlay_imageview)).setVisibility(View.VISIBLE);
        }


        TextView textView = (TextView) rowView.findViewById(R.id.jobcaption);
        textView.setText(data.getJobName());
        TextView textView2 = (TextView) rowView.findViewById(R.id.jobdescription);
        String desc = data.getDescription();
        // A null or empty description leaves the layout's default text in place.
        if (desc != null && !desc.equals("")){
            textView2.setText(data.getDescription());
        }



        ImageView imageView = (ImageView) rowView.findViewById(R.id.jobicon);

        // If the item has no bitmap, the bundled unknown-app drawable is shown instead.
        if (data.getIcon() != null){
            imageView.setImageBitmap(data.getIcon());
        }else{
            imageView.setImageDrawable(this.getContext().getResources().getDrawable(R.drawable.unknown_app_t));
        }

        return rowView;
    }

    /**
     * Only the first item whose id equals jobId gets the icon. If no id matches, nothing changes.
     * The comparison calls equals on each item's id, so those ids must not be null.
     */
    public void injectIcon(byte[] bytes, String jobId){
        for (JobKioskItem item:items) {
            if (item.getJobDefinitionId().equals(jobId)){
                item.setIcon(bytes);
                return;
            }
        }
    }
}
