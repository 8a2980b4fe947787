/*
 * Binds MainActivity's views and click handlers from a root view, then releases them in unbind.
 * The constructor looks up each required view by id, stores it into the activity's field, and for
 * clickable views keeps its own reference so unbind can detach the listener later. Click listeners
 * are DebouncingOnClickListener instances that forward to the activity's handler methods, while
 * the node list forwards only the clicked position. unbind may be called once; afterwards the
 * activity's bound fields are null.
 */
package com.renvolix.ipc.poc.ui;

import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvolix.ipc.poc.R;

public class MainActivity_ViewBinding implements Unbinder {
  /**
   * Cleared in unbind; a null value marks the binding as already released.
   */
  private MainActivity target;

  /**
   * These fields keep each view that received a listener so unbind can remove it; views bound only
   * as fields are not kept here.
   */
  private View view7f080058;

  private View view7f080073;

  private View view7f080085;

  private View view7f080130;

  private View view7f080136;

  private View view7f080145;

  private View view7f080134;

  private View view7f080132;

  private View view7f0d0051;

  @UiThread
  public MainActivity_ViewBinding(MainActivity target) {
    // Uses the window's decor view as the root, so each id is searched across the activity's whole
    // window.
    this(target, target.getWindow().getDecorView());
  }

  @UiThread
  public MainActivity_ViewBinding(final MainActivity target, View source) {
    this.target = target;

    View view;
    // findRequiredView throws if the id is missing, using the quoted description in its message,
    // so the layout and these bindings must stay in step.
    view = Utils.findRequiredView(source, R.id.layout_channel, "field 'layout_channel' and method 'onClickChannel'");
    target.layout_channel = Utils.castView(view, R.id.layout_channel, "field 'layout_channel'", RelativeLayout.class);
    view7f080058 = view;
    // The debouncing listener filters repeated rapid clicks before calling doClick.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickChannel(p0);
      }
    });
    target.tv_channel = Utils.findRequiredViewAsType(source, R.id.tv_channel, "field 'tv_channel'", TextView.class);
    // btn_mode_apply and btn_scan_channel both route to onClickScanChannel, so that method can
    // only tell them apart by the view it receives.
    view = Utils.findRequiredView(source, R.id.btn_mode_apply, "field 'btn_mode_apply' and method 'onClickScanChannel'");
    target.btn_mode_apply = Utils.castView(view, R.id.btn_mode_apply, "field 'btn_mode_apply'", TextView.class);
    view7f080073 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickScanChannel(p0);
      }
    });
    target.txt_mode = Utils.findRequiredViewAsType(source, R.id.txt_mode, "field 'txt_mode'", TextView.class);
    view = Utils.findRequiredView(source, R.id.list_node, "field 'list_node' and method 'onItemClickNode'");
    target.list_node = Utils.castView(view, R.id.list_node, "field 'list_node'", ListView.class);
    view7f080085 = view;
    ((AdapterView<?>) view).setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> p0, View p1, int p2, long p3) {
        target.onItemClickNode(p2);
      }
    });
    target.txt_dimming = Utils.findRequiredViewAsType(source, R.id.txt_dimming, "field 'txt_dimming'", TextView.class);
    target.seekbar_dimming = Utils.findRequiredViewAsType(source, R.id.seekbar_dimming, "field 'seekbar_dimming'", SeekBar.class);
    target.layout_sensor = Utils.findRequiredViewAsType(source, R.id.layout_sensor, "field 'layout_sensor'", LinearLayout.class);
    target.txt_sensor = Utils.findRequiredViewAsType(source, R.id.txt_sensor, "field 'txt_sensor'", TextView.class);
    target.layout_sensor_select = Utils.findRequiredViewAsType(source, R.id.layout_sensor_select, "field 'layout_sensor_select'", LinearLayout.class);
    target.tv_sensor_on = Utils.findRequiredViewAsType(source, R.id.tv_sensor_on, "field 'tv_sensor_on'", TextView.class);
    target.tv_sensor_off = Utils.findRequiredViewAsType(source, R.id.tv_sensor_off, "field 'tv_sensor_off'", TextView.class);
    // tv_sensor_enable, tv_sensor_set and tv_sensor_get share onClickSensor; the latter two are
    // not stored as activity fields, only kept here for unbind.
    view = Utils.findRequiredView(source, R.id.tv_sensor_enable, "field 'tv_sensor_enable' and method 'onClickSensor'");
    target.tv_sensor_enable = Utils.castView(view, R.id.tv_sensor_enable, "field 'tv_sensor_enable'", TextView.class);
    view7f080130 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSensor(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sensor_set, "method 'onClickSensor'");
    view7f080136 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSensor(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.tv_sensor_get, "method 'onClickSensor'");
    view7f080145 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSensor(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.btn_scan_channel, "method 'onClickScanChannel'");
    view7f080134 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickScanChannel(p0);
      }
    });
    // The sensor on and off layouts both call onClickSensorOnOff, which must distinguish them by
    // its view argument.
    view = Utils.findRequiredView(source, R.id.layout_sensor_on, "method 'onClickSensorOnOff'");
    view7f080132 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSensorOnOff(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.layout_sensor_off, "method 'onClickSensorOnOff'");
    view7f0d0051 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickSensorOnOff(p0);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    MainActivity target = this.target;
    // A second unbind throws instead of passing silently, because the first call nulled target.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    // Nulling the activity's fields drops its references to the view tree.
    target.layout_channel = null;
    target.tv_channel = null;
    target.btn_mode_apply = null;
    target.txt_mode = null;
    target.list_node = null;
    target.txt_dimming = null;
    target.seekbar_dimming = null;
    target.layout_sensor = null;
    target.txt_sensor = null;
    target.layout_sensor_select = null;
    target.tv_sensor_on = null;
    target.tv_sensor_off = null;
    target.tv_sensor_enable = null;

    // Each stored view has its listener removed before the reference is dropped, so those views
    // stop calling into the activity.
    view7f080058.setOnClickListener(null);
    view7f080058 = null;
    view7f080073.setOnClickListener(null);
    view7f080073 = null;
    ((AdapterView<?>) view7f080085).setOnItemClickListener(null);
    view7f080085 = null;
    view7f080130.setOnClickListener(null);
    view7f080130 = null;
    view7f080136.setOnClickListener(null);
    view7f080136 = null;
    view7f080145.setOnClickListener(null);
    view7f080145 = null;
    view7f080134.setOnClickListener(null);
    view7f080134 = null;
    view7f080132.setOnClickListener(null);
    view7f080132 = null;
    view7f0d0051.setOnClickListener(null);
    view7f0d0051 = null;
  }
}
