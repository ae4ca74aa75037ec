package com.valnotro.video;

/**
 * A channel as one child sees it.
 */
public class ChannelPermission {

	private VideoChannel mChannel;
	private int mPermittedVideoIndex;

	ChannelPermission(VideoChannel channel, int permittedVideoIndex) {
		mChannel = channel;
		mPermittedVideoIndex = permittedVideoIndex;
	}

	public VideoChannel getChannel() {
		return mChannel;
	}

	/**
	 * @return how many of the channel's videos the child may watch, the first ones
	 */
	public int getPermittedVideoIndex() {
		return mPermittedVideoIndex;
	}
}
