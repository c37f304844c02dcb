/*
 * Contract for items that build their own View from an inflater.
 */
package com.telledex.android.mdm.customui.listelements;

import android.view.LayoutInflater;
import android.view.View;

public interface VisualizableData {
  View getVisualRepresentation(final LayoutInflater inflater);
}
