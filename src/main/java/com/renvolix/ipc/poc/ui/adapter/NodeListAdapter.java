/*
 * Adapts a List of Node to a ListView, drawing each node as a row with its number, channel, zone,
 * name or address, version, remarks, signal icon and mode button. Rows are recycled: a new row
 * gets a holder bound to its views and stored as the row's tag, and a reused row gets its holder
 * back from that tag. Clicks on the mode button go to MainActivity.onChangeMode, so the context
 * must be a MainActivity.
 */
package com.renvolix.ipc.poc.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvolix.ipc.poc.R;
import com.renvolix.ipc.poc.data.Node;
import com.renvolix.ipc.poc.ui.MainActivity;
import com.renvolix.ipc.poc.utils.StringUtil;

import java.util.List;

public class NodeListAdapter extends BaseAdapter
{
    private Context mContext = null;
    /**
     * Held by reference, not copied; the caller's changes appear only after a redraw such as the
     * one setList triggers.
     */
    private List<Node> list = null;

    class viewHolder
    {
        @BindView(R.id.layout_body)
        LinearLayout layout_body;
        @BindView(R.id.txt_channel)
        TextView txt_channel;
        @BindView(R.id.txt_zone)
        TextView txt_zone;
        @BindView(R.id.txt_no)
        TextView txt_no;
        @BindView(R.id.txt_addr)
        TextView txt_addr;
        @BindView(R.id.txt_lqi)
        TextView txt_lqi;
        @BindView(R.id.img_lqi)
        ImageView img_lqi;
        @BindView(R.id.txt_ver)
        TextView txt_ver;
        @BindView(R.id.txt_remarks)
        TextView txt_remarks;
        @BindView(R.id.layout_mode)
        RelativeLayout layout_mode;
        @BindView(R.id.btn_mode)
        TextView btn_mode;
        public viewHolder(View v)
        {
            ButterKnife.bind(this, v);
        }
    }

    private LayoutInflater inflater;
    /**
     * Reassigned on every getView call and holds only the holder of the row drawn last.
     */
    private viewHolder viewHolder = null;
    public NodeListAdapter(Context c, List<Node> list)
    {
        super();
        mContext = c;
        inflater = LayoutInflater.from(mContext);
        this.list = list;
    }
    public void setList(List<Node> list)
    {
        this.list = list;
        notifyDataSetChanged();
    }
    @Override
    public int getCount()
    {
        // A null list counts as empty, so the ListView draws nothing instead of failing.
        return list == null ? 0 : list.size();
    }
    @Override
    public Node getItem(int position)
    {
        return list.get(position);
    }
    @Override
    public long getItemId(int position)
    {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View v=convertView;
        if(v==null)
        {
            // New rows get a fresh holder; the tag set at the end of this method is what lets the
            // else branch find it on reuse.
            v = inflater.inflate(R.layout.item_list_node, null);
            viewHolder = new viewHolder(v);
        }
        else
            viewHolder = (viewHolder)v.getTag();

        // Visibility is reset on each call because a recycled row may carry state from another
        // node.
        viewHolder.txt_lqi.setVisibility(View.GONE);
        viewHolder.img_lqi.setVisibility(View.VISIBLE);

        final Node node = list.get(position);
        viewHolder.txt_no.setText("" + (position + 1));
        viewHolder.txt_channel.setText("" + node.getChannel());

        // A zone of -1 is shown as "*" rather than a number.
        if(node.getZone() == -1)
            viewHolder.txt_zone.setText("*");
        else
            viewHolder.txt_zone.setText("" + node.getZone());
        if(StringUtil.isEmpty(node.getName()) == true)
            viewHolder.txt_addr.setText(node.getAddress());
        else
            viewHolder.txt_addr.setText(node.getName());
        viewHolder.txt_ver.setText("V" + node.getVer());
        viewHolder.txt_remarks.setText(node.getRemarks());
        // Example: lqi 130 fails >160 but passes >120, giving wifi_04; lqi 40 passes no threshold
        // and falls to wifi_01, the same icon as -1.
        if(node.getLqi() == -1)
            viewHolder.img_lqi.setBackgroundResource(R.drawable.wifi_01);
        else if(node.getLqi() > 160)
            viewHolder.img_lqi.setBackgroundResource(R.drawable.wifi_05);
        else if(node.getLqi() > 120)
            viewHolder.img_lqi.setBackgroundResource(R.drawable.wifi_04);
        else if(node.getLqi() > 80)
            viewHolder.img_lqi.setBackgroundResource(R.drawable.wifi_03);
        else if(node.getLqi() > 40)
            viewHolder.img_lqi.setBackgroundResource(R.drawable.wifi_02);
        else
            viewHolder.img_lqi.setBackgroundResource(R.drawable.wifi_01);

        viewHolder.layout_mode.setVisibility(View.VISIBLE);

        int mode_color = 0;
        // Text uses c_ff6000 when mode and chanedMode differ and c_000000 when they match.
        if(node.getMode() != node.getChanedMode())
            mode_color = mContext.getResources().getColor(R.color.c_ff6000);
        else
            mode_color = mContext.getResources().getColor(R.color.c_000000);

        viewHolder.btn_mode.setTextColor(mode_color);

        // Label reads "Disable" only for MODE_ON; MODE_SENSOR or any other value shows "Enable".
        if(node.getChanedMode() == Node.MODE_ON)
            viewHolder.btn_mode.setText("Disable");
        else
            viewHolder.btn_mode.setText("Enable");

        // A new listener is set on every bind so a recycled row reports its current node and
        // position; the cast throws if mContext is not a MainActivity.
        viewHolder.layout_mode.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                ((MainActivity)mContext).onChangeMode(node, view, position);
            }
        });

        // Background 0 resets unselected rows to transparent so a reused row does not keep an old
        // highlight.
        if(node.isSelected() == true)
            v.setBackgroundColor(mContext.getResources().getColor(R.color.c_91dcec));
        else
            v.setBackgroundColor(0);

        v.setTag(viewHolder);

        return v;
    }
}
