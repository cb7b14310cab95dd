/*
 * Holds the list of video channel settings for the vault configuration.
 */
package com.albenex.pss.manager.logic.ccvault.device.vaultconf;

import java.util.List;

public class Channels {
	public List<VideoChannel> videoChannels;
}
