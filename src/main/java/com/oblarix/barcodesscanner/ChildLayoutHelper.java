/*
 * Makes a ViewGroup measure and lay itself out again as soon as a child is added, by installing a
 * hierarchy listener on it.
 */
package com.oblarix.barcodesscanner;

import android.view.View;
import android.view.ViewGroup;

public abstract class ChildLayoutHelper {

  public static final void enforceChildLayout(final ViewGroup group) {
    installLayoutListener(group);
  }

  /**
   * Setting this listener replaces any hierarchy listener the group already had.
   */
  private static final void installLayoutListener(final ViewGroup group) {
    group.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
      // Forces a measure and layout pass on the parent whenever a child is added
      @Override
      public void onChildViewAdded(View parent, View child) {
        if (parent != null) {
          // Uses the group's last measured width and height as exact specs, so the new child is
          // sized within the current bounds without waiting for a normal layout pass.
          parent.measure(
            View.MeasureSpec.makeMeasureSpec(group.getMeasuredWidth(), View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(group.getMeasuredHeight(), View.MeasureSpec.EXACTLY)
          );
        }
        if (parent != null) {
          parent.layout(0, 0, parent.getMeasuredWidth(), parent.getMeasuredHeight());
        }
      }

      @Override
      public void onChildViewRemoved(View parent, View child) {
      }
    });
  }
}
