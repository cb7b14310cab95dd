package com.albenex.pss.manager.logic.device.stream.albenex;

/**
 * Back-channel audio options handed to the passive stream's constructor.
 */
public record AlbenexStreamBackChannelSettings(
		// How many samples should the device tx in every packet?
		int txSampleThreshold,
		// Should the device use automatic gain control?
		boolean agcEnabled,
		// If so, what level should the device try to maintain the user voice?
		double maxGain) { }
