package com.albenex.pss.util.mpegts;

/**
 * One elementary stream entry from a program map: its stream type, PID and raw descriptor bytes.
 */
class ProgramDefinition {
	int streamType;
	int elementaryPid;
	byte[] esInfo;
	
//	Stream types:
//	01 MPEG-1 Video
//	02 MPEG-2 Video
//	03 MPEG-1 Audio
//	04 MPEG-2 Audio
//	05 Private Table Section
//	06 Private PES data, e.g. DVB subtitles
//	07 MHEG
//	08 DSM CC data
//	09 H.222.1 sync data
//	0A H.222.6 typeA
//	0B H.222.6 typeB
//	0C H.222.6 typeC
//	0D H.222.6 typeD
//	0E H.222.1 auxillary
//	0F ADTS/MPEG-2 Audio
//	10 MPEG-4 Video (old)
//	11 MPEG-4 LOAS
//	1B H.264 (AVC)
}
