/*
 * Salvages MP4 output from a damaged qbox-stream recording, or prints a reusable template. The
 * command line picks a source file or folder, an optional template (read from a file or chosen by
 * name from nameToTemplate) and some flags. For each source, repairFile scans it once to gather
 * the PSS header, footer, meta boxes, sample counts and CTS range, and fills any missing header or
 * meta from the template. buildReconstructedMp4Files then scans the source a second time and feeds
 * its chunks to an Mp4RecoveryProcessor, starting a new output file at each CTS discontinuity. The
 * instance fields mp4, out, os, outputFiles and fileIndex hold that writer state across the scan
 * callback, flush and flushAndCloseFile.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.logic.filestore.FileStoreOutputStream;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.metadata.DeviceOperatorMetadata;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.AudioStd;
import com.albenex.pss.manager.model.VideoStd;
import com.albenex.pss.manager.model.download.ByteProcessingPipe.DataChunk;
import com.albenex.pss.manager.model.download.Mp4RecoveryProcessor;
import com.albenex.pss.manager.model.download.PssQBoxProcessor;
import com.albenex.pss.manager.model.download.PssQBoxProcessor.PssFooterDataChunk;
import com.albenex.pss.manager.model.download.PssQBoxProcessor.PssHeaderDataChunk;
import com.albenex.pss.manager.model.download.PssQBoxProcessor.QBoxDataChunk;
import com.albenex.pss.manager.webserver.api.external_agent.dto.DeviceConfigurationMetadata;
import com.albenex.pss.qbox.MalformedQBoxException;
import com.albenex.pss.qbox.QBox;
import com.albenex.pss.qbox.QBoxHeader;
import com.albenex.pss.qbox.QBoxMetaInfo;
import com.albenex.pss.qbox.QBoxPssFooter;
import com.albenex.pss.qbox.QBoxPssHeader;
import com.albenex.pss.qbox.QBoxPssHeaderExtraData;
import com.albenex.pss.qbox.QBoxReader;
import com.albenex.pss.util.FileInputStream;
import com.albenex.pss.util.FileUtil;
import com.albenex.pss.util.IoUtil;
import com.albenex.pss.util.Range;
import com.albenex.pss.util.StringUtil;
import com.albenex.pss.util.mp4.ByteBufferAtOffset;
import com.albenex.pss.util.mp4.Mp4Builder.FileType;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.apache.commons.lang3.mutable.MutableBoolean;
import org.apache.commons.lang3.mutable.MutableInt;
import org.apache.commons.lang3.mutable.MutableLong;
import org.apache.commons.lang3.mutable.MutableObject;

public class Mp4Repair
{
	/**
	 * These names are keys in nameToTemplate, and repairFile also picks them on its own when it
	 * guesses a template from the sample codec.
	 */
	private static final String VB300_720P = "vb300-720p";
	private static final String VB400_1080P = "vb400-1080p";

	/**
	 * Signals a bad command line: main prints the message if there is one, then the usage text,
	 * and exits with code 3.
	 */
	private static class UsageException extends Exception {
		private static final long serialVersionUID = 2943813861134868700L;

		public UsageException(String message) {
			super(message);
		}
	}

	/**
	 * Exit codes: 0 after a normal run, 3 for a usage error, and 1 for any other Throwable, which
	 * also prints its stack trace.
	 */
	public static void main(String[] args) {
		try {
			int exit = emain(args);
			System.exit(exit);
		} catch ( UsageException t ) {
			if ( t.getMessage() != null )
				System.err.println(t.getMessage());
			printUsage();
			System.exit(3);
		} catch (Throwable t) {
			t.printStackTrace();
			System.exit(1);
		}
	}

	/**
	 * Maps -type names to base64 template data. The static block below fills it, and printUsage
	 * lists its keys in sorted order.
	 */
	static HashMap<String, String> nameToTemplate = new HashMap<>();

	/**
	 * In folder mode run() reassigns this for each file, so repairFile and scanFile always work on
	 * the file currently being processed.
	 */
	private File srcFile;
	private byte[] template;
	private boolean keepAll;

	/**
	 * Option names may start with "-", "--" or "/" and are matched case-insensitively. Options
	 * that take a value consume the next argument. Exactly one positional argument, the source
	 * path, is required.
	 */
	private static int emain(String[] args) throws Exception {
		int pos = 0;
		int argPos = 0;
		File srcFile = null;
		File templateFile = null;
		byte[] template = null;
		boolean keepAll = false;
		boolean makeTemplate = false;

		while ( pos < args.length ) {
			String arg = args[pos++];
			// The help test runs before the generic option branch, so "-h", "--help" and "/help"
			// all show usage and are never reported as unknown.
			if ( arg.equals("/?") || arg.startsWith("/h") || arg.startsWith("-h") || arg.startsWith("--h") ) {
				throw new UsageException(null);
			} else if ( arg.startsWith("-") || arg.startsWith("/") ) {
				try {
					// Strips one or two leading dashes, or the slash: "--Template" becomes
					// "template" and "/KeepAll" becomes "keepall".
					switch ( arg.substring(arg.startsWith("--") ? 2 : 1).toLowerCase() ) {
					case "template":
						templateFile = new File(args[pos++]);
						break;
					case "type":
						String type = args[pos++];
						// Only names present in nameToTemplate are accepted, and the base64 text
						// is decoded straight away.
						final String templateEncoded = nameToTemplate.get(type);
						if  ( templateEncoded == null ) throw new UsageException("Invalid argument to -type");
						template = StringUtil.base64toByteArray(templateEncoded);
						break;
					case "keepall":
						keepAll = true;
						break;
					case "mktemplate":
						makeTemplate = true;
						break;
					default:
						throw new UsageException("Unknown argument " + arg);
					}
				} catch ( ArrayIndexOutOfBoundsException e ) {
					throw new UsageException("Missing argument for " + arg);
				}

			} else {
				// A second positional argument is rejected rather than ignored.
				switch ( argPos++ ) {
				case 0:
					srcFile = new File(arg);
					break;
				default:
					throw new UsageException("Too many arguments");
				}
			}
		}
		if ( srcFile == null ) throw new UsageException("Not enough arguments");

		// The file is read after the loop, so -template overrides any -type, whatever their order.
		// With -mktemplate the template file is not read at all.
		if ( !makeTemplate && templateFile != null ) {
			template = IoUtil.readFile(templateFile);
		}

		Mp4Repair mpr = new Mp4Repair(srcFile, template, keepAll);
		if ( makeTemplate ) mpr.makeTemplate(); else mpr.run();
		return 0;
	}

	/**
	 * Only the -type form is listed here, with one line for each registered template name.
	 */
	private static void printUsage() {
		System.err.println("Usage:");

		System.err.println("Mp4Repair [-type <filetype>] <srcfileorfolder>");
		System.err.println("Supported filetypes:");
		for ( String t : nameToTemplate.keySet().stream().sorted().collect(Collectors.toList()) ) {
			System.err.println("  -type " + t);
		}
	}

	private Mp4Repair(File srcFile, byte[] template, boolean keepAll) {
		this.srcFile = srcFile;
		this.template = template;
		this.keepAll = keepAll;
	}

	/**
	 * Folder mode processes regular files ending in ".mp4" and skips any name containing
	 * "recovered", so outputs from earlier runs, which carry the "-recovered" suffix, are not
	 * repaired again. Files are processed in listFiles order.
	 */
	private void run() throws IOException, MalformedQBoxException {
		if ( srcFile.isDirectory() ) {
			int processedCount = 0;
			for ( File f : srcFile.listFiles() ) {
				if ( !f.isFile() ) continue;
				if ( f.getName().contains("recovered") ) continue;
				if ( !f.getName().endsWith(".mp4") ) continue;
				srcFile = f;
				++processedCount;
				repairFile();
			}
			System.out.println(processedCount + " files processed");
		} else {
			repairFile();
		}
	}

	/**
	 * Keeps the first PSS header, first video meta and first audio meta it finds, and fails unless
	 * all three are present. It prints, as base64, a rebuilt header (epoch-zero times, operator
	 * "unknown") followed by the video meta and then the audio meta.
	 */
	private void makeTemplate() throws IOException, MalformedQBoxException {
		MutableObject<PssQBoxProcessor.QBoxDataChunk> header = new MutableObject<>();
		MutableObject<PssQBoxProcessor.QBoxDataChunk> videoMeta = new MutableObject<>();
		MutableObject<PssQBoxProcessor.QBoxDataChunk> audioMeta = new MutableObject<>();

		scanFile(srcFile, (qboxChunk) -> {
			QBoxHeader hdr = qboxChunk.getQboxHeader();
			// A later meta box of a kind already captured falls through to the "Unrecognized
			// sample meta" message.
			if ( hdr.isPssHeader() && header.getValue() == null ) {
				header.setValue(qboxChunk);

			} else if ( hdr.hasSampleMetaInfo() ) {
				QBox qbox = qboxChunk.getQbox();
				QBoxMetaInfo meta = qbox.getMetaInfo();
				if ( meta.isAudio() && audioMeta.getValue() == null )
					audioMeta.setValue(qboxChunk);
				else if ( meta.isVideo() && videoMeta.getValue() == null )
					videoMeta.setValue(qboxChunk);
				else System.err.println("Unrecognized sample meta");
			}
		});

		if ( header.getValue() == null ) throw new IOException("PSS header not found in file");
		if ( videoMeta.getValue() == null ) throw new IOException("Video meta not found in file");
		if ( audioMeta.getValue() == null ) throw new IOException("Audio meta not found in file");

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// Both boolean arguments are true at this point, because the null checks above have
		// already thrown if either meta is missing.
		baos.write(constructPssHeader(header.getValue(), videoMeta.getValue() != null, audioMeta.getValue() != null,
				new Date(0), new Date(0), "unknown").getData());
		baos.write(videoMeta.getValue().getData());
		baos.write(audioMeta.getValue().getData());

		byte[] data = baos.toByteArray();
		Mp4FileVideoSource.dumpBytes("  ", data);

		System.out.println("template = \"" + StringUtil.toBase64(data) + "\"");
	}

	/**
	 * Works in phases: scan the source, fill gaps from the template, report, decide whether
	 * anything can be built, rebuild the header, write the fragments, keep the largest, then write
	 * a .txt metadata file beside it.
	 */
	private void repairFile() throws IOException, MalformedQBoxException
	{
		// The results are held in mutable holders because the scan lambda may only capture
		// effectively final locals.
		MutableObject<PssQBoxProcessor.QBoxDataChunk> header = new MutableObject<>();
		MutableBoolean wrongHeader = new MutableBoolean(false);
		MutableObject<PssQBoxProcessor.QBoxDataChunk> videoMeta = new MutableObject<>();
		MutableBoolean wrongVideoMeta = new MutableBoolean(false);
		MutableObject<PssQBoxProcessor.QBoxDataChunk> audioMeta = new MutableObject<>();
		MutableBoolean wrongAudioMeta = new MutableBoolean(false);
		MutableObject<PssQBoxProcessor.QBoxDataChunk> footer = new MutableObject<>();
		MutableInt video = new MutableInt();
		MutableInt audio = new MutableInt();
		MutableLong duration = new MutableLong(0);
		MutableLong minCts = new MutableLong(-1);
		MutableLong length = new MutableLong(0);
		MutableObject<Date> startTime = new MutableObject<>();
		MutableObject<Date> recordingStartTime = new MutableObject<>();
		MutableObject<byte[]> useTemplate = new MutableObject<>(template);

		scanFile(srcFile, (qboxChunk) -> {
			QBoxHeader hdr = qboxChunk.getQboxHeader();
			// Chunk kinds are told apart by their class. A later header, footer or meta of the
			// same kind replaces an earlier one, so the last one in the file wins.
			if ( qboxChunk instanceof PssHeaderDataChunk ) {
				header.setValue(qboxChunk);

				startTime.setValue(((PssHeaderDataChunk)qboxChunk).getPssHeader().getFileStartTimeDate());
				recordingStartTime.setValue(((PssHeaderDataChunk)qboxChunk).getPssHeader().getRecordingStartTimeDate());

			} else if ( qboxChunk instanceof PssFooterDataChunk ) {
				footer.setValue(qboxChunk);

				// useful if file consists only of footer
				if ( startTime.getValue() == null ) {
					startTime.setValue(((PssFooterDataChunk)qboxChunk).getPssHeader().getFileStartTimeDate());
					recordingStartTime.setValue(((PssFooterDataChunk)qboxChunk).getPssHeader().getRecordingStartTimeDate());
				}

			} else if ( hdr.hasSampleMetaInfo() ) {
				QBox qbox = qboxChunk.getQbox();
				QBoxMetaInfo meta = qbox.getMetaInfo();
				if ( meta.isAudio() ) {
					audioMeta.setValue(qboxChunk);
				} else if ( meta.isVideo() ) {
					videoMeta.setValue(qboxChunk);
				} else System.err.println("Unrecognized sample meta");

			} else if ( hdr.hasSampleCts() ) {
				if ( hdr.isAudio() ) {
					audio.increment();
				} else {
					video.increment();
				}
				if ( hdr.getSampleCts() > duration.getValue() ) duration.setValue(hdr.getSampleCts());
				if ( minCts.longValue() == -1 || hdr.getSampleCts() < minCts.longValue() ) minCts.setValue(hdr.getSampleCts());

				// Runs only when no template was given. The first sample that reports MPEG-4 or
				// H.264 decides which built-in template is used, and later samples cannot change
				// that choice.
				if ( useTemplate.getValue() == null ) {
					String templateType = null;
					if ( hdr.isMpeg4() ) {
						templateType = VB300_720P;
					} else if ( hdr.isH264() ) {
						templateType = VB400_1080P;
					}
					if ( templateType != null ) {
						System.out.println("Guessed template type: " + templateType);
						useTemplate.setValue(StringUtil.base64toByteArray(nameToTemplate.get(templateType)));
					}
				}
			}
			// Counts the bytes of every qbox chunk, including headers and meta. The total is later
			// passed, cast to int, to Mp4RecoveryProcessor.
			length.add(qboxChunk.getData().length);
		});

		// The template only fills slots that are still empty, and each piece taken from it sets
		// its wrong flag so the report can say "from template".
		if ( useTemplate.getValue() != null && ( header.getValue() == null || audioMeta.getValue() == null || videoMeta.getValue() == null ) ) {
			scanData(useTemplate.getValue(), (qboxChunk) -> {
				QBoxHeader hdr = qboxChunk.getQboxHeader();
				if ( hdr.isPssHeader() && header.getValue() == null ) {
					header.setValue(qboxChunk);
					wrongHeader.setTrue();

				} else if ( hdr.hasSampleMetaInfo() ) {
					QBox qbox = qboxChunk.getQbox();
					QBoxMetaInfo meta = qbox.getMetaInfo();
					if ( meta.isAudio() && audioMeta.getValue() == null ) {
						audioMeta.setValue(qboxChunk);
						wrongAudioMeta.setTrue();
					} else if ( meta.isVideo() && videoMeta.getValue() == null ) {
						videoMeta.setValue(qboxChunk);
						wrongVideoMeta.setTrue();
					} else {
						System.err.println("Unrecognized sample meta");
					}
				}
			});
		}

		System.out.println("PSS Header: " + (header.getValue() != null ? (wrongHeader.booleanValue() ? "from template" : "present") : "missing"));
		System.out.println("PSS Footer: " + (footer.getValue() != null ? "present" : "missing"));
		System.out.println("Video meta: " + (videoMeta.getValue() != null ? (wrongVideoMeta.booleanValue() ? "from template" : "present") : "missing"));
		System.out.println("Audio meta: " + (audioMeta.getValue() != null ? (wrongAudioMeta.booleanValue() ? "from template" : "present") : "missing"));
		System.out.println("Video frames: " + video.getValue());
		System.out.println("Audio frames: " + audio.getValue());
		System.out.println("Rec start time: " + (recordingStartTime.getValue() != null ? recordingStartTime.getValue() : "missing"));
		System.out.println("Start time: " + (startTime.getValue() != null ? startTime.getValue() : "missing"));
		// Integer division by 90_000 gives whole seconds: a largest CTS of 5_400_000 prints "60s".
		System.out.println("Duration: " + (duration.getValue() / 90_000) + "s");

		// An earliest CTS above 45_000 (half a second at the 90_000-per-second rate used above) is
		// taken to mean the start of the file is lost. For example, minCts 270_000 prints 3.0s and
		// shifts every sample back by 270_000 so the output starts at zero.
		long skipCts = minCts.longValue() > 45_000 ? minCts.getValue() : 0;
		if ( skipCts > 0 ) System.out.println("(First " + (minCts.longValue() / 90_000.0) + "s of file missing)");

		if ( (videoMeta.getValue() == null || video.getValue() == 0) && (audioMeta.getValue() == null || audio.getValue() == 0) ) {
			// no stream has both samples and meta, so no output can be built
			if ( video.getValue() == 0 && audio.getValue() == 0 ) {
				System.err.println("Nothing can be salvaged from this file");
			} else if ( useTemplate.getValue() == null ) {
				System.err.println("A template file (a file recorded with the same profile settings) is required to repair this file - use -template option to supply such a file");
			} else {
				System.err.println("Your template file did not contain appropriate meta entries - use a better template file");
			}
			return;
		}
		// Processing continues with whichever stream has both samples and meta, and the stream
		// that cannot be built is only reported.
		if ( videoMeta.getValue() == null && video.getValue() > 0 ) {
			System.err.println("A template file (a file recorded with the same profile settings) is required to recover video - use -template option to supply such a file");
		}
		if ( audioMeta.getValue() == null && audio.getValue() > 0 ) {
			System.err.println("A template file (a file recorded with the same profile settings) is required to recover audio - use -template option to supply such a file");
		}

		Date now = new Date();
		// When the start time is invented from the current time, the skip is not added to it in
		// the final start time below.
		boolean fakeStartTime = startTime.getValue() == null;
		if ( startTime.getValue() == null ) startTime.setValue(now);
		if ( recordingStartTime.getValue() == null ) recordingStartTime.setValue(now);

		PssQBoxProcessor.QBoxDataChunk finalHeader = header.getValue();
		// A header taken from the source is used as it is. A header from the template is parsed
		// and has its stream flags and times replaced, and a missing one is built from defaults.
		// Passing a null operator keeps the template's extra data unchanged.
		if ( finalHeader == null || wrongHeader.isTrue() ) {
			finalHeader = constructPssHeader(finalHeader, videoMeta.getValue() != null && video.getValue() > 0, audioMeta.getValue() != null && audio.getValue() > 0, recordingStartTime.getValue(), startTime.getValue(), null);
		}

		// Order is PSS header, then video meta, then audio meta. The same list is offered at the
		// start of every output fragment.
		ArrayList<PssQBoxProcessor.QBoxDataChunk> headers = new ArrayList<>();
		headers.add(finalHeader);
		if ( videoMeta.getValue() != null ) {
			headers.add(videoMeta.getValue());
		}
		if ( audioMeta.getValue() != null ) {
			headers.add(audioMeta.getValue());
		}

		// Dividing by 90 turns CTS ticks into milliseconds: a skipCts of 270_000 moves the start
		// time 3000 ms later.
		final Date finalStartTime = new Date(startTime.getValue().getTime() + (fakeStartTime ? 0 : skipCts / 90));
		System.out.println("Outputting file with Start time: " + finalStartTime);
		// The negative offset moves every sample CTS down by the amount of missing footage.
		buildReconstructedMp4Files(length.getValue(), finalStartTime, headers, -skipCts);

		File outfile = null;
		// keep the largest output file; the others are deleted unless keepAll is set
		for ( File f : outputFiles ) {
			System.out.println("Candidate MP4 fragment " + f + ": " + f.length() + " bytes");
			// When two fragments are the same size, the earlier one is kept.
			if ( outfile == null )
				outfile = f;
			else if ( f.length() > outfile.length() ) {
				if ( !keepAll ) outfile.delete();
				outfile = f;
			} else {
				if ( !keepAll ) f.delete();
			}
		}

		// Without -keepall, the chosen fragment is renamed to the plain "-recovered" name,
		// replacing any existing file. With -keepall, every fragment keeps its numbered name.
		if ( !keepAll ) {
			File finalFile = new File(FileUtil.appendToFilename(srcFile.getPath(), "-recovered"));
			if ( finalFile.exists() ) finalFile.delete();
			outfile.renameTo(finalFile);
			outfile = finalFile;
		}

		// all done
		System.out.println("MP4 file written to " + outfile + " (" + outfile.length() + " bytes)");

		// The metadata file sits next to the output, with the output's suffix changed to txt.
		String metaFile = FileUtil.changeFileSuffix(outfile.getPath(), "txt");
		try ( PrintStream ospos = new PrintStream(metaFile, StandardCharsets.UTF_8) ) {
			ospos.println("File recovery metadata");
			ospos.println("");
			ospos.println("Original file: " + srcFile);
			ospos.println("Original length: " + srcFile.length());
			ospos.println("Original start time: " + startTime.getValue());
			ospos.println("");
			ospos.println("Recovered file: " + outfile);
			ospos.println("Recovered length: " + outfile.length());
			ospos.println("Recovered start time: " + finalStartTime);
			ospos.println("");
			// Seconds of footage cut from the start: for example 270_000 ticks prints "3.00s".
			ospos.println(String.format("Footage lost: %.2fs", skipCts / 90000.0));
		}
		System.out.println("Metadata written to " + metaFile);
	}

	/**
	 * Number used in the next fragment name, "-recovered" followed by this index; it is reset to 1
	 * for each source file.
	 */
	int fileIndex = 1;

	// each mp4 fragment is a standalone file
	ExclusiveFileStoreFile out;
	/**
	 * A non-null value means an output fragment is open. It is created lazily by the next chunk
	 * that passes the filter and cleared by flushAndCloseFile.
	 */
	Mp4RecoveryProcessor mp4;
	FileStoreOutputStream os;
	/**
	 * Fragments in the order they were created; repairFile chooses among them after the scan.
	 */
	List<File> outputFiles;

	static {
		// The base64 values are decoded only when selected with -type or by the codec guess in
		// repairFile.
		nameToTemplate.put(VB300_720P, "AAAB5XFib3gBAAAgAAAAAAAAAAAAAAAAAAAAAgAAAAAAAAAAAAAAIwAAAAAAAAAAAAAAAAAAAAEAAAAAAwQAAQIAAUEAAAAAAAAAAAAAAAAFAALQAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAHgAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB7Im9wZXJhdG9yIjp7Im5hbWUiOiJ1bmtub3duIn0sImNvbmZpZ3VyYXRpb25PcGFxdWUiOnsiYnJlcSI6dHJ1ZSwic3dSZXYiOjB9LCJyZWNvcmRpbmdVdWlkIjoiYzg4NWU3M2MtMGY3NS00MGNlLTk5N2ItYTJkNDA0ZGE4ZjJkIiwidHJhY2tzIjpbeyJudW0iOjIsInR5cGUiOiJ2aWRlbyIsImlucHV0Ijoic2Vuc29yLWludCJ9LHsibnVtIjoxLCJ0eXBlIjoiYXVkaW8iLCJpbnB1dCI6Im1pYy1pbnQifSx7Im51bSI6MywidHlwZSI6ImJ1cm4iLCJmb3JtYXQiOiJ7c2VyaWFsfSB7ZGF0ZX0ge3RpbWV9IHt0el9iZXN0fSB7ZnJhbWV9IHtwcmVfcmVjb3JkfSJ9XX3fWG/RAAAAPHFib3gBAAABAAsAAgAAAEMAAAAAAAAFAAAAAtAAAAAAAAAOEAAAAQEAAAEgAIRYailAItCiHwAAHMGxMAAAAChxYm94AQAAAQANAAEAAABBAAAAAAAAu4AAAAAQAAAAAQAAAACGHHjs");

		nameToTemplate.put(VB400_1080P, "AAAB+XFib3gBAAAgAAAAAAAAAAAAAAAAAAAAAgAAAAAAAAAAAAAAIwAAAAAAAAAAAAAAAAAAAAAAAAAADQAAAQIAAVUAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB7Im9wZXJhdG9yIjp7Im5hbWUiOiJ1bmtub3duIn0sImNvbmZpZ3VyYXRpb25PcGFxdWUiOnsiYnJlcSI6dHJ1ZSwic3dSZXYiOjB9LCJyZWNvcmRpbmdVdWlkIjoiNWJiYmM4ODUtZmE4Ny00ZDI3LWI2NGItMGVhNjU0MWJmYTI2IiwidHJhY2tzIjpbeyJudW0iOjIsInR5cGUiOiJ2aWRlbyIsImlucHV0Ijoic2Vuc29yLWludCJ9LHsibnVtIjoxLCJ0eXBlIjoiYXVkaW8iLCJpbnB1dCI6Im1pYy1pbnQiLCJjaGFubmVscyI6IklpIn0seyJudW0iOjMsInR5cGUiOiJidXJuIiwiZm9ybWF0IjoiNTEwMTI0IHtkZF9sfS97TU1fbH0ve3l5eXlfbH0ge2gyNF9sfTp7bW1fbH06e3NzfSB7ZnJhbWV9In1dfag/UrkAAABEcWJveAEAAAEAAgACAAAAQwAAAAAAAAeAAAAEOAAAAAAAAA4QAAAAEGdCACqWNUDwBE/LNwEBAQIAAAAEaM48gJHVZbQAAAAwcWJveAEAAAEAAQABAAAAQQAAAAAAAH0AAAAAEAAAAAIAAAAAAAAAAhKQAABGdUv2");

		nameToTemplate.put("vb400-720p", "AAAB+XFib3gBAAAgAAAAAAAAAAAAAAAAAAAAAgAAAAAAAAAAAAAAIwAAAAAAAAAAAAAAAAAAAAAAAAAADQAAAQIAAVUAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAB7Im9wZXJhdG9yIjp7Im5hbWUiOiJ1bmtub3duIn0sImNvbmZpZ3VyYXRpb25PcGFxdWUiOnsiYnJlcSI6dHJ1ZSwic3dSZXYiOjB9LCJyZWNvcmRpbmdVdWlkIjoiMjg0ZWQ3NzktNzUzYy00ODNmLTk4YTUtZWVmYmQ5NzdjNGFmIiwidHJhY2tzIjpbeyJudW0iOjIsInR5cGUiOiJ2aWRlbyIsImlucHV0Ijoic2Vuc29yLWludCJ9LHsibnVtIjoxLCJ0eXBlIjoiYXVkaW8iLCJpbnB1dCI6Im1pYy1pbnQiLCJjaGFubmVscyI6IklpIn0seyJudW0iOjMsInR5cGUiOiJidXJuIiwiZm9ybWF0IjoiNTEwMTI0IHtkZF9sfS97TU1fbH0ve3l5eXlfbH0ge2gyNF9sfTp7bW1fbH06e3NzfSB7ZnJhbWV9In1dfUhpaukAAABEcWJveAEAAAEAAgACAAAAQwAAAAAAAAUAAAAC0AAAAAAAAA4QAAAAD2dCAB+WNUCgC3TcBAQECAAAAARozjyAAMau2TkAAAAwcWJveAEAAAEAAQABAAAAQQAAAAAAAH0AAAAAEAAAAAIAAAAAAAAAAhKQAABGdUv2");
	}

	// Writes the samples of srcFile into one or more MP4 files; a new file is started
	// at each CTS discontinuity, and the given headers are offered first to each file.
	private void buildReconstructedMp4Files(long length, Date startTime, List<QBoxDataChunk> headers, long ctsOffset) throws IOException {
		// Writer state is reset here so that each source file in folder mode starts its own
		// numbering and list.
		outputFiles = new ArrayList<>();
		fileIndex = 1;

		// Last CTS seen for each stream id. It is cleared at every split, so the new fragment
		// starts with no history.
		HashMap<Integer, Long> lastCtsByStream = new HashMap<>();

		scanFile(srcFile, (QBoxDataChunk ch) -> {
			try {
				QBoxHeader hdr = ch.getQboxHeader();
				// PSS headers and meta boxes in the source are skipped because the headers list
				// supplies them. Footers and samples pass through.
				if ( !hdr.isPssHeader() && !hdr.hasSampleMetaInfo() ) {
					if ( hdr.hasSampleCts() ) {
						long cts = hdr.getSampleCts();
						int streamId = hdr.getSampleStreamId();
						Long lastCts = lastCtsByStream.get(streamId);
						// A CTS drop on any stream splits the output: for example, stream 2 going
						// from 900_000 to 0 closes the current fragment. An equal CTS does not
						// split.
						if ( lastCts != null && lastCts > cts ) {
							System.out.println("CTS discontinuity in file " + lastCts + "->" + cts);
							// Closing before the lazy creation below means the chunk that caused
							// the split becomes the first sample of the next fragment.
							flushAndCloseFile();
							lastCtsByStream.clear();
						}
						lastCtsByStream.put(streamId, cts);
					}
					if ( mp4 == null ) {
						mp4 = new Mp4RecoveryProcessor(FileType.MP4, (int) length, startTime, null, true);
						File f = new File(FileUtil.appendToFilename(srcFile.getPath(), "-recovered" + fileIndex));
						++fileIndex;
						outputFiles.add(f);
						// The local file is opened through the file store; an unavailable store is
						// rethrown as an IOException.
						out = ExclusiveFileStoreFile.createLocal(f);
						try {
							os = out.write();
						} catch (FileStoreUnavailableException e) {
							throw new IOException(e);
						}
						// The headers are offered before any sample of this fragment, so each
						// fragment carries its own header and meta.
						for ( QBoxDataChunk fhdr : headers ) mp4.offer(fhdr);
					}
					try {
						// The CTS shift changes the chunk's own header in place before it is
						// offered.
						if ( ctsOffset != 0 ) {
							if ( ch.getQboxHeader().hasSampleCts() ) {
								ch.getQboxHeader().setSampleCts(ch.getQboxHeader().getSampleCts() + ctsOffset);
							}
							if ( ch instanceof PssFooterDataChunk ) {
								QBoxPssFooter ftr = ((PssFooterDataChunk)ch).getPssHeader();
								Range<Long> range = ftr.getCtsRange();
								ftr.setCtsRange(new Range<>(range.getStart() - ctsOffset, range.getStop()));
							}
						}
						mp4.offer(ch);
					} catch (IOException e) {
						// Consumer cannot throw checked exceptions, so IOExceptions are wrapped in
						// Error. The Error passes out of scanFile and reaches main, which exits
						// with code 1.
						throw new Error(e);
					}
				}

				// Runs after every chunk, including skipped ones, so output is written as it is
				// produced. It does nothing while no fragment is open.
				flush();
			} catch ( IOException e ) {
				throw new Error(e);
			}
		});

		// Closes the last open fragment once the scan ends.
		flushAndCloseFile();
	}

	/**
	 * endOfChunks comes before the final flush so any closing data is drained. mp4 is then cleared
	 * so the next chunk opens a new fragment, and the stream and file are closed.
	 */
	private void flushAndCloseFile() throws IOException {
		if ( mp4 != null ) {
			mp4.endOfChunks();
			flush();
			mp4 = null;

			IoUtil.close(os, out);
		}
	}

	/**
	 * First appends the queued output chunks, then writes each fixup at its absolute offset. A
	 * write that makes no progress raises an IOException instead of looping forever.
	 */
	private void flush() throws IOException {
		if ( mp4 != null ) {
			DataChunk dc;
			while ( (dc = mp4.poll()) != null ) {
				os.write(dc.getData());
			}
			// write any fixup data
			ByteBufferAtOffset bbAtOffset;
			while ( (bbAtOffset = mp4.pollFixup()) != null ) {
				os.position(bbAtOffset.offset);
				while ( bbAtOffset.data.hasRemaining() ) {
					int written = os.write(bbAtOffset.data);
					if ( written <= 0 )
						throw new IOException("Failed to seekably write anything to file");
				}
			}
		}
	}

	/**
	 * With a template header it parses those bytes back into a QBox and edits the PSS header from
	 * it. Without one it starts a new header at file version 3 and sets the video and audio
	 * standards when the matching flag checks pass. It then sets the stream flags and both start
	 * times.
	 */
	private PssHeaderDataChunk constructPssHeader(QBoxDataChunk templateHeader, boolean hasVideo, boolean hasAudio, Date recordingStartTime, Date startTime, String fixOperator) throws MalformedQBoxException {
		System.out.println("Reconstructing PSS header");
		QBoxPssHeader pssHeader;
		if ( templateHeader != null ) {
			QBox qbox = QBoxReader.readQBoxContainer(templateHeader.getData());
			pssHeader = qbox.getPssHeader();
		} else {
			pssHeader = new QBoxPssHeader();
			// grab a few defaults
			pssHeader.setFileVersion(3);
			if ( pssHeader.containsVideoFlag() ) pssHeader.setVStd((short) VideoStd.DV_720P_25.value);
			if ( pssHeader.containsAudioFlag() ) pssHeader.setAStd((short) AudioStd.MP2.value);
		}

		pssHeader.setVideoEnabled(hasVideo);
		pssHeader.setAudioEnabled(hasAudio);
		pssHeader.setRecordingStartTimeMillis(recordingStartTime.getTime());
		pssHeader.setFileStartTimeMillis(startTime.getTime());

		// Only makeTemplate passes an operator. This replaces the operator and resets
		// configurationOpaque, keeping only its breq value, then re-serialises the extra data as
		// UTF-8 JSON.
		if ( fixOperator != null ) {
			QBoxPssHeaderExtraData extraData = pssHeader.decodeExtraData();
			extraData.operator = new DeviceOperatorMetadata(fixOperator, null);
			if ( extraData.configurationOpaque != null ) {
				Boolean breq = extraData.configurationOpaque.breq;
				extraData.configurationOpaque = new DeviceConfigurationMetadata();
				extraData.configurationOpaque.breq = breq;
			}
			pssHeader.setJson(MetadataGsonBuilder.createSimpleGson().toJson(extraData).getBytes(StandardCharsets.UTF_8));
		}

		QBoxHeader qbh = new QBoxHeader();
		// The box size is the PSS header's byte length plus 24.
		qbh.setBoxSize(pssHeader.getByteLength() + 24);
		qbh.enableBoxFlag(32, true);
		qbh.setVersion(1);
		QBox headerQbox = new QBox();
		headerQbox.setHeader(qbh);
		headerQbox.setPssHeader(pssHeader);
		headerQbox.rebuildData();
		// rebuildData must run first, because getOffsetToNextQBox sizes the buffer the box is
		// written into.
		byte[] headerQboxBytes = new byte[headerQbox.getOffsetToNextQBox()];
		headerQbox.write(headerQboxBytes);

		return new PssHeaderDataChunk(headerQboxBytes, headerQbox);
	}

	/**
	 * Reads the file in 64 KiB blocks, trimming the last partial block, and feeds each block to a
	 * PssQBoxProcessor in recovery mode. Parsed chunks are drained after every read and passed to
	 * the handler in file order. Chunks that are not qbox chunks are dropped, and a zero-byte read
	 * offers nothing but still drains.
	 */
	private void scanFile(File f, Consumer<QBoxDataChunk> qboxHandler) throws IOException {
		System.out.println("Scanning " + f);
		PssQBoxProcessor pqp = new PssQBoxProcessor();
		pqp.setRecoveryMode(true);
		try ( FileInputStream fis = new FileInputStream(f); ) {
			while ( true ) {
				byte[] data = new byte[64 * 1024];
				int result = fis.read(data, 0, data.length);
				if ( result < 0 ) break;
				if ( result > 0 ) {
					if (result != data.length) data = Arrays.copyOf(data, result);
					pqp.offer(new DataChunk(data));
				}
				// scan processed data
				DataChunk c;
				while ( (c = pqp.poll()) != null ) {
					if ( c instanceof QBoxDataChunk ) qboxHandler.accept((QBoxDataChunk) c);
				}
			}
		}
	}

	/**
	 * Same handling as scanFile, but the whole byte array is offered in one chunk and drained
	 * once.
	 */
	private void scanData(byte[] srcData, Consumer<QBoxDataChunk> qboxHandler) throws IOException {
		System.out.println("Scanning template");

		PssQBoxProcessor pqp = new PssQBoxProcessor();
		pqp.setRecoveryMode(true);

		pqp.offer(new DataChunk(srcData));

		DataChunk c;
		while ( (c = pqp.poll()) != null ) if ( c instanceof QBoxDataChunk ) qboxHandler.accept((QBoxDataChunk) c);
	}
}
