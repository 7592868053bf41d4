/*
 * Inflates the delete-target layout and mirrors a selected state onto its ic_bin child, so callers
 * highlight or test the bin through setSelected and isSelected.
 */
package com.quatetia.sdk.ui.view;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;

import com.quatetia.sdk.utils.ResourceUtil;

public class DeleteFloatIcon {
  public View view;
  private View bin;

  private DeleteFloatIcon(View v) {
    this.view = v;
    bin = this.view.findViewById(ResourceUtil.getViewId("ic_bin"));
  }

  public void setSelected(boolean selected) {
    bin.setSelected(selected);
  }

  public boolean isSelected() {
    return bin.isSelected();
  }

  public static DeleteFloatIcon create(Context context) {
    // Inflated with a null parent, so the root's XML layout params are not applied and the caller
    // must attach view itself.
    return new DeleteFloatIcon(LayoutInflater.from(context).inflate(ResourceUtil.getLayoutId("quatetia_view_delete_float_icon"), null));
  }
}
