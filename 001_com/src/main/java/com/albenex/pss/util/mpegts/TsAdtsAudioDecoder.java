/*
 * Decodes AAC audio carried in ADTS frames inside transport stream PES packets.
 * getRawStreamListener returns a new Decoder only for stream type 0x0F, and null for any other
 * type. Each PES payload must hold one ADTS header followed by exactly one AAC frame. On the first
 * good payload, the decoder builds codec extra data from the header fields and announces the
 * stream to the listener with that packet's PTS. A bad sync word, frame count or length, or any
 * thrown error, sets failed, and the decoder then drops every later payload for that stream.
 */
package com.albenex.pss.util.mpegts;

import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.aac.AacUtil;
import com.albenex.pss.util.aac.Mpeg4AudioConfig;
import com.albenex.pss.util.h264.NalDataReader;
import com.googlecode.mp4parser.boxes.mp4.objectdescriptors.AudioSpecificConfig;

import java.nio.ByteBuffer;
import java.util.List;

public class TsAdtsAudioDecoder implements TsStreamDecoderFactory {
	private static final Log LOG=Log.makeLog();
	
	private TsDecoder.TsDecoderListener listener;

	TsAdtsAudioDecoder(TsDecoder.TsDecoderListener listener) {
		this.listener=listener;
	}
	
	@Override
	public TsStreamDecoder getRawStreamListener(short programNumber, ProgramDefinition map) {
		if (map.streamType==0xF) {
			return new Decoder();
		}
		
		return null;
	}
	
	private class Decoder implements TsStreamDecoder {
		TsDecoder.TsAudioStreamDecoderListener streamListener;
		boolean failed;
		
		@Override
		public void pesPayloadUnit(PacketizedElementaryStreamHeader header, ByteBuffer pesBuffer, List<Integer> frameNumbers) {
			if (failed) {
				return;
			}
			
			try {
				// 7 bytes is the ADTS header without CRC. A shorter payload is skipped without
				// setting failed.
				if (pesBuffer.remaining()<7) {
					LOG.info("ADTS - too short");
					return;
				}
				
				NalDataReader r=new NalDataReader(pesBuffer);
	
				// adts_fixed_header
				if (r.getBits(12)!=0xfff) {
					LOG.info("ADTS - bad sync");
					failed=true;
					return;
				}
				r.skipBits(1); // id
				r.skipBits(2); // layer
				boolean protectionAbsent=r.getBitBool();
				// The 2-bit profile field holds the audio object type minus one, so profile 1
				// becomes type 2.
				int mpeg4AudioType=r.getBits(2)+1;
				int sampleFrequencyIndex=r.getBits(4);
				r.skipBits(1); // private bit
				int channelConfig=r.getBits(3);
				r.skipBits(4); // orig/copy+home, copyright id bit+start
			
				// adts_variable_header
				int frameLen=r.getBits(13);
				r.skipBits(11);
				// The field stores the frame count minus one, so only a stored 0 passes.
				int frameCount=r.getBits(2)+1;
				if (frameCount!=1) {
					LOG.info("ADTS - frame count should be 1");
					failed=true;
					return;
				}

				//1 frame
				if (!protectionAbsent) {
					r.skipBits(16); //CRC
				}
				
				// The header is 7 bytes, or 9 with the CRC. For example, frameLen 371 with
				// protectionAbsent set leaves a 364-byte AAC frame.
				int aacFrameLen=frameLen-(protectionAbsent ? 7: 9);
				ByteBuffer aacFrame=r.unbuffer();
				
				// The rest of the PES payload must be exactly that one frame, with nothing
				// trailing.
				if (aacFrame.remaining()!=aacFrameLen) {
					LOG.info("ADTS - mismatched frame len = "+aacFrameLen+" buffer = "+aacFrame.remaining());
					failed=true;
					return;
				}
				
				if (streamListener==null) {
					AudioSpecificConfig asc=new AudioSpecificConfig();
					asc.setOriginalAudioObjectType(mpeg4AudioType);
					asc.setChannelConfiguration(channelConfig);
					asc.setSamplingFrequencyIndex(sampleFrequencyIndex);
					ByteBuffer extraDataBuffer=asc.serialize();
					
					//Strip the MP4 2 byte extension -- how do we know if the extra data needs the 2 byte prefix?!?!?
					extraDataBuffer.position(extraDataBuffer.position()+2);
					byte[] extraData=IoUtil.toByteArray(extraDataBuffer);
					
					// Sample rate and channel count are taken from the serialized config rather
					// than from the raw header fields.
					Mpeg4AudioConfig config=AacUtil.getAudioConfigFromExtraData(extraData, 0);
					
					AudioStreamMetadata audioMeta=new AudioStreamMetadata(Codec.AAC, config.actual_sample_rate, 16, 
							config.channel_count, extraData, null);
					
					streamListener=listener.newAudioStream(audioMeta, header.pts);
					// A null listener is replaced by a no-op. Later frames are then dropped
					// quietly, and the config is not rebuilt for every packet.
					if (streamListener==null) {
						streamListener=(pts, frame) -> {};
					}
				}
				
				streamListener.audioFrame(header.pts, aacFrame);
			} catch (Throwable t) {
				LOG.error(t, "Error decode ADTS PES packet");
				failed=true;
			}
		}
	}
}
