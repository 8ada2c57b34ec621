/*
 * Caches the name and icon views of one channel row, looking each up by resource name on the first
 * request and reusing it after that.
 */
package com.pingplusplus.libone;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

class ChannelViewHolder {
    final ChannelAdapter adapter;
    View view;

    public ChannelViewHolder(ChannelAdapter adapter, View view) {
        this.adapter = adapter;
        this.view = view;
    }

    TextView channelName;

    public TextView getChannelName() {
        // The lookup runs only once, and the id is resolved by name through the adapter's context,
        // so the row layout must contain this id.
        if (channelName == null) {
            channelName = (TextView)view.findViewById(ResourceHelper.getResourceId(adapter.context, "id", "tv_pay_channel_name"));
        }

        return channelName;
    }

    ImageView channelIcon;

    public ImageView getChannelIcon() {
        if (channelIcon == null) {
            channelIcon = (ImageView)view.findViewById(ResourceHelper.getResourceId(adapter.context, "id", "iv_pay_channel_icon"));
        }

        return channelIcon;
    }
}
