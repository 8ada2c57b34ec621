/*
 * Models one entry in the payment-channel list: the name of its icon drawable, a channel name that
 * is both the display key and the key payByChannel dispatches on, a sort index and a show flag.
 * Instances order by index through compareTo, and PayWayDialog relies on that ordering when it
 * calls Collections.sort to arrange its rows.
 */
package com.pingplusplus.libone;

/**
 * 渠道实体类
 */
public class ChannelBean implements Comparable<ChannelBean>{
    private String iconRes;
    private String channelName;
    private int index;
    private boolean isShow;

    public ChannelBean() {
    }

    public ChannelBean(String iconRes, String channelName, int index, boolean isShow) {
        this.iconRes = iconRes;
        this.channelName = channelName;
        this.index = index;
        this.isShow = isShow;
    }

    public String getIconRes() {
        return iconRes;
    }

    public void setIconRes(String iconRes) {
        this.iconRes = iconRes;
    }

    public String getChannelName() {
        return channelName;
    }

    public void setChannelName(String channelName) {
        this.channelName = channelName;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isShow() {
        return isShow;
    }

    public void setShow(boolean show) {
        isShow = show;
    }

    /**
     * Negative when this index is smaller, so index 0 sorts ahead of index 3 (0 - 3 = -3).
     */
    public int compareIndex(ChannelBean channelBean){
        return index - channelBean.getIndex();
    }

    @Override
    public String toString() {
        return "ChannelBean{" +
                "iconRes=" + iconRes +
                ", channelName='" + channelName + '\'' +
                ", index=" + index +
                ", isShow=" + isShow +
                '}';
    }

    /**
     * Rows with equal indexes compare as 0, and because Collections.sort is stable they keep their
     * insertion order.
     */
    @Override
    public int compareTo(ChannelBean another) {
        return compareIndex(another);
    }

}
