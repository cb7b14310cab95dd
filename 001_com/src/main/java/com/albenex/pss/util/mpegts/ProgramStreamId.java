/*
 * Classifies MPEG stream_id values. Range checks cover audio ids (0xC0–0xCF), video ids
 * (0xE0–0xEF) and reserved ids (0xFC–0xFE), and named constants cover the single-valued ids. All
 * bounds are inclusive. A value outside 0–255, such as a signed byte passed unmasked, matches none
 * of the ranges.
 */
package com.albenex.pss.util.mpegts;

public class ProgramStreamId {

	/**
	 * For example, 0xC5 is an audio id; 0xD0 is outside the range and returns false.
	 */
	public static boolean isIsoAudioStreamNumber(int streamId) {
		return streamId>=0xC0 && streamId<=0xCF;
	}

	public static boolean isIsoVideoStreamNumber(int streamId) {
		return streamId>=0xe0 && streamId<=0xef;
	}

	/**
	 * Only 0xFC, 0xFD and 0xFE qualify.
	 */
	public static boolean isReserved(int streamId) {
		return streamId>=0xfc && streamId<=0xfe;
	}
	
	/**
	 * These fixed ids span 0xBC–0xBF, 0xF0–0xFB and 0xFF, and none of them falls inside the three
	 * ranges above.
	 */
	public static final int PROGRAM_STREAM_MAP=0xbc;
	public static final int PRIVATE_STREAM_1=0xbd;
	public static final int PADDING_STREAM=0xbe;
	public static final int PRIVATE_STREAM_2=0xbf;
	public static final int ECM_STREAM=0xf0;
	public static final int EMM_STREAM=0xf1;
	public static final int ITU_T_REC=0xf2; //_H_222_0_E_Annex_A_or_ISO_IEC_13818_1_2610
	public static final int ISO_IEC_13522_STREAM=0xf3;
	public static final int ITU_T_A=0xf4;//Rec_ITU_T_H_222_1
	public static final int ITU_T_B=0xf5;//Rec_ITU_T_H_222_1
	public static final int ITU_T_C=0xf6;//Rec_ITU_T_H_222_1
	public static final int ITU_T_D=0xf7;//Rec_ITU_T_H_222_1
	public static final int ITU_T_E=0xf8;//Rec_ITU_T_H_222_1
	public static final int ANCILLARY_STREAM=0xf9;
	public static final int ISO_SL_PACKETIZED_STREAM=0xfa;
	public static final int ISO_FLEXMUX_STREAM=0xfb;
	public static final int PROGRAM_STREAM_DIRECTORY=0xff;
}
