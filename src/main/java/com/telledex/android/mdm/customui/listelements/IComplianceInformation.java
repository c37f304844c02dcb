package com.telledex.android.mdm.customui.listelements;

import android.content.Context;
import android.view.View;

/**
 * Interface for objects that are able to visualize their information.
 */
public interface IComplianceInformation {
  /**
   * Builds a view for this object's information using the given context.
   */
  View getVisualRepresentation(final Context context);
}
