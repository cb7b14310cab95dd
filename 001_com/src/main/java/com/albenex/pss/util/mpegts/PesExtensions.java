/*
 * Package-private holder for optional PES extension fields. Each flag sits beside the value fields
 * it governs.
 */
package com.albenex.pss.util.mpegts;

class PesExtensions {
	//1 byte: PES_private_data_flag pack_header_field_flag program_packet_sequence_counter_flag P-STD_buffer_flag reserved PES_extension_flag_2
	
	boolean privateDataFlag;
	/**
	 * Allocated at 16 bytes up front, so it is non-null even when privateDataFlag is false.
	 */
	byte[] pesPrivateData=new byte[16];
	boolean packHeaderFieldFlag;
	int packFieldLength;
	boolean programPacketSequenceCounterFlag;
	int programPacketSequenceCounter;
	boolean mpeg1Mpeg2Identifier;
	int originalStuffLength;
	boolean pStdBufferFlag;
	boolean pStdBufferScale;
	int pStdBufferSize;
	boolean pesExtensionFlag2;
	int pesExtensionFieldLength;
}
