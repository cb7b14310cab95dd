/*
 * Package-private field holder for one decoded PES packet header. pts and dts are paired with the
 * flags hasPts and hasDts. The optional extension fields are held in pesExtensions.
 */
package com.albenex.pss.util.mpegts;

class PacketizedElementaryStreamHeader {
	int streamId;
	int packetLength;
	int pesScramblingControl;
	boolean pesPriority;
	boolean dataAlignmentIndicator;
	boolean copyright;
	boolean originalOrCopy;
	int ptsDtsFlags;
	boolean escrFlag;
	boolean esRateFlag;
	int esRate;
	boolean dsmTrickModeFlag;
	boolean additionalCopyInfoFlag;
	int additionalCopyInfo;
	boolean pesCrcFlag;
	int previousPesPacketCrc;
	boolean pesExtensionFlag;
	int pesHeaderDataLength;
	
	boolean hasPts;
	long pts;
	boolean hasDts;
	long dts;
	
	int trickModeControl;
	PesExtensions pesExtensions;

}
