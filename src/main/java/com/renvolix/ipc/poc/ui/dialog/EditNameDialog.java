/*
 * Shows a modal, title-less dialog for editing a single name. The String constructor inflates the
 * layout, binds the views through the binding class, fills in the text and shows itself, so
 * callers create it and then read getName() from the OK listener. A text watcher switches the
 * underline color between two color resources depending on whether the field has any text. OK and
 * Close both dismiss the dialog, and OK then passes the clicked view to the listener set with
 * setOkClickListener; touching the main layout hides the keyboard.
 */
package com.renvolix.ipc.poc.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.annotation.StyleRes;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.OnTouch;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.utils.StringUtil;
import com.renvolix.ipc.poc.utils.Utils;

public class EditNameDialog extends Dialog {

    private String TAG = EditNameDialog.class.getSimpleName();

    @BindView(R.id.edit_name)
    EditText edit_name;
    @BindView(R.id.txt_close)
    TextView txt_close;
    @BindView(R.id.txt_ok)
    TextView txt_ok;
    @BindView(R.id.img_line)
    ImageView img_line;

    private View.OnClickListener okClickListener;

    private PopupWindow mPopupWindow;

    private Context mContext;

    public EditNameDialog(@NonNull Context context, @StyleRes int themeResId) {
        super(context, themeResId);

        mContext = context;
    }

    /**
     * Only this constructor calls initView, so it is the one that lays out, binds and shows the
     * dialog; the dialog is already visible when it returns.
     */
    public EditNameDialog(@NonNull Context context, String name) {
        super(context);

        mContext = context;

        initView(name);
    }

    protected EditNameDialog(@NonNull Context context, boolean cancelable, @Nullable DialogInterface.OnCancelListener cancelListener) {
        super(context, cancelable, cancelListener);

        mContext = context;
    }

    /**
     * Hides the keyboard when a touch on the main layout begins, and returns false so the touch is
     * not consumed and child views still receive it.
     */
    @OnTouch(R.id.layout_main)
    boolean onTouch(View v, MotionEvent ev) {
        final int action = ev.getAction();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                Utils.hideSoftKeyboard(mContext, edit_name);
                break;
            }
            default:
                break;
        }
        return false;
    }

    @OnClick({R.id.txt_ok, R.id.txt_close})
    public void onClickBtn(View view) {
        switch (view.getId()) {
            case R.id.txt_close: {
                dismiss();
                break;
            }
            // Dismisses first, then notifies. The listener must be set before OK is tapped,
            // because it is called without a null check.
            case R.id.txt_ok: {
                dismiss();
                okClickListener.onClick(view);
                break;
            }
            default:
                break;
        }
    }

    private void initView(String name) {
        // Window features have to be requested before setContentView, which is why this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        // Back still cancels the dialog, but a tap outside it does not.
        setCanceledOnTouchOutside(false);
        setCancelable(true);

        setContentView(R.layout.d_edit_name);

        // Binding needs the inflated layout in place, because the binding looks the views up in
        // the window's decor view.
        ButterKnife.bind(this);

        WindowManager.LayoutParams wm = new WindowManager.LayoutParams();
        wm.copyFrom(getWindow().getAttributes());

        wm.width = WindowManager.LayoutParams.WRAP_CONTENT;
        wm.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The watcher is attached before setText below, so the prefilled name already triggers
        // onTextChanged and the underline starts in the matching color.
        edit_name.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
                if (charSequence.length() > 0) {
                    img_line.setBackgroundColor(mContext.getResources().getColor(R.color.c_1bb4ff));
                } else {
                    img_line.setBackgroundColor(mContext.getResources().getColor(R.color.c_f7f7f7));
                }
            }

            @Override
            public void afterTextChanged(Editable editable) {

            }
        });
        edit_name.setText(name);
        // Puts the cursor after the last character, for example at position 4 for "Lamp"; with no
        // name there is nothing to move past.
        if (!StringUtil.isEmpty(name)) {
            edit_name.setSelection(name.length());
        }
        // The request runs after a 500 ms delay inside Utils, so it reaches the field after show()
        // below has put the dialog on screen.
        Utils.showSoftKeyboard(mContext, edit_name);

        show();
    }

    public void setOkClickListener(View.OnClickListener listener) {
        okClickListener = listener;
    }

    /**
     * Reads the field's current text, which may differ from the name passed to the constructor.
     */
    public String getName() {
        return edit_name.getText().toString();
    }
}
