/*
 * Wires EditNameDialog's views and handlers. The constructor looks up each view in the source
 * view, assigns the annotated fields, and attaches listeners that forward to onClickBtn and
 * onTouch, keeping its own references to the views it listens on. unbind reverses this by nulling
 * the fields and detaching the listeners, and it can run only once per binding.
 */
package com.renvolix.ipc.poc.ui.dialog;

import android.annotation.SuppressLint;
import android.support.annotation.CallSuper;
import android.support.annotation.UiThread;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import com.renvolix.ipc.poc.R;

public class EditNameDialog_ViewBinding implements Unbinder {
  private EditNameDialog target;

  private View txtCloseView;

  private View txtOkView;

  private View layoutMainView;

  @UiThread
  public EditNameDialog_ViewBinding(EditNameDialog target) {
    // Without an explicit source, the dialog's decor view is searched, so the dialog's content
    // view must already be set.
    this(target, target.getWindow().getDecorView());
  }

  @SuppressLint("ClickableViewAccessibility")
  @UiThread
  public EditNameDialog_ViewBinding(EditNameDialog target, View source) {
    this.target = target;

    target.edit_name = Utils.findRequiredViewAsType(source, R.id.edit_name, "field 'edit_name'", EditText.class);
    View view;
    // Both buttons share onClickBtn, which tells them apart by view id; the debouncing wrapper
    // keeps a quick burst of taps from each reaching it.
    view = Utils.findRequiredView(source, R.id.txt_close, "field 'txt_close' and method 'onClickBtn'");
    target.txt_close = Utils.castView(view, R.id.txt_close, "field 'txt_close'", TextView.class);
    txtCloseView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtn(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.txt_ok, "field 'txt_ok' and method 'onClickBtn'");
    target.txt_ok = Utils.castView(view, R.id.txt_ok, "field 'txt_ok'", TextView.class);
    txtOkView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClickBtn(p0);
      }
    });
    target.img_line = Utils.findRequiredViewAsType(source, R.id.img_line, "field 'img_line'", ImageView.class);
    // layout_main has only a touch handler, so no field is assigned; the handler's return value is
    // passed straight back and decides whether the touch is consumed.
    view = Utils.findRequiredView(source, R.id.layout_main, "method 'onTouch'");
    layoutMainView = view;
    view.setOnTouchListener(new View.OnTouchListener() {
      @Override
      public boolean onTouch(View p0, MotionEvent p1) {
        return target.onTouch(p0, p1);
      }
    });
  }

  @Override
  @CallSuper
  public void unbind() {
    EditNameDialog target = this.target;
    // A second unbind finds target already cleared and throws instead of detaching twice.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.edit_name = null;
    target.txt_close = null;
    target.txt_ok = null;
    target.img_line = null;

    // Listeners are removed so the views no longer call into the dialog after unbinding.
    txtCloseView.setOnClickListener(null);
    txtCloseView = null;
    txtOkView.setOnClickListener(null);
    txtOkView = null;
    layoutMainView.setOnTouchListener(null);
    layoutMainView = null;
  }
}
