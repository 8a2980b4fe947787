/*
 * Static helpers shared by the UI: showing and hiding the soft keyboard for an EditText, building
 * and showing a non-cancelable two-button AlertDialog, and dimming the screen behind a shown
 * PopupWindow. Keyboard display is delayed through a one-shot Timer, while the other helpers act
 * at once on the calling thread.
 */
package com.renvolix.ipc.poc.utils;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Build;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.PopupWindow;

import java.util.Timer;
import java.util.TimerTask;

/**
 *
 * utility class
 */
public class Utils {

    /** show soft keyboard after a short delay */
    public static void showSoftKeyboard(Context context, EditText et) {

        // Each call starts its own Timer thread, cancelled once it has run. The 500 ms delay gives
        // the window holding et time to appear before input is requested.
        Timer timer = new Timer();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                InputMethodManager mgr = (InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
                mgr.showSoftInput(et, 0);
                timer.cancel();
            }
        }, 500);
    }

    /** close soft keyboard */
    public static void hideSoftKeyboard(Context ctx, EditText et){

        // Hiding goes through the field's window token, so it acts on whichever window holds et,
        // such as a dialog.
        InputMethodManager imm = (InputMethodManager) ctx
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
    }



    public static AlertDialog showPopupDialog(Context context, String title, String desc,
                                              String okButton, DialogInterface.OnClickListener okClick,
                                              String cancelButton, DialogInterface.OnClickListener cancelClick) {
        AlertDialog.Builder ab = new AlertDialog.Builder(context);
        ab.setTitle(title);
        ab.setMessage(desc);
        // Back presses and outside taps cannot dismiss the dialog, so the user has to choose a
        // button.
        ab.setCancelable(false);
        ab.setPositiveButton(okButton, okClick);
        ab.setNegativeButton(cancelButton, cancelClick);

        final AlertDialog mDialog = ab.create();

        // The button views exist only after show(), so the lookup below must follow it.
        mDialog.show();

        Button btn2 = mDialog.findViewById(android.R.id.button2);
        // The negative button is hidden unless both a label and a listener are given; "Cancel"
        // with a null listener leaves only the positive button visible.
        if (TextUtils.isEmpty(cancelButton) || cancelClick == null) {
            btn2.setVisibility(View.GONE);
        }

        return mDialog;
    }

    /**
     * Call this only on a popup that is showing: the container's layout parameters are cast to
     * WindowManager.LayoutParams, which holds only once the container is attached as a window. dim
     * becomes the window's dimAmount, where 0 means no dimming and 1 means fully dark.
     */
    public static void setPopupWindowDimming(PopupWindow window, float dim) {
        View container;
        // The window's top view depends on two things: a background adds a wrapper around the
        // content, and on API 23 and later there is one more parent. The container is therefore
        // zero to two levels above getContentView(); for DropdownView, which sets a background, it
        // is two levels up on API 23+.
        if (window.getBackground() == null) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                // API 23+ the content view is wrapped in one more parent
                container = (View) window.getContentView().getParent();
            } else {
                container = window.getContentView();
            }
        } else {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                container = (View) window.getContentView().getParent().getParent();
            } else {
                container = (View) window.getContentView().getParent();
            }
        }
        WindowManager wm = (WindowManager) window.getContentView().getContext()
                .getSystemService(Context.WINDOW_SERVICE);
        WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();
        // Dimming is added to the popup window's other flags.
        p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        p.dimAmount = dim;
        // Pushes the changed flags and dim amount to the window that is already added.
        wm.updateViewLayout(container, p);
    }
}
