/*
 * Binds a list of ChannelBean rows to a ListView for the payment-channel picker. Each row's
 * layout, views, text and icon are looked up by resource name through ResourceHelper. A ViewHolder
 * kept in the row's tag caches the row's views, so recycled rows skip the lookups. Names
 * containing "****" are card rows and are shown as literal text, while every other name is treated
 * as the name of a string resource. The list is held by reference, so rows its owner adds or
 * removes appear after notifyDataSetChanged.
 */
package com.pingplusplus.libone;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.List;

public class ChannelAdapter extends BaseAdapter {

    /**
     * Same list object the caller passed in, not a copy; PayWayDialog adds and removes rows in it
     * after the adapter is created.
     */
    private List<ChannelBean> channels;
    Context context;
    private LayoutInflater inflater;

    public ChannelAdapter(Context context,List<ChannelBean> list) {
        this.channels = list;
        this.context = context;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return channels.size();
    }

    @Override
    public Object getItem(int position) {
        return channels.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the item id, so ids are not stable when rows are inserted or
        // re-sorted.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        if (convertView == null) {
            // Inflated with a null parent, so layout params declared on the item's root are not
            // applied.
            convertView = inflater.inflate(ResourceHelper.getResourceId(context,"layout","pingpp_pay_channel_item"), null);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
       // Card rows are named "****" followed by the last four digits and have no matching string
       // resource, so their name is shown as is.
       if (channels.get(position).getChannelName().contains("****")){
           holder.getNameView().setText(channels.get(position).getChannelName());
       }else {
           // Other channel names are resource names, so the text comes from the string resource
           // with that name.
           holder.getNameView().setText(ResourceHelper.getResourceId(context,"string",channels.get(position).getChannelName()));
       }
        holder.getIconView().setImageResource(ResourceHelper.getResourceId(context,"drawable",channels.get(position).getIconRes()));
        return convertView;
    }

    /**
     * Finds each child view on the first getter call and reuses it for every later bind of the
     * same recycled row.
     */
    class ViewHolder {
        View itemView;
        ImageView iconView;
        TextView nameView;

        public ViewHolder(View v) {
            itemView = v;
        }

        public TextView getNameView() {
            if (nameView == null) {
                nameView = (TextView) itemView.findViewById(ResourceHelper.getResourceId(context,"id","tv_pay_channel_name"));
            }
            return nameView;
        }

        public ImageView getIconView() {
            if (iconView == null) {
                iconView = (ImageView) itemView.findViewById(ResourceHelper.getResourceId(context,"id","iv_pay_channel_icon"));
            }
            return iconView;
        }
    }
}
