/*
 * Command-line tool that reads a stream of qboxes from a file or standard input, prints a text
 * dump of each box to a file or standard output, and then logs summary statistics. main builds the
 * argument parser, which fills the input, output and row limit through the setters and setTargets.
 * cliParseComplete then binds any side left unset to a standard stream, so dump finds both streams
 * open. dump loops over the boxes from the reader, passing each one to the Stats counters and
 * tracking the last overall, audio and video sample CTS. When the loop ends it turns those values
 * into a duration and an end time.
 */
package com.albenex.pss.qbox;

import com.albenex.pss.util.CliParser;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileOutputStream;
import com.albenex.pss.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

public class QBoxDump implements QBoxConstants {

	/**
	 * Used as the buffer size for both the input and output streams, so one buffer can hold a
	 * whole box of up to this many bytes.
	 */
	private static final int MAX_QBOX_SIZE = 1000000; // 1MB
	private static final Log LOG = Log.makeLog();
	private InputStream is;
	private OutputStream os;
	private int maxRows = Integer.MAX_VALUE;
	/**
	 * Created at the start of dump, so it stays null until dump runs.
	 */
	private Stats stats;

	public static final void main(String[] args) throws Exception {
		CliParser clip = new CliParser(0, 2)
				.setCallParseComplete(true)
				.addParam("input"  ,"Read qboxes from this file", new String[] { "in", "i" } )
				.addParam("output" ,"Dump results to this file",  new String[] { "out", "o" })
				.addIntParam("maxRows", "Read only up to 'maxRows' and stop", "maxrows");

		QBoxDump dumper = new QBoxDump();
		clip.parseArgsOrDie(args, dumper);

		try {
			dumper.dump();
		} catch (IOException | MalformedQBoxException x) {
			// The count logged here is the number of boxes fully analysed before the error.
			LOG.info("Dump Failed Early after %d qboxes.", dumper.stats.qboxCount);
			throw x;
		} finally {
			// Both streams are closed whether dump succeeds or fails.
			dumper.is.close();
			dumper.os.close();
		}
	}

	public void setInput(String s) throws CliParser.CliException {
		final File f = new File(s);
		try {
			is = new BufferedInputStream(new FileInputStream(f), MAX_QBOX_SIZE);
			LOG.info("Reading qboxes from %s", f);
		} catch (IOException iox) {
			throw new CliParser.CliException("Error opening input file '"+s+"'", iox);
		}
	}

	public void setOutput(String s) throws CliParser.CliException {
		final File f = new File(s);
		try {
			os = new BufferedOutputStream(new FileOutputStream(f), MAX_QBOX_SIZE);
			LOG.info("Writing results to %s", f);
		} catch (IOException iox) {
			throw new CliParser.CliException("Error opening output file '"+s+"'", iox);
		}
	}

	public void setMaxRows(int maxRows) {
		this.maxRows = maxRows;
	}

	/**
	 * Positional arguments: the first is the input file and the second is the output file; any
	 * further ones are ignored here.
	 */
	public void setTargets(String[] targets) throws CliParser.CliException {
		if (targets.length > 0) {
			setInput(targets[0]);
		}
		if (targets.length > 1) {
			setOutput(targets[1]);
		}
	}

	/**
	 * Runs after argument parsing; any stream not opened from a file is bound to standard input or
	 * output, wrapped in the same large buffer as a file stream would be.
	 */
	public void cliParseComplete(CliParser cliParser) throws CliParser.CliException {
		if (is == null) {
			LOG.info("Reading from standard input.");
			is = new BufferedInputStream(System.in, MAX_QBOX_SIZE);
		}
		if (os == null) {
			LOG.info("Writing results to standard out");
			os = new BufferedOutputStream(System.out, MAX_QBOX_SIZE);
		}
	}

	private void dump() throws IOException, MalformedQBoxException {
		final PrintStream ps = new PrintStream(os);
		final QBoxReader.NonClosingQboxReader reader = new QBoxReader.NonClosingQboxReader(is);

		QBox qbox;
		stats = new Stats();
		// Last CTS seen for each media kind; each box is given the values from the boxes before
		// it, and its own CTS is recorded only at the end of the loop body.
		long lastVideoTimestamp = 0;
		long lastAudioTimestamp = 0;
		long lastTimestamp = 0;
		boolean stoppedEarly = false;
		Date startRecordingTime = null;
		try {
			while ((qbox=reader.readQBox()) != null) {
				// The limit check happens before the box is processed, so maxRows=10 prints
				// exactly 10 boxes.
				if (stats.qboxCount >= maxRows) {
					stoppedEarly = true;
					break;
				}
				qbox.setLastVideoSampleCts(lastVideoTimestamp);
				qbox.setLastAudioSampleCts(lastAudioTimestamp);
				stats.analyseQBox(qbox);
				ps.println(qbox.toDump(false));
				if (qbox.isPssHeader()) {
					// A PSS header box supplies the wall-clock start time that is later combined
					// with the last CTS to estimate an end time.
					startRecordingTime = qbox.getPssHeader().getFileStartTimeDate();
					LOG.info("Start Recording Time=%s", startRecordingTime);
				} else if (qbox.isPssIndex()) {
					QBoxPssIndex index = qbox.getPssIndex();
					// An empty index only produces a warning, since reading entry 0 would fail.
					if (index.getSize() > 0) {
						QBoxPssIndex.QBoxPssIndexEntry firstEntry = index.getEntries().get(0);
						QBoxPssIndex.QBoxPssIndexEntry lastEntry = index.getEntries().get(index.getSize()-1);
						LOG.info("Index Entry Timestamps (first-last)=%d-%d", firstEntry.getTimestamp(), lastEntry.getTimestamp());
					} else {
						LOG.warn("Index Entry has no timestamps (odd?)");
					}
				}
				// lastTimestamp takes every box's CTS, even when the CTS-present flag is clear,
				// while the audio and video values update only when that flag is set and the
				// stream type matches.
				lastTimestamp = qbox.getHeader().getSampleCts();
				if (qbox.isVideoSampleCts()) {
					lastVideoTimestamp = qbox.getHeader().getSampleCts();
				} else if (qbox.isAudioSampleCts()) {
					lastAudioTimestamp = qbox.getHeader().getSampleCts();
				}
			}
		} finally {
			// This summary is logged even when reading throws. CTS ticks convert at 90000 per
			// second, so a last CTS of 900000 gives 10.0 s and an end time 10000 ms after the
			// start time.
			final double durationFound = lastTimestamp/(double)MPEG_TICKS_PER_SEC;
			Date endRecordingDate = null;
			if (startRecordingTime != null) {
				endRecordingDate = new Date(startRecordingTime.getTime() + (long)(durationFound * 1000));
			}
			LOG.info("Timestamp on last Sample = %d (%s)(%fs)(%s)", lastTimestamp, longToHex(lastTimestamp),
					durationFound, endRecordingDate==null ? "unknown end date" : new SimpleDateFormat("HH:mm:ss.S").format(endRecordingDate));
			LOG.info("Timestamp on last Video Sample = %d (%s)(%fs)", lastVideoTimestamp, longToHex(lastVideoTimestamp), lastVideoTimestamp/(double)MPEG_TICKS_PER_SEC);
			if (stoppedEarly) {
				LOG.info("Limiting read to %d qboxes - stopping early", maxRows);
			} else {
				LOG.info("Complete - Read %d qboxes", stats.qboxCount);
			} 
		}
		// Per-frame statistics are logged only when the loop ends without an exception.
		stats.log();
	}

	/**
	 * Builds 16 hex digits from the top byte down, shifting left 8 bits for each pair. Nibbles 0-9
	 * map to '0'-'9' by adding 0x30, and 10-15 map to 'a'-'f' by adding a further 0x27. Leading
	 * "00" pairs are then removed, so 0x1F4 becomes "00000000000001f4" and then "0x01f4".
	 */
	public static String longToHex(long l) {
		l = l & 0xffffffffffffffffL;
		byte[] result = new byte[16];
		Arrays.fill(result, 0, result.length, (byte)0);
		for (int i = 0; i < result.length; i += 2) {
			byte b = (byte) ((l & 0xff00000000000000L) >> 56);
			byte b2 = (byte) (b & 0x0f);
			byte b1 = (byte) ((b>>4) & 0x0f);

			if (b1 > 9) {
				b1 += 0x27;
			}
			b1 += 0x30;
			if (b2 > 9) {
				b2 += 0x27;
			}
			b2 += 0x30;

			result[i] = (byte) (b1 & 0xff);
			result[i + 1] = (byte) (b2 & 0xff);
			l = l << 8;
		}

		String s = new String(result);
		while (s.startsWith("00")) {
			s = s.substring(2);
		}

		return "0x" + s;
	}

	/**
	 * Running totals for the dump. A box is counted first as an I-frame, otherwise as a video
	 * frame (reported as a P-frame), otherwise as an audio frame. Any other box only adds to
	 * qboxCount. All sizes come from getBoxSize.
	 */
	private class Stats {
		int qboxCount;
		int iFrameCount;
		int pFrameCount;
		int audioFrameCount;
		int iFrameSizeTotal;
		int pFrameSizeTotal;
		int audioFrameSizeTotal;
		int iFrameSizeMax;
		int pFrameSizeMax;
		int audioFrameSizeMax;

		public void analyseQBox(QBox qbox) {
			qboxCount++;
			final int len = qbox.getBoxSize();
			if (qbox.isIFrame()) {
				iFrameCount++;
				iFrameSizeTotal += len;
				if (len > iFrameSizeMax) {
					iFrameSizeMax = len;
				}
			} else if (qbox.isVideoFrame()) {
				pFrameCount++;
				pFrameSizeTotal += len;
				if (len > pFrameSizeMax) {
					pFrameSizeMax = len;
				}
			} else if (qbox.isAudioFrame()) {
				audioFrameCount++;
				audioFrameSizeTotal += qbox.getBoxSize();
				if (len > audioFrameSizeMax) {
					audioFrameSizeMax = len;
				}
			}
		}

		public void log() {
			LOG.info("Stats: QBox count=%d", qboxCount);
			LOG.info("Stats: I-Frames: count=%d, size=%d bytes, longest=%d bytes", iFrameCount, iFrameSizeTotal, iFrameSizeMax);
			LOG.info("Stats: P-Frames: count=%d, size=%d bytes, longest=%d bytes", pFrameCount, pFrameSizeTotal, pFrameSizeMax);
			LOG.info("Stats: Audio: count=%d, size=%d bytes, longest=%d bytes", audioFrameCount, audioFrameSizeTotal, audioFrameSizeMax);
		}
	}
}
