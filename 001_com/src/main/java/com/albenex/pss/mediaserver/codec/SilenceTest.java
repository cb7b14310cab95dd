/*
 * Runs a codec server child process as a standalone program and writes its MP3 output to the file
 * named by the first argument. It listens on a fixed local port, launches the server executable
 * pointed at that port, accepts its one connection, then creates decoder, encoder and filter
 * contexts over it. It sends low-amplitude random PCM, then eight seconds' worth of data-less
 * requests carrying a sample count, then the same PCM again and a final empty request. It then
 * reads replies until the 2 s socket timeout and appends every payload to the file. Static fields
 * hold the connection, the stream, the handles and the decoder's sample format, and all helpers
 * share them.
 */
package com.albenex.pss.mediaserver.codec;

import com.albenex.codecserver.AudioSampleFormat;
import com.albenex.codecserver.CodecContextValues;
import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecResponseDto;
import com.albenex.codecserver.CodecServerCommand;
import com.albenex.codecserver.CodecServerSocket;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.codecserver.Status;
import com.albenex.pss.manager.model.Codec;
import com.albenex.pss.manager.util.OsUtil;
import com.albenex.pss.mediaserver.ClientCodecParams;
import com.albenex.pss.mediaserver.PlayQuality;
import com.albenex.pss.mediaserver.video.AudioStreamMetadata;
import com.albenex.pss.qbox.QBoxPssIndex;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.process.ProcessCommand;
import com.albenex.pss.util.process.ProcessUtils;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.concurrent.Future;

import org.apache.commons.io.IOUtils;

public class SilenceTest {


	/**
	 * Tags transcode requests; the configure calls also use it but read their reply at once, so in
	 * practice only TRANSCODE_AUDIO replies reach readConnectionResponse under this value.
	 */
	public static final int AUDIO_CORRELATOR = 5678;
	/**
	 * Tags DELETE_CONTEXT requests so their replies can be told apart from transcode replies.
	 */
	public static final int CODEC_CORRELATOR = 9876;
	
	/**
	 * Not final: main sets it to 1..99 for the create/delete loops and then back to 444, and every
	 * request builder reads the current value.
	 */
	public static int AUDIO_DECODER_HANDLE = 444;
	public static final int AUDIO_ENCODER_HANDLE = 888;
	public static final int AUDIO_FILTER_HANDLE = 999;
	
	
	/**
	 * Opened by openMp3File, written by readConnectionResponse and closed in main's finally block.
	 */
	public static OutputStream mp3Out = null;
	public static CodecServerSocket connection = null;
	
	/**
	 * Pairs a Future<Integer> with a ByteBuffer and a QBoxPssIndexEntry; all three fields are
	 * final and set only by the constructor.
	 */
	public static class AsyncIORequest {
		public final Future<Integer> future;
		public final ByteBuffer bb;
		public final QBoxPssIndex.QBoxPssIndexEntry ie;
		public AsyncIORequest(Future<Integer> future, ByteBuffer bb, QBoxPssIndex.QBoxPssIndexEntry ie) {
			this.future = future;
			this.bb = bb;
			this.ie = ie;	
		}
	}
	/**
	 * Set by configureAudioDecoder from the input codec and used by configureAudioFilter as the
	 * filter source format, so the decoder must be configured first; it stays null until then.
	 */
	static AudioSampleFormat decodedSampleFormat;
	
	

	
	/**
	 * Reads one reply and dispatches on its correlator: a transcode reply has any payload appended
	 * to mp3Out, a delete reply must be OK, and any other correlator throws. A read that waits
	 * past the 2000 ms timeout ends in SocketTimeoutException, which main uses to stop draining.
	 */
	private static void readConnectionResponse() throws IOException {
		CodecResponseDto response = connection.read();
		if (response.correlator == AUDIO_CORRELATOR) {
			byte[] mp3 = transcodeAudioComplete(response, connection);
			if (mp3 != null) {
				mp3Out.write(mp3);
			}
		} else if (response.correlator == CODEC_CORRELATOR) {
			// A delete context
			if (response.status != Status.CODEC_SERVER_OK) {
				throw new IOException("Failed to delete context");
			}
		} else {
			throw new IOException("Unexpected correlator in response [" + response.correlator + "]");
		}
	}
	
	public static void main(String args[]) {
		
		
		
		try {
			int narg = args.length;	
			if (narg < 1) {
				throw new IOException("Output file for MP3 required");
			}
			
			
			openMp3File(args[0]);
			
			
	
			
			ServerSocketChannel s = ServerSocketChannel.open();
			s.socket().bind(new InetSocketAddress(60398));
			System.out.println("Listening on: " + s.socket().getLocalPort());
			
	        ProcessCommand command = ProcessCommand.withArgs(OsUtil.getCodecServerExe(), "127.0.0.1", "60398").setDescription("CodecWorker");
			ProcessUtils.execBackground(command, null, null);

			// Blocks until the launched process connects; only this one connection is accepted
			// before the listener closes.
			SocketChannel socket = s.accept();
			
			s.close();
			
			// The drain loop below reads until a read times out, so this 2000 ms timeout is what
			// ends it.
			socket.socket().setSoTimeout(2000);
			
			
			connection = new CodecServerSocket(socket);
			
		

			
			// PCM S16LE at 48000 Hz, 16 bits, 1 channel, with no codec data.
			AudioStreamMetadata inputMeta = new AudioStreamMetadata(Codec.PCM_S16LE, 48000, 16, 1, null, null);
			
			ClientCodecParams clientCodecParams = new ClientCodecParams.Builder().setQuality(PlayQuality.HIGHEST).build();
			
			AudioOutputCodecValues outputMeta = AudioOutputCodecValues.computeMp3(inputMeta, clientCodecParams);
			
			
			// Creates decoder contexts for handles 1 to 99 and then deletes them all, each call
			// waiting for an OK reply, before handle 444 is used for the decoder that does the
			// work.
			for (int i = 1; i < 100; i++) {
				AUDIO_DECODER_HANDLE = i;
				configureAudioDecoder(connection, inputMeta);
			}
			for (int i = 1; i < 100; i++) {
				AUDIO_DECODER_HANDLE = i;
				deleteAudioDecoder(connection);
			}
			AUDIO_DECODER_HANDLE = 444;
			configureAudioDecoder(connection, inputMeta);
			

			configureAudioEncoder(connection, outputMeta);
			
			// Must come after configureAudioDecoder, since it reads decodedSampleFormat.
			configureAudioFilter(connection, inputMeta, outputMeta);
			
			
			
			// 2 bytes per sample × channels × 20000 samples: with one channel, 40000 bytes.
			ByteBuffer rubbish = ByteBuffer.allocate(2 * inputMeta.channels * 20000);
			
			rubbish.order(ByteOrder.LITTLE_ENDIAN);
			while (rubbish.hasRemaining()) {
				// Math.random() * 512 - 256 lies in [-256, 256); the cast truncates toward zero,
				// so each sample is from -255 to 255.
				rubbish.putShort((short) (Math.random() * 512 - 256));
				
			}
			// Sets position 0 and limit at the written end, so remaining() gives the packet length
			// sent.
			rubbish.flip();
			transcodeAudioStart(connection, rubbish, 0);
			
			
			
			// max(1000, 48000 / 2) = 24000 samples per request here; the 1000 floor applies only
			// below 2000 Hz.
			int skipCount = Math.max(1000, inputMeta.sampleRate / 2);
			
			// Runs while skipped < 48000 × 8 = 384000: 16 requests of 24000 samples, eight seconds
			// at the input rate, none with packet data.
			for (int skipped = 0; skipped < inputMeta.sampleRate * 8; skipped += skipCount) {
				transcodeAudioStart(connection, null, skipCount);
			}
			
			// Resends the same 40000 bytes; flip's limit is unchanged, so only the position needs
			// resetting.
			rubbish.position(0);
			transcodeAudioStart(connection, rubbish, 0);
			

			// No transcode reply has been read yet; all of them are read in the loop that follows.
			flushAudio(connection);
			try {
				// A timeout is the expected way out; any other error is printed, and the context
				// deletes still run afterwards.
				while (true) {
					readConnectionResponse();
				}
			} catch (SocketTimeoutException to) {
				System.out.println("Socket timed out - hopefully that means it's finished");
			} catch (Throwable t) {
				t.printStackTrace();
			}
			
	
			
			// Each delete sends and reads its reply synchronously and throws if the status is not
			// OK.
			deleteAudioDecoder(connection);
			deleteAudioEncoder(connection);
			deleteAudioFilter(connection);
			
					
			
			
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			// mp3Out is still null if no argument was given; closeQuietly accepts null.
			if (connection != null) {
				connection.close();
			}
	
			IOUtils.closeQuietly(mp3Out);
			
		}
		
		
		
		

	}


	/**
	 * A transcode request with null data and a zero sample count, sent after all audio.
	 */
	private static void flushAudio(CodecServerSocket connection)
			throws IOException {
		transcodeAudioStart(connection, null, 0);
	}

	private static void openMp3File(String fileName) throws IOException {
		mp3Out =  new BufferedOutputStream(new FileOutputStream(fileName));
	}

	/**
	 * Only sends the request; the reply is read later by readConnectionResponse, so any number of
	 * these can be in flight.
	 */
	private static void transcodeAudioStart(CodecServerSocket connection, ByteBuffer data, int insertSampleCount)
			throws IOException {
		CodecRequestDto request = new CodecRequestDto();	

		request.correlator = AUDIO_CORRELATOR;
		request.command = CodecServerCommand.TRANSCODE_AUDIO;
		request.decodeContextHandle = AUDIO_DECODER_HANDLE;
		request.encodeContextHandle = AUDIO_ENCODER_HANDLE;
		request.filterGraphHandle = AUDIO_FILTER_HANDLE;

		// Null data means a zero-length packet; otherwise the buffer's remaining bytes are sent.
		request.packetDataLength = (data == null ? 0 : data.remaining());
		request.frameSkip = insertSampleCount;
		
		

		request.filterInfo = new FilterFrameInfo();
		
		request.filterInfo.flags |= 1;
		
		connection.send(request, data);

	}

	/**
	 * Turns one transcode reply into MP3 bytes: CODEC_SERVER_ENCODER_NO_FRAME and empty payloads
	 * both give null, and any other non-OK status throws. Otherwise exactly packetDataLength bytes
	 * are read from the connection.
	 */
	private static byte[] transcodeAudioComplete(CodecResponseDto response, CodecServerSocket connection) throws IOException {

		
		if (response.status == Status.CODEC_SERVER_ENCODER_NO_FRAME) {
			return null;
		}

		if (response.status != Status.CODEC_SERVER_OK) {
			throw new IOException("Failed to transcode audio [" + response.status + "].");
		}
		
		if (response.packetDataLength > 0) {
			return connection.readByteArray(response.packetDataLength);
		}
		return null;
		
	}

	
	/**
	 * Sends DELETE_CONTEXT for the given handle and reads the reply right away, throwing on any
	 * status other than OK.
	 */
	private static void deleteContext(CodecServerSocket connection, int handle) throws IOException {
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = CODEC_CORRELATOR;
		request.command = CodecServerCommand.DELETE_CONTEXT;
		request.handle = handle;
		
		connection.send(request);
		
		
		CodecResponseDto response = connection.read();
		if (response.status != Status.CODEC_SERVER_OK) {
			throw new IOException("Failed to delete decoder context. " + response.status);
		}
		
	}
	private static void deleteAudioDecoder(CodecServerSocket connection) throws IOException {
		deleteContext(connection, AUDIO_DECODER_HANDLE);
	}

	private static void deleteAudioEncoder(CodecServerSocket connection) throws IOException {
		deleteContext(connection, AUDIO_ENCODER_HANDLE);
	}

	private static void deleteAudioFilter(CodecServerSocket connection) throws IOException {
		deleteContext(connection, AUDIO_FILTER_HANDLE);
	}

	/**
	 * Maps the input codec to the sample format the decoder will output (MP2/MP3 to S16P, AAC to
	 * FLTP, the PCM and ADPCM codecs to S16), stores it in decodedSampleFormat, then creates the
	 * decoder context under the current AUDIO_DECODER_HANDLE and waits for OK.
	 */
	private static void configureAudioDecoder(CodecServerSocket connection, AudioStreamMetadata audioMeta) throws IOException {
		CodecRequestDto request = new CodecRequestDto();
		
		switch (audioMeta.codec.getCodecServerCodec()) {
		
			case MP2:
			case MP3:
				decodedSampleFormat = AudioSampleFormat.S16P;
				break;
			case AAC:
				decodedSampleFormat = AudioSampleFormat.FLTP;
				break;
			case PCM_S16LE :
			case PCM_ALAW :
			case PCM_MULAW :
			case ADPCM_MS :
				decodedSampleFormat = AudioSampleFormat.S16;
				break;
			default:
				// Error is not an Exception, so main's catch block does not catch it, though its
				// finally block still closes the connection and file.
				throw new Error("Don't know how to handle audio codec: " + audioMeta.codec);
		}
		
		request.correlator = AUDIO_CORRELATOR;
		request.command = CodecServerCommand.CREATE_DECODER_CONTEXT;
		request.handle = AUDIO_DECODER_HANDLE;

		request.codecContextValues = new CodecContextValues();
		request.codecContextValues.codecId = audioMeta.codec.getCodecServerCodec();
		request.codecContextValues.audioChannelValues = new CodecContextValues.AudioChannelValues();
		request.codecContextValues.audioChannelValues.channels = audioMeta.channels;
		request.codecContextValues.audioChannelValues.bitsPerCodedSample = audioMeta.sampleBits;
		request.codecContextValues.audioChannelValues.sampleRate = audioMeta.sampleRate;
		request.codecContextValues.audioChannelValues.sampleFmt = decodedSampleFormat;
		
		connection.send(request);
		
		
		CodecResponseDto response = connection.read();
		if (response.status != Status.CODEC_SERVER_OK) {
			throw new IOException("Failed to create decoder context. " + response.status);
		}
		
	}


	/**
	 * Creates the encoder context from the computed MP3 values: codec, channels, bits, rate, bit
	 * rate and sample format.
	 */
	private static void configureAudioEncoder(CodecServerSocket connection, AudioOutputCodecValues audioMeta) throws IOException {
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = AUDIO_CORRELATOR;
		request.command = CodecServerCommand.CREATE_ENCODER_CONTEXT;
		request.handle = AUDIO_ENCODER_HANDLE;
		
		request.codecContextValues = new CodecContextValues();
		request.codecContextValues.codecId = audioMeta.outputCodec.getCodecServerCodec();
		request.codecContextValues.audioChannelValues = new CodecContextValues.AudioChannelValues();
		request.codecContextValues.audioChannelValues.channels = audioMeta.outputChannels;
		request.codecContextValues.audioChannelValues.bitsPerCodedSample = audioMeta.bitsPerSample;
		request.codecContextValues.audioChannelValues.sampleRate = audioMeta.sampleRate;
		request.codecContextValues.audioChannelValues.bitRate = audioMeta.bitRate;
		request.codecContextValues.audioChannelValues.sampleFmt = audioMeta.sampleFormat;
		
		connection.send(request);
		
		
		CodecResponseDto response = connection.read();
		if (response.status != Status.CODEC_SERVER_OK) {
			throw new IOException("Failed to create encoder context. [" + response.status + "]");
		}
		
	}

	/**
	 * Builds a filter graph from the decoded input format to the encoder's format and creates it
	 * under AUDIO_FILTER_HANDLE, waiting for OK.
	 */
	private static void configureAudioFilter(CodecServerSocket connection, AudioStreamMetadata inputMeta, AudioOutputCodecValues outputMeta) throws IOException {
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = AUDIO_CORRELATOR;
		request.handle = AUDIO_FILTER_HANDLE;
		request.command = CodecServerCommand.CREATE_AUDIO_FILTER_CONTEXT;
		
		
		final int inputChannelLayout;
		
		// Any channel count other than 1 takes the stereo value.
		if (inputMeta.channels == 1) {
			inputChannelLayout = 4;  // mono
		} else {
			inputChannelLayout = 3;  // stereo
		}
		
		
		final String outputChannelLayoutString;
		
		if (outputMeta.outputChannels == 1) {
			outputChannelLayoutString = "mono";
		} else {
			outputChannelLayoutString = "stereo";
		}
		
		// Source arguments come from the input rate, decodedSampleFormat and layout; aformat takes
		// the encoder's format, rate and layout; asetnsamples takes samplesPerFrame.
		FilterGraphValuesFactory filterFactory = FilterGraphValuesFactory.createAudio();
		filterFactory.setAudioSrcArgs(inputMeta.sampleRate, decodedSampleFormat, inputChannelLayout);
		filterFactory.aformat(outputMeta.sampleFormat, outputMeta.sampleRate, outputChannelLayoutString);
		filterFactory.asetnsamples(outputMeta.samplesPerFrame);

		
		request.filterGraphValues = filterFactory.build();
		
		connection.send(request);
		
		
		CodecResponseDto response = connection.read();
		if (response.status != Status.CODEC_SERVER_OK) {
			throw new IOException("Failed to create audio filter. [" + response.status + "]");
		}
		
	}



}
