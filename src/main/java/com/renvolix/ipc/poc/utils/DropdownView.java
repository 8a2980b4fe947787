/*
 * Shows a list of strings in a popup whose size the caller fixes, and reports a tapped row to the
 * registered listener. Constructors store the list, the size and an optional preselected index,
 * then initView inflates the layout, sizes the popup and fills the list through an ArrayAdapter.
 * Tapping a row dismisses the popup first and then passes the row's position and text to
 * onClickedItem; with no listener set, the tap only dismisses.
 */
package com.renvolix.ipc.poc.utils;

import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.support.annotation.Nullable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.data.Node;

import java.util.ArrayList;
import java.util.List;

public class DropdownView extends PopupWindow {

    private static final String TAG = DropdownView.class.getSimpleName();

    private Context mContext;

    private onDropdownItemListener mItemListener;

    private List<String> arrString = new ArrayList<>();
    private List<Node> arrayNodes = new ArrayList<>();

    private int index = 0;
    private int popupWidth, popupHeight;

    public DropdownView(Context context, int selectedIndex, List<String> array, int width, int height) {
        super(context);

        mContext = context;

        // selectedIndex is treated as one-based, because initView calls setSelection(index - 1); a
        // value of 3 scrolls the list to position 2.
        index = selectedIndex;
        arrString = array;
        popupWidth = width;
        popupHeight = height;
        
        initView();
    }

    /**
     * No list or size is given here, so initView runs with the empty default list and a width and
     * height of 0.
     */
    public DropdownView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);

        mContext = context;

        initView();
    }

    public DropdownView(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        mContext = context;

        initView();
    }

    public DropdownView(Context context, List<String> array, int width, int height) {
        super(context);

        mContext = context;

        arrString = array;
        popupWidth = width;
        popupHeight = height;

        initView();
    }

    public void setOnDropdownItemListener(onDropdownItemListener listener) {
        mItemListener = listener;
    }

    private void initView() {
        View popupView = LayoutInflater.from(mContext).inflate(R.layout.layout_dropdown_popup, null);
        setContentView(popupView);

        // The stored size is applied here, which is why every constructor assigns its fields
        // before calling initView.
        setWidth(popupWidth);
        setHeight(popupHeight);

        setOutsideTouchable(false);
        setTouchable(true);
        setFocusable(true);
        // A non-null background is set, so Utils.setPopupWindowDimming looks one wrapper level
        // higher for this popup's window.
        setBackgroundDrawable(new BitmapDrawable());
        setAnimationStyle(-1);

        ListView list_popup = popupView.findViewById(R.id.list_program);
        // The adapter is built over arrString itself, so a clicked position indexes the same list
        // that is shown.
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(mContext, R.layout.simple_list_item, arrString);
        list_popup.setAdapter(adapter);
        list_popup.setSelection(index - 1);

        list_popup.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int index, long l) {
                dismiss();
                
                if (mItemListener != null) {
                    mItemListener.onClickedItem(index, arrString.get(index));
                }
            }
        });
    }

    public interface onDropdownItemListener {
        void onClickedItem(int index, String value);
    }
}
