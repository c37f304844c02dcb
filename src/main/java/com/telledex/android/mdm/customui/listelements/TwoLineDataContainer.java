/*
 * Shows a caption above a value as a two-line list row whose value can be changed later. The row
 * is inflated on the first getVisualRepresentation call and cached, so later calls and
 * editValueField all work on that same view.
 */
package com.telledex.android.mdm.customui.listelements;

import android.annotation.SuppressLint;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.telledex.android.mdm.R;
import com.telledex.android.mdm.customui.AttributeName;
import com.telledex.android.mdm.util.HelperUtils;

public class TwoLineDataContainer implements VisualizableData {
  
  protected String        caption;
  protected String        value;
  protected View          view;
  
  protected int           idToEdit          = R.id.bottomtext;
  
  public final AttributeName attributeName = AttributeName.NonEditable;
  
  public TwoLineDataContainer(final String caption, final String value) {
    this.caption = caption;
    this.value = value;
  }
  
  @SuppressLint("InflateParams")
  @Override
  public View getVisualRepresentation(final LayoutInflater inflater) {
    // Returns the cached row, which keeps its inflated text unless editValueField changes the
    // value.
    if (this.view != null) {
      return view;
    } else {
      // Inflated with no parent, so the caller attaches it. A null result is returned without
      // caching, so a later call tries again.
      final View newView = inflater.inflate(R.layout.list_item_two_lined_row,
          null);
      if (newView == null) {
        return null;
      } else {
        final TextView topText = (TextView) newView.findViewById(R.id.toptext);
        final TextView downText = (TextView) newView
            .findViewById(R.id.bottomtext);
        topText.setText(this.caption);
        downText.setText(this.value);
        this.view = newView;
        return this.view;
      }
    }
  }
  
  public void editValueField(final String newValue) {
    // An equal value skips both the field update and the redraw.
    if (HelperUtils.equals(this.value, newValue) == true) {
      return;
    }
    this.value = newValue;
    // Before the first inflation only the field changes, and getVisualRepresentation shows the new
    // value later.
    if (this.view != null) {
      final TextView downText = (TextView) view
          .findViewById(R.id.bottomtext);
      downText.setText(newValue);
      view.invalidate();
    }
  }
  
  public String getCaption() {
    return caption;
  }
}
