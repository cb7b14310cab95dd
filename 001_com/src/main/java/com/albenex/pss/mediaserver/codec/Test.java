/*
 * Drives a codec server end to end from a PSS container file. It scans the file's leading QBoxes
 * for video and audio meta boxes and an optional index, waits for one TCP client on port 60398,
 * and over that connection creates decoder, encoder and filter contexts under fixed handles. It
 * then streams MPEG-4 video and MP2 audio QBoxes as transcode requests, writing each returned
 * video frame as a numbered file under a temp directory and appending returned audio to the MP3
 * output file. Responses are matched to requests by correlator. The shared counter qLen and the
 * volatile running_reap_connection_reads flag decide when the main thread or the blue-screen
 * scheduler reads from the socket, and contexts are created before any transcode and deleted at
 * the end.
 */
package com.albenex.pss.mediaserver.codec;

import static com.albenex.codecserver.AudioSampleFormat.S16P;
import static com.albenex.codecserver.CodecServerCodec.H264;
import static com.albenex.codecserver.CodecServerCodec.MJPEG;
import static com.albenex.codecserver.CodecServerCodec.MP2;
import static com.albenex.codecserver.CodecServerCodec.MP3;
import static com.albenex.codecserver.CodecServerCodec.MPEG4;
import static com.albenex.codecserver.CodecServerCommand.BLUESCREEN_VIDEO;
import static com.albenex.codecserver.CodecServerCommand.CREATE_AUDIO_FILTER_CONTEXT;
import static com.albenex.codecserver.CodecServerCommand.CREATE_DECODER_CONTEXT;
import static com.albenex.codecserver.CodecServerCommand.CREATE_ENCODER_CONTEXT;
import static com.albenex.codecserver.CodecServerCommand.CREATE_VIDEO_FILTER_CONTEXT;
import static com.albenex.codecserver.CodecServerCommand.DELETE_CONTEXT;
import static com.albenex.codecserver.CodecServerCommand.TRANSCODE_AUDIO;
import static com.albenex.codecserver.CodecServerCommand.TRANSCODE_VIDEO;
import static com.albenex.codecserver.Status.CODEC_SERVER_ENCODER_NO_FRAME;
import static com.albenex.codecserver.Status.CODEC_SERVER_OK;

import com.albenex.codecserver.AudioSampleFormat;
import com.albenex.codecserver.CodecContextValues;
import com.albenex.codecserver.CodecContextValues.AudioChannelValues;
import com.albenex.codecserver.CodecRequestDto;
import com.albenex.codecserver.CodecResponseDto;
import com.albenex.codecserver.CodecServerSocket;
import com.albenex.codecserver.ColourRange;
import com.albenex.codecserver.FilterFrameInfo;
import com.albenex.codecserver.PixelFormat;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxNal;
import com.albenex.pss.qbox.QBoxPssIndex.QBoxPssIndexEntry;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.qbox.QBoxReader.NonClosingQboxReader;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.AsynchronousFileChannel;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.nio.file.StandardOpenOption;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import org.apache.commons.io.IOUtils;

/**
 * All state is static, so one session runs per JVM, and the methods below read and write these
 * fields rather than passing them around.
 */
public class Test {

	/**
	 * When true, video contexts are neither created nor used and the readers skip video boxes,
	 * while audio is still configured and transcoded.
	 */
	public static boolean AUDIO_ONLY = false;
	
	/**
	 * Selects whether the blue-screen filter gets a synthetic rtsp URL built by fake_rtsp or the
	 * PSS file name.
	 */
	public static boolean FAKED_RTSP = false;
	
	/**
	 * True reads QBoxes in sequence from qboxReader; false makes readNextQBoxOfInterest walk the
	 * PSS index and fetch each container by position, with USE_RANDOM_ACCESS_FILE or
	 * USE_ASYNC_FILE choosing how.
	 */
	public static boolean USE_QBOX_READER = true;
	
	public static boolean USE_RANDOM_ACCESS_FILE = false;

	public static boolean USE_ASYNC_FILE = false;

	/**
	 * Switches the video encoder between MJPEG and H.264, and also fixes Ext, the extension and
	 * directory name of the written frames.
	 */
	public static boolean USE_JPEG_FILE = false;

	public static final boolean USE_MULTI_READ = false;
	
	/**
	 * Number of async reads primed ahead of use, and also the count of outstanding requests above
	 * which the main loop stops to read a response.
	 */
	public static final int ASYNC_READ_AHEAD = 128;
	
	public static final int MULTI_READ_CHUNK_SIZE = 32*1024;
	
	/**
	 * Each request carries one of these correlators and the server's response carries it back, so
	 * readConnectionResponse can route it to video, audio or context-deletion handling.
	 */
	public final static int VIDEO_CORRELATOR = 1234;
	public final static int AUDIO_CORRELATOR = 5678;
	public final static int CODEC_CORRELATOR = 9876;

	/**
	 * Context handles chosen on this side: each create request registers one, and later transcode,
	 * filter and delete requests refer to the same numbers, so they must stay distinct and match
	 * across methods.
	 */
	public final static int VIDEO_DECODER_HANDLE = 333;
	public final static int VIDEO_ENCODER_HANDLE = 666;
	public final static int VIDEO_FILTER_HANDLE = 121;
	public final static int VIDEO_BLUE_SCREEN_HANDLE = 122;

	/**
	 * Encoder output size; both video filters scale to the same 640 by 368, the size the encoder
	 * is created with.
	 */
	public final static int VIDEO_WIDTH_OUT = 640;
	public final static int VIDEO_HEIGHT_OUT = 368;

	public final static int AUDIO_DECODER_HANDLE = 444;
	public final static int AUDIO_ENCODER_HANDLE = 888;
	public final static int AUDIO_FILTER_HANDLE = 999;

	/**
	 * Sequence number for written frame files, starting at 1 because 0 is used for the encoder
	 * header file.
	 */
	private static int frameNo = 1;
	
	public static BufferedInputStream pssIn = null;
	public static RandomAccessFile pssFile = null;
	public static AsynchronousFileChannel pssAsyncFile = null;
	/**
	 * Wraps pssIn; main reads the leading meta boxes through it and readNextQBoxOfInterest
	 * continues from the same stream position.
	 */
	public static NonClosingQboxReader qboxReader = null;
	public static OutputStream mp3Out = null;
	/**
	 * The single connection, used by both the main thread and the blue-screen scheduler thread.
	 */
	public static CodecServerSocket connection = null;
	public static Iterator<QBoxPssIndexEntry> indexIterator;
	/**
	 * Pending async reads in issue order; readNextQBoxOfInterest always takes index 0, so boxes
	 * come back in index order whichever read finishes first.
	 */
	public static List<AsyncIORequest> pssAsyncRequests = new LinkedList<Test.AsyncIORequest>();
	public static byte[] pssMultiReadBuffer = new byte[MULTI_READ_CHUNK_SIZE];
	
	/**
	 * Ties a pending read to the buffer it fills and the index entry it came from, so completion
	 * can be checked against the buffer capacity and a short read can report the entry's file
	 * offset.
	 */
	public static class AsyncIORequest {
		public AsyncIORequest(final Future<Integer> future, final ByteBuffer bb,
				final QBoxPssIndexEntry ie) {
			this.future = future;
			this.bb = bb;
			this.ie = ie;
		}
		public final Future<Integer> future;
		public final ByteBuffer bb;
		public final QBoxPssIndexEntry ie;
	}

	/**
	 * Frame-skip value sent with each audio request; main sends 576 for the first packet and then
	 * toggles it between 0 and -1.
	 */
	public static int ugly_global_frame_skip = 576;
	
	/**
	 * Last odometer value seen in an audio response, kept only to print it when it changes; it
	 * starts at 0.
	 */
	private static int odometer;

	private static File tmpDir;

	/**
	 * Incremented for each transcode, blue-screen and flush request sent and decremented in
	 * readConnectionResponse when a response carries no payload; it controls readPendingResponses
	 * and the main loop's exit.
	 */
	private static int qLen = 0;
	
	/**
	 * Evaluated once at class initialisation, so changing USE_JPEG_FILE at run time does not
	 * change the extension or directory.
	 */
	private static String Ext = USE_JPEG_FILE ? "jpeg" : "h264";
	
	private static boolean ForceIFrame = false;
	
	/**
	 * Set while reap_connection_reads runs on the scheduler thread; the main thread skips its own
	 * socket reads while it is set, leaving them to that task.
	 */
	private static volatile boolean running_reap_connection_reads = false;
	
	
	private static String fake_rtsp(final String hostname, final String port, final String DID) {
		return "rtsp://" + hostname + ":" + port + "/" + DID;
	}
	
	
	/**
	 * Reads one response and dispatches it by correlator: video and audio payloads are read from
	 * the socket by the complete methods and written out, a delete-context response must be OK,
	 * and any other correlator throws because the stream is then out of step.
	 */
	private static void readConnectionResponse() throws IOException {
		final CodecResponseDto r = connection.read();

		if (r.correlator == VIDEO_CORRELATOR) {

			final byte[] jpeg = transcodeVideoComplete(r, connection);
			if (jpeg != null) {
				// Names frames image-00001.h264, image-00002.h264 and so on; frameNo advances only
				// when a payload arrives.
				final File jpegFile = new File(tmpDir, String.format("image-%05d.%s", frameNo++, Ext));
				final OutputStream fos = new BufferedOutputStream(new FileOutputStream(jpegFile), jpeg.length);
				IOUtils.write(jpeg, fos);
				IOUtils.closeQuietly(fos);
			} else
				qLen--;

		} else if (r.correlator == AUDIO_CORRELATOR) {

			final byte[] mp3 = transcodeAudioComplete(r, connection);
			if (mp3 != null)
				mp3Out.write(mp3);
			else
				qLen--;

		} else if (r.correlator == CODEC_CORRELATOR) {
			if (r.status == CODEC_SERVER_OK) {
				// We just ignore these responses...
			} else {
				throw new IOException("Failed to delete context");
			}
		} else {
			throw new IOException("Unexpected correlator in response ["
					+ r.correlator + "]");
		}
	}


	/**
	 * Blocks on the socket, reading one response per pass until qLen is zero; it returns at once
	 * if nothing is pending.
	 */
	private static void readPendingResponses() throws IOException {
		while (qLen > 0) {
			readConnectionResponse();
		}
	}


	/**
	 * Runs every 40 ms on the scheduler, asking the server for a blue-screen frame and counting it
	 * as pending; an IOException is caught and printed, so later ticks still run.
	 */
	private static Runnable launch_blue_screen = new Runnable() {
        public void run() {
        	try {
				transcodeBlueScreenStart(connection);
				qLen++;
			} catch (IOException e) {
				e.printStackTrace();
			}
        }
    };

    /**
     * Runs once a second on the same single-threaded scheduler as launch_blue_screen, so the two
     * never overlap; it drains all pending responses and clears the flag on both the normal and
     * the IOException path.
     */
    private static Runnable reap_connection_reads = new Runnable() {
        public void run() {
        	running_reap_connection_reads = true;
        	try {
				readPendingResponses();
				running_reap_connection_reads = false;
			} catch (IOException e) {
				e.printStackTrace();
				running_reap_connection_reads = false;
			}
        }
    };

    
	private static void DemoBlueScreenFor(final int TimeSecs) throws IOException {
		final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
		ForceIFrame = true;
		final ScheduledFuture<?> launch = scheduler.scheduleAtFixedRate(launch_blue_screen, 0, 40, TimeUnit.MILLISECONDS);
		final ScheduledFuture<?> reap = scheduler.scheduleAtFixedRate(reap_connection_reads, 0, 1000, TimeUnit.MILLISECONDS);
		try {
			Thread.sleep(1000 * TimeSecs);
			// cancel(false) lets a running task finish; the extra drain scheduled next collects
			// responses to the last requests, and the 100 ms sleep precedes shutdownNow, which
			// interrupts the scheduler thread.
			launch.cancel(false);
			reap.cancel(false);
			scheduler.schedule(reap_connection_reads, 0L, TimeUnit.MILLISECONDS);
			Thread.sleep(100);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		scheduler.shutdownNow();
		try {
			// Waits with no practical limit for the scheduler thread to end, so the check below
			// sees the flag's final value.
			scheduler.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		if (! running_reap_connection_reads) readPendingResponses();
	}
	
	
	/**
	 * Arguments are the PSS input file, the MP3 output file and an optional blue-screen demo
	 * length in seconds that defaults to 0; a non-numeric third argument throws
	 * NumberFormatException, caught below.
	 */
	public static void main(String[] args) {
		try {
			final int narg = args.length;

			if (narg < 2)
				throw new IOException("PSS input file name and output file for MP3 required");

			String pssFileName = args[0];
			openMp3File(args[1]);
			
			final int BlueScreenTime = (narg>2) ? Integer.parseInt(args[2]) : 0;
			
			pssIn = new BufferedInputStream(new FileInputStream(pssFileName), 2000000);
			qboxReader = new NonClosingQboxReader(pssIn);

			QBoxMetaInfo meta;
			QBox videoMeta = null;
			QBox audioMeta = null;
			QBox index = null;
			QBox qbox;

			// Keeps the last video and audio meta boxes and the index seen, stopping at the first
			// media box, which stays in qbox as the first one to transcode.
			while ((qbox = qboxReader.readQBox()) != null) {
				if (qbox.hasSampleMetaInfo()) {
					meta = qbox.getMetaInfo();
					if (meta.isVideo())
						videoMeta = qbox;
					else if (meta.isAudio()) {
						audioMeta = qbox;
					}
				} else if (qbox.isPssIndex()) {
					index = qbox;
				} else if (qbox.isVideo() || qbox.isAudio()) {
					break; // Do not discard the first video or audio QBox, continue with this next loop.
				}
			}
			
			if (videoMeta == null) {
				System.err.println("Failed to find video meta, giving up.");
				return;
			}

			if (audioMeta == null) {
				System.err.println("Failed to find audio meta, giving up.");
				return;
			}

			if (index == null) {
				System.err.println("No index, fancy readers disabled.");
			}

			// Accepts exactly one client on port 60398 and then closes the listener, so no second
			// client can connect.
			final ServerSocketChannel serverSocket = ServerSocketChannel.open();
			serverSocket.socket().bind(new InetSocketAddress(60398));
			System.out.println("Listening on: "	+ serverSocket.socket().getLocalPort());
			final SocketChannel socket = serverSocket.accept();
			serverSocket.close();			
			
			if (index != null) {
				// In the index-driven modes qbox becomes the index box, which the main loop does
				// not transcode, so the first real box comes from readNextQBoxOfInterest.
				if (USE_RANDOM_ACCESS_FILE) {
					qbox = index;
					pssFile = new RandomAccessFile(pssFileName, "r");
				}
				if (USE_ASYNC_FILE) {
					qbox = index;
					pssAsyncFile = AsynchronousFileChannel.open(new File(pssFileName).toPath(),
						StandardOpenOption.READ);
				}
				if (USE_RANDOM_ACCESS_FILE || USE_ASYNC_FILE) {
					final List<QBoxPssIndexEntry> indexEntries = index.getPssIndex().getEntries();
					indexIterator = indexEntries.iterator();
				}
				// Primes up to ASYNC_READ_AHEAD reads, each call queueing at most one.
				if (USE_ASYNC_FILE) {
					while (indexIterator.hasNext() && pssAsyncRequests.size() < ASYNC_READ_AHEAD) {
						asyncRequestNextQbox();
					}
				}
			}

			// Frames go to a subdirectory of java.io.tmpdir named after Ext, such as h264.
			tmpDir = new File(System.getProperty("java.io.tmpdir"), Ext);
			if (! tmpDir.exists()) tmpDir.mkdirs();
			
			connection = new CodecServerSocket(socket);

			// The decoder is created before the filters because both video filter requests name
			// VIDEO_DECODER_HANDLE; each configure call reads its own response before returning,
			// so no transcode response is pending yet.
			if (!AUDIO_ONLY) {
				configureVideoDecoder(connection, videoMeta);

				// The encoder may answer with header bytes, saved as image-00000_header with the
				// current extension.
				final byte jpeg[] = configureVideoEncoder(connection, videoMeta);
				if (jpeg != null) {
					final File jpegFile = new File(tmpDir, String.format("image-%05d_header.%s", 0, Ext));
					final OutputStream fos = new BufferedOutputStream(new FileOutputStream(jpegFile), jpeg.length);
					IOUtils.write(jpeg, fos);
					IOUtils.closeQuietly(fos);
				}

				configureVideoFilter(connection, videoMeta);
				
				if (FAKED_RTSP) {
					String fake_hostname = "203.0.113.89";
					String fake_port = "557";
					String fake_DID = "498765";
					configureBlueScreenFilter(connection, videoMeta, fake_rtsp(fake_hostname,fake_port,fake_DID));
				} else {		
					configureBlueScreenFilter(connection, videoMeta, pssFileName);
				}
			}

			configureAudioDecoder(connection, audioMeta);
			configureAudioEncoder(connection, audioMeta);

			configureAudioFilter(connection, audioMeta);

			// Demo the blue-screen
			DemoBlueScreenFor(BlueScreenTime);

			int frameInNo = 0;
			
			// Continues while input remains or responses are outstanding; once qbox is null only
			// the response read below makes progress.
			while (qbox != null || qLen > 0) {
				if (qbox != null) {
					if (qbox.isMpeg4()) {
						if (!AUDIO_ONLY) {
							if (++frameInNo == 59) {
								ForceIFrame = true;
							}
							transcodeVideoStart(connection, qbox);
							qLen++;
						}
					} else if (qbox.isMP2()) {
						transcodeAudioStart(connection, qbox, ugly_global_frame_skip);
						// Worked sequence: the first audio request carries 576 and the value then
						// becomes 0; later requests carry 0, -1, 0, -1, because 0 maps to -1 and
						// any other value maps to 0.
						ugly_global_frame_skip = (ugly_global_frame_skip == 0) ? -1 : 0;
						qLen++;
					}
				}
				
				// Once the reader returns null it is not called again, so the loop only drains
				// responses from then on.
				if (qbox != null)
					qbox = readNextQBoxOfInterest(indexIterator);

				// Reads one response only when more than ASYNC_READ_AHEAD are outstanding, which
				// bounds how far sending runs ahead, or when input is exhausted; it is skipped
				// while the reaper task is reading.
				if (! running_reap_connection_reads)
					if (qLen > ASYNC_READ_AHEAD || (qbox == null && qLen > 0)) {
						readConnectionResponse();
					}
			}
			
			flushAudio(connection);
			
			// Demo the blue-screen
			DemoBlueScreenFor(BlueScreenTime);
			
			Thread.sleep(1000);
			
			if (! AUDIO_ONLY) {
				deleteVideoDecoder(connection);
				deleteVideoEncoder(connection);
				deleteVideoFilter(connection);
				deleteVideoBlueScreenFilter(connection);
			}
			deleteAudioDecoder(connection);
			deleteAudioEncoder(connection);
			deleteAudioFilter(connection);
			Thread.sleep(5000);
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (connection != null)
				connection.close();
			IOUtils.closeQuietly(mp3Out);
			IOUtils.closeQuietly(pssIn);
			IOUtils.closeQuietly(pssFile);
			IOUtils.closeQuietly(pssAsyncFile);
		}
	}


	/**
	 * Sends an audio request with no packet data, length 0 and frame skip 0 after the last input
	 * box, counts it as pending, then drains unless the reaper task is reading.
	 */
	private static void flushAudio(CodecServerSocket connection) throws IOException {
		transcodeAudioStart(connection, null, 0);
		qLen++;
		if (! running_reap_connection_reads)
			readPendingResponses();
	}


	/**
	 * Walks the index to the next entry that passes the filter, starts an async read of its whole
	 * container at its file position, and stops; entries that fail are consumed and never read,
	 * and only entries whose isAudio() is true pass.
	 */
	private static void asyncRequestNextQbox() {
		while (indexIterator.hasNext()) {
			QBoxPssIndexEntry ie = indexIterator.next();
			if ((ie.isVideo() && AUDIO_ONLY) || (! ie.isAudio()))
				continue;
			ByteBuffer bb = ByteBuffer.allocate((int)ie.getContainerSize());
			pssAsyncRequests.add(new AsyncIORequest(pssAsyncFile.read(bb, ie.getPosition()), bb, ie));
			break;
		}
	}


	/**
	 * Returns the next audio or video box, excluding video when AUDIO_ONLY, or null at end of
	 * input. With the sequential reader it skips other boxes; otherwise it walks the index and
	 * either reads synchronously with RandomAccessFile or issues one async read and then waits on
	 * the oldest queued one, which keeps the read-ahead window the same size.
	 */
	private static QBox readNextQBoxOfInterest(Iterator<QBoxPssIndexEntry> indexIterator)
			throws MalformedQBoxException, IOException, InterruptedException,
			ExecutionException {
		QBox qbox = null;
		if (! USE_QBOX_READER) {
			while (indexIterator.hasNext()) {
				QBoxPssIndexEntry ie = indexIterator.next();
				if ((ie.isAudio() || ie.isVideo()) && ! (ie.isVideo() && AUDIO_ONLY)) {
					final int size = (int)ie.getContainerSize();
					if (USE_RANDOM_ACCESS_FILE) {
						final byte[] containerData = new byte[size];
						// readFully throws EOFException if the file ends before size bytes are
						// read.
						pssFile.seek(ie.getPosition());
						pssFile.readFully(containerData);
						qbox = QBoxReader.readQBoxContainer(containerData);
					} else {
						final ByteBuffer bb = ByteBuffer.allocate(size);
						pssAsyncRequests.add(new AsyncIORequest(pssAsyncFile.read(bb, ie.getPosition()), bb, ie));
					}
					break;
				}
			}
			if (USE_ASYNC_FILE) {
				if (pssAsyncRequests.size() > 0) {
					AsyncIORequest request = pssAsyncRequests.remove(0);
					// Blocks until the oldest read completes; a negative count is an error and
					// fewer bytes than the buffer holds is a short read, so only a complete
					// container is parsed.
					int ret = request.future.get();
					if (ret < 0) {
						throw new IOException(
								"Future request resulted in error [" + ret + "]");
					} else if (ret < request.bb.capacity()) {
						throw new IOException(
								"Future request resulted in short read [offset:" + request.ie.getPosition() + "]");
					} else {
						qbox = QBoxReader.readQBoxContainer(request.bb.array());
					}
				}
			}
		} else {
			while ((qbox = qboxReader.readQBox()) != null) {
				if ((qbox.isAudio() || qbox.isVideo())
						&&
							!
								(qbox.isVideo() && AUDIO_ONLY)
				)
					break;
			}
		}

		return qbox;
	}

	private static void openMp3File(String name) throws IOException {
		mp3Out = new BufferedOutputStream(new FileOutputStream(name));
	}

	
	/**
	 * Sends one compressed video packet naming the decoder, filter and encoder handles in a single
	 * request; the response is read later by readConnectionResponse.
	 */
	private static void transcodeVideoStart(final CodecServerSocket connection, final QBox qbox) throws IOException {
		// Tell the video side about the new image we have
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = VIDEO_CORRELATOR;
		request.command = TRANSCODE_VIDEO;

		request.decodeContextHandle = VIDEO_DECODER_HANDLE;
		request.encodeContextHandle = VIDEO_ENCODER_HANDLE;
		request.filterGraphHandle = VIDEO_FILTER_HANDLE;
		
		request.packetDataLength = qbox.getPackageLen();

		request.filterInfo = new FilterFrameInfo();
		request.filterInfo.flags |= 1;

		// ForceIFrame is consumed by whichever video or blue-screen request is built next, then
		// cleared.
		if (ForceIFrame) {
			request.filterInfo.flags |= 4; // Force an I frame.
			ForceIFrame = false;
		}

		ByteBuffer buffer = null;
		if (qbox != null)
			buffer = ByteBuffer.wrap(qbox.getData(), 24, qbox.getData().length - 24); // Skip the first 24 bytes.
		connection.send(request, buffer);
	}

	
	/**
	 * Unlike transcodeVideoStart, no decoder handle, packet length or payload is set; only the
	 * encoder and blue-screen filter handles are named.
	 */
	private static void transcodeBlueScreenStart(final CodecServerSocket connection) throws IOException {
		// Tell the video bluescreen side to send us a new image 
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = VIDEO_CORRELATOR;
		request.command = BLUESCREEN_VIDEO;

		request.encodeContextHandle = VIDEO_ENCODER_HANDLE;
		request.filterGraphHandle = VIDEO_BLUE_SCREEN_HANDLE;
		
		request.filterInfo = new FilterFrameInfo();
		request.filterInfo.flags |= 1;

		if (ForceIFrame) {
			request.filterInfo.flags |= 4; // Force an I frame.
			ForceIFrame = false;
		}

		connection.send(request);
	}

	
	/**
	 * qbox may be null, as flushAudio passes it; the length is then 0 and no payload is sent.
	 */
	private static void transcodeAudioStart(final CodecServerSocket connection,
			final QBox qbox, final int frameSkip)
			throws IOException {
		
		// Tell the audio side about the new audio
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = AUDIO_CORRELATOR;
		request.command = TRANSCODE_AUDIO;
	
		request.decodeContextHandle = AUDIO_DECODER_HANDLE;
		request.encodeContextHandle = AUDIO_ENCODER_HANDLE;
		request.filterGraphHandle = AUDIO_FILTER_HANDLE;
			
		request.packetDataLength = (qbox == null) ? 0 : qbox.getPackageLen();
		
		request.frameSkip = frameSkip;
	
		request.filterInfo = new FilterFrameInfo();
		request.filterInfo.flags |= 1;
	
		ByteBuffer buffer = null;
		if (qbox != null)
			buffer = ByteBuffer.wrap(qbox.getData(), 24, qbox.getData().length - 24); // Skip the first 24 bytes.
	
		connection.send(request, buffer);
	}

	
	/**
	 * Any non-OK status is fatal; a zero length returns null, so the caller decrements qLen
	 * instead of writing a file.
	 */
	private static byte[] transcodeVideoComplete(CodecResponseDto r, final CodecServerSocket connection) throws IOException {
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to transcode video [" + r.status + "].");

		return (r.packetDataLength > 0) ? connection.readByteArray(r.packetDataLength) : null;
	}

	
	/**
	 * ENCODER_NO_FRAME is checked first and is not an error, returning null before the odometer or
	 * status are looked at; the odometer is printed only when present and different from the last
	 * value.
	 */
	private static byte[] transcodeAudioComplete(CodecResponseDto r, final CodecServerSocket connection) throws IOException {
		if (r.status == CODEC_SERVER_ENCODER_NO_FRAME) {
			return null;
		}
		if ((r.odometer != null) && r.odometer != odometer) {
			odometer = r.odometer;
			System.out.println(String.format("Odometer is now: %d", odometer));
		}
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to transcode audio [" + r.status + "].");

		return (r.packetDataLength > 0) ? connection.readByteArray(r.packetDataLength) : null;
	}

	
	/**
	 * Frees one server context by handle under CODEC_CORRELATOR; its response is read whenever a
	 * response read reaches it, where an OK status is ignored and any other status throws.
	 */
	private static void deleteContext(final CodecServerSocket connection,
			final int handle)
			throws IOException {
		
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = CODEC_CORRELATOR;
		request.command = DELETE_CONTEXT;

		request.handle = handle;
	
		connection.send(request);

		// Drain any outstanding responses
		if (! running_reap_connection_reads)
			readPendingResponses();
	}

	
	private static void deleteAudioDecoder(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, AUDIO_DECODER_HANDLE);
	}

	
	private static void deleteAudioEncoder(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, AUDIO_ENCODER_HANDLE);
	}

	
	private static void deleteAudioFilter(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, AUDIO_FILTER_HANDLE);
	}

	
	private static void deleteVideoDecoder(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, VIDEO_DECODER_HANDLE);
	}

	
	private static void deleteVideoEncoder(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, VIDEO_ENCODER_HANDLE);
	}

	
	private static void deleteVideoFilter(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, VIDEO_FILTER_HANDLE);
	}

	
	private static void deleteVideoBlueScreenFilter(final CodecServerSocket connection) throws IOException {
		deleteContext(connection, VIDEO_BLUE_SCREEN_HANDLE);
	}

	
	/**
	 * Decoder input comes from the audio meta box's channels, coded sample size and sample rate,
	 * with S16P as the sample format; the single response is read here before returning.
	 */
	private static void configureAudioDecoder(final CodecServerSocket connection, final QBox audioMeta) throws IOException {
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = AUDIO_CORRELATOR;
		request.command = CREATE_DECODER_CONTEXT;
		
		request.handle = AUDIO_DECODER_HANDLE;
	
		request.codecContextValues = new CodecContextValues();
		request.codecContextValues.codecId = MP2;
		
		request.codecContextValues.audioChannelValues = new AudioChannelValues();
		request.codecContextValues.audioChannelValues.channels = (int) audioMeta
				.getMetaInfo().getChannels();
		request.codecContextValues.audioChannelValues.bitsPerCodedSample = (int) audioMeta
				.getMetaInfo().getSampleSize();
		request.codecContextValues.audioChannelValues.sampleRate = (int) audioMeta
				.getMetaInfo().getSampleRate();
		request.codecContextValues.audioChannelValues.sampleFmt = S16P;
	
		// Send off the new audio codec settings...
		connection.send(request);

		final CodecResponseDto r = connection.read();

		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create decoder context.");
	}

	
	/**
	 * Channels and sample size follow the input, but the rate is fixed at 32000, the rate
	 * configureAudioFilter resamples to, and MP3 is encoded at 128000 bit/s.
	 */
	private static void configureAudioEncoder(final CodecServerSocket connection, final QBox audioMeta) throws IOException {
		CodecRequestDto request = new CodecRequestDto();
		request.correlator = AUDIO_CORRELATOR;
		request.command = CREATE_ENCODER_CONTEXT;
		
		request.handle = AUDIO_ENCODER_HANDLE;
		
		request.codecContextValues = new CodecContextValues();
		request.codecContextValues.codecId = MP3;
		
		request.codecContextValues.audioChannelValues = new AudioChannelValues();
		request.codecContextValues.audioChannelValues.channels = (int) audioMeta.getMetaInfo().getChannels();
		request.codecContextValues.audioChannelValues.bitsPerCodedSample = (int) audioMeta.getMetaInfo().getSampleSize();
		request.codecContextValues.audioChannelValues.sampleRate = 32000;
		request.codecContextValues.audioChannelValues.bitRate = 128000;
		request.codecContextValues.audioChannelValues.sampleFmt = S16P;
	
		// Send off the new audio codec settings...
		connection.send(request);

		final CodecResponseDto r = connection.read();
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create encoder context. [" + r.status + "]");
	}

	
	/**
	 * The filter source is described with the input sample rate, S16P and the value 4, and its
	 * output is resampled to 32000 for the encoder.
	 */
	private static void configureAudioFilter(final CodecServerSocket connection,
			final QBox audioMeta)
			throws IOException {
		CodecRequestDto request = new CodecRequestDto();

		request.correlator = AUDIO_CORRELATOR;
		request.handle = AUDIO_FILTER_HANDLE;
		request.command = CREATE_AUDIO_FILTER_CONTEXT;

		FilterGraphValuesFactory filterFactory = FilterGraphValuesFactory.createAudio();
		filterFactory.setAudioSrcArgs((int)audioMeta.getMetaInfo().getSampleRate(),
				  AudioSampleFormat.S16P, 4);
		filterFactory.resample(32000);

		request.filterGraphValues = filterFactory.build();

		connection.send(request);

		final CodecResponseDto r = connection.read();
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create audio filter. [" + r.status + "]");
	}

	
	/**
	 * The first NAL of the video meta box is sent as the decoder's extra data, with
	 * extraDataLength set to its byte length; width and height come from the meta box.
	 */
	private static void configureVideoDecoder(final CodecServerSocket connection, final QBox videoMeta)
			throws IOException {
		CodecRequestDto request = new CodecRequestDto();

		request.correlator = VIDEO_CORRELATOR;
		request.command = CREATE_DECODER_CONTEXT;
		request.handle = VIDEO_DECODER_HANDLE;

		request.codecContextValues = new CodecContextValues();
		request.codecContextValues.codecId = MPEG4;
		request.codecContextValues.pixFmt = PixelFormat.YUV420P;
		request.codecContextValues.width = (int) videoMeta
				.getMetaInfo().getWidth();
		request.codecContextValues.height = (int) videoMeta
				.getMetaInfo().getHeight();
		
		QBoxNal nal = videoMeta.getNals().get(0);
		final int extraBytesLength = nal.getByteLength();
		final byte extraBytes[] = nal.getData();
		request.codecContextValues.extraDataLength = extraBytesLength;

		connection.send(request, extraBytes);

		final CodecResponseDto r = connection.read();
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create decoder context (status="
					+ r.status + ")");
	}

	
	/**
	 * Creates the encoder at VIDEO_WIDTH_OUT by VIDEO_HEIGHT_OUT and returns any header bytes the
	 * response carries, or null when the length is null or zero.
	 */
	private static byte[] configureVideoEncoder(final CodecServerSocket connection, final QBox videoMeta)
			throws IOException {
		CodecRequestDto request = new CodecRequestDto();

		request.correlator = VIDEO_CORRELATOR;
		request.command = CREATE_ENCODER_CONTEXT;
		request.handle = VIDEO_ENCODER_HANDLE;

		request.codecContextValues = new CodecContextValues();

		if (USE_JPEG_FILE) {
			request.codecContextValues.codecId = MJPEG;
			request.codecContextValues.pixFmt = PixelFormat.YUVJ420P;
			request.codecContextValues.qscale = 64;
		} else {
			// With 2000000 bit/s the buffer is 2000000 >> 1 = 1000000 bits, half a second of data,
			// and b, maxrate and minrate all get the same rate.
			int h264BitRateBits = 2000000; /* 2 Mbps */
			int h264BufferSizeBits = h264BitRateBits >> 1; /* 1/2 sec. */
			int cfrFps = 25;
			
			request.codecContextValues.codecId = H264;
			request.codecContextValues.pixFmt = PixelFormat.YUV420P;
			
			request.codecContextValues.opts = new LinkedHashMap<String, String>();
			
			request.codecContextValues.opts.put("x264opts", "annexb=1:force-cfr=0:fps=" + cfrFps);
			
			request.codecContextValues.opts.put("threads", "auto");
			
			request.codecContextValues.opts.put("profile", "baseline");
			
			request.codecContextValues.opts.put("preset", "ultrafast");
			
			request.codecContextValues.opts.put("tune", "zerolatency");
			
			request.codecContextValues.opts.put("b", "" + h264BitRateBits);
			request.codecContextValues.opts.put("maxrate", "" + h264BitRateBits);
			request.codecContextValues.opts.put("minrate", "" + h264BitRateBits);
			request.codecContextValues.opts.put("bufsize", "" + h264BufferSizeBits);
		}
		request.codecContextValues.width = VIDEO_WIDTH_OUT;
		request.codecContextValues.height = VIDEO_HEIGHT_OUT;
		
		connection.send(request);

		final CodecResponseDto r = connection.read();
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create encoder context. [" + r.status + "]");
		
		// Return the header
		return (r.packetDataLength != null && r.packetDataLength > 0) ? connection.readByteArray(r.packetDataLength) : null;
	}

	
	/**
	 * Decoded frames are deblocked, scaled to 640 by 368 in YUV420P, then flipped horizontally, in
	 * that order.
	 */
	private static void configureVideoFilter(final CodecServerSocket connection, final QBox videoMeta)
			throws IOException {
		CodecRequestDto request = new CodecRequestDto();

		request.correlator = VIDEO_CORRELATOR;
		request.command = CREATE_VIDEO_FILTER_CONTEXT;
		request.handle = VIDEO_FILTER_HANDLE;
		request.decodeContextHandle = VIDEO_DECODER_HANDLE;

		FilterGraphValuesFactory filterFactory = FilterGraphValuesFactory.createVideo();
		filterFactory.deblock();
		filterFactory.scale(VIDEO_WIDTH_OUT, VIDEO_HEIGHT_OUT, PixelFormat.YUV420P, ColourRange.UNSPECIFIED);
		filterFactory.hflip();
		
		request.filterGraphValues = filterFactory.build();

		// Send off the new video filter settings...
		connection.send(request);

		final CodecResponseDto r = connection.read();
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create video filter. [" + r.status + "]");
	}

	
	/**
	 * Uses the same scale as the main video filter followed by a blue-screen stage given the
	 * address, and also names the video decoder context.
	 */
	private static void configureBlueScreenFilter(final CodecServerSocket connection,
			final QBox videoMeta, final String address)
			throws IOException {
		CodecRequestDto request = new CodecRequestDto();

		request.correlator = VIDEO_CORRELATOR;
		request.command = CREATE_VIDEO_FILTER_CONTEXT;
		request.handle = VIDEO_BLUE_SCREEN_HANDLE;
		request.decodeContextHandle = VIDEO_DECODER_HANDLE;

		FilterGraphValuesFactory filterFactory = FilterGraphValuesFactory.createVideo();
		filterFactory.scale(VIDEO_WIDTH_OUT, VIDEO_HEIGHT_OUT,
				PixelFormat.YUV420P, ColourRange.UNSPECIFIED);
		filterFactory.bluescreen(address);
		request.filterGraphValues = filterFactory.build();

		// Send off the new video filter settings...
		connection.send(request);

		final CodecResponseDto r = connection.read();
		if (r.status != CODEC_SERVER_OK)
			throw new IOException("Failed to create blue-screen filter. [" + r.status + "]");
	}

}
