/*
 * Fills the fields of a NodeListAdapter.viewHolder from one inflated row view and clears them
 * again in unbind. Every id is required, so a row layout lacking any of them makes construction
 * throw; no listeners are attached here, so unbind only nulls fields.
 */
package com.renvolix.ipc.poc.ui.adapter;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import com.renvolix.ipc.poc.R;

public class NodeListAdapter$viewHolder_ViewBinding implements Unbinder {
  /**
   * Set to null by unbind and used to detect a repeated unbind call.
   */
  private NodeListAdapter.viewHolder target;

  @UiThread
  public NodeListAdapter$viewHolder_ViewBinding(NodeListAdapter.viewHolder target, View source) {
    this.target = target;

    // Lookups search inside source, the row view passed to the viewHolder constructor, and cast to
    // the declared widget type, failing if the found view has another type.
    target.layout_body = Utils.findRequiredViewAsType(source, R.id.layout_body, "field 'layout_body'", LinearLayout.class);
    target.txt_channel = Utils.findRequiredViewAsType(source, R.id.txt_channel, "field 'txt_channel'", TextView.class);
    target.txt_zone = Utils.findRequiredViewAsType(source, R.id.txt_zone, "field 'txt_zone'", TextView.class);
    target.txt_no = Utils.findRequiredViewAsType(source, R.id.txt_no, "field 'txt_no'", TextView.class);
    target.txt_addr = Utils.findRequiredViewAsType(source, R.id.txt_addr, "field 'txt_addr'", TextView.class);
    target.txt_lqi = Utils.findRequiredViewAsType(source, R.id.txt_lqi, "field 'txt_lqi'", TextView.class);
    target.img_lqi = Utils.findRequiredViewAsType(source, R.id.img_lqi, "field 'img_lqi'", ImageView.class);
    target.txt_ver = Utils.findRequiredViewAsType(source, R.id.txt_ver, "field 'txt_ver'", TextView.class);
    target.txt_remarks = Utils.findRequiredViewAsType(source, R.id.txt_remarks, "field 'txt_remarks'", TextView.class);
    target.layout_mode = Utils.findRequiredViewAsType(source, R.id.layout_mode, "field 'layout_mode'", RelativeLayout.class);
    target.btn_mode = Utils.findRequiredViewAsType(source, R.id.btn_mode, "field 'btn_mode'", TextView.class);
  }

  @Override
  @CallSuper
  public void unbind() {
    NodeListAdapter.viewHolder target = this.target;
    // Calling unbind twice throws IllegalStateException, since the first call nulls target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Clearing the fields lets the holder drop its references to the row views.
    target.layout_body = null;
    target.txt_channel = null;
    target.txt_zone = null;
    target.txt_no = null;
    target.txt_addr = null;
    target.txt_lqi = null;
    target.img_lqi = null;
    target.txt_ver = null;
    target.txt_remarks = null;
    target.layout_mode = null;
    target.btn_mode = null;
  }
}
