/*
 * A command-line tool that converts a PSS file to MP4. It feeds the file in 4096-byte chunks
 * through a DownloadPipe that writes to a local destination file. After the pipe shuts down, it
 * prints the qbox header, the video info as pretty JSON without its digest and qboxHeader fields,
 * and the number of bytes written.
 */
package com.albenex.pss.mediaserver.video;

import com.albenex.pss.manager.logic.PssFileType;
import com.albenex.pss.manager.logic.download.DownloadPipe;
import com.albenex.pss.manager.logic.filestore.ExclusiveFileStoreFile;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.GeoFixEntry;
import com.albenex.pss.manager.model.VideoDownloadInfo;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileInputStream;
import java.util.List;

import org.apache.commons.cli.CommandLine;
import org.apache.commons.cli.DefaultParser;
import org.apache.commons.cli.Options;
import org.apache.commons.io.FilenameUtils;
import org.bouncycastle.util.Arrays;

public class PssToMp4 {

	/**
	 * Marks user-facing errors, which main prints without a stack trace.
	 */
	public static class UserException extends Exception {
		private static final long serialVersionUID = -3729029384076247898L;
		public UserException(String message) {
			super(message);
		}
	}
	
	public static void convert(
			File src, File dest) throws Exception {
		
		if (!src.isFile()) 
			throw new UserException("Cannot find file " + src);

		DownloadPipe pipe = null;
		try {
			try (FileInputStream input = new FileInputStream(src)) {
				// The PSS file type is chosen from the source file name.
				PssFileType fileType = PssFileType.fromFileName(src.getName());
				// The progress and warning callbacks do nothing, and the output goes to dest
				// through a local exclusive file store file.
				pipe = DownloadPipe.create(fileType, null, false, progress -> {}, warning -> {}, ExclusiveFileStoreFile.createLocal(dest), 
						src.length(), null, null, null, null, dest.getName(), GeoFixEntry.GeoLocationSource.USER, null, false);
				while (true) {
					// A short final read is trimmed, so feed always gets an array holding exactly
					// the bytes read.
					byte[] data = new byte[4096];
					int len = input.read(data);
					if (len < 0) {
						// A negative read count means end of file; bytesExhausted tells the pipe
						// that no more data will come.
						pipe.bytesExhausted();
						break;
					}
					if (len != data.length)
						data = Arrays.copyOf(data, len);
					pipe.feed(data);
				}
			}
		}
		finally {
			// The pipe is shut down even when reading fails; the exception then still propagates.
			if (pipe != null)
				pipe.shutdown();
		}
		
		VideoDownloadInfo vdi = pipe.getVideoInfo(true);
		Gson gson = MetadataGsonBuilder.createPrettyWebApiGson(false);
		// The digest and qboxHeader fields are removed from the JSON tree; the header is printed
		// on its own line just below.
		JsonElement je = gson.toJsonTree(vdi);
		((JsonObject) je).remove("digest");
		((JsonObject) je).remove("qboxHeader");
		
		System.out.println(vdi.getQboxHeader());
		System.out.println(gson.toJson(je));
		System.out.println("Length: " + pipe.getBytesWrittenToStorage());
		System.out.println();
		System.out.println("PSS file converted successfully to " + dest);
	}		

	public static void main(String[] args) {
        try {
            CommandLine options = new DefaultParser().parse(new Options(), args);
            List<String> arguments = options.getArgList();
            // Takes one or two positional arguments, since no options are defined.
            if (arguments.size() != 2  &&  arguments.size() != 1)
                throw new UserException("Usage PssToMp4 <src-pss-file> [<dest-mp4-file>]");
    		File src = new File(arguments.get(0));
    		File dest;
    		if (arguments.size() == 2)
    			dest = new File(arguments.get(1));
    		else {
    			// The default dest keeps the source path and swaps the extension, so
    			// /data/clip.pss becomes /data/clip.mp4.
    			dest = new File(FilenameUtils.removeExtension(src.getAbsolutePath()) + ".mp4");
    		}
    		convert(src, dest);
        }
        catch (UserException e) {
            System.err.println(e.getMessage());
        } 
        catch (Throwable t) {
            System.err.println(t.getMessage());
            t.printStackTrace(System.err);
        }
	}
}
