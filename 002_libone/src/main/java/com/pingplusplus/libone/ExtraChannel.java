package com.pingplusplus.libone;

/**
 * A channel that a host adds to the popup chooser beside the given ones.
 */
public interface ExtraChannel {
    /**
     * Returns the row for this channel, shown at the given index.
     */
    ChannelBean toChannel(int index);
}
