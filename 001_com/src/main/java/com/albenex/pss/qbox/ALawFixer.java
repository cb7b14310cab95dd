package com.albenex.pss.qbox;

import com.albenex.pss.util.Log;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Utility application to fix recorded files with bad G711 A-Law audio data.
 * 
 * Takes an input file. An output file will be generated with the bad audio data written over with valid
 * A-Law silence. No indexing, duration calculations, PssHeader rebuild etc. is performed.
 * 
 */
public class ALawFixer {

	/**
	 * Expects exactly two arguments, the damaged input file and a new output file; any other count
	 * only logs usage and returns.
	 */
	public static final void main(String[] args) throws IOException, MalformedQBoxException {
		if (args.length != 2) {
			Log.report("Usage: PssIndexer file outfile");
		} else {
			File infile = new File(args[0]);
			if(!infile.exists()) {
				Log.report("Infile doesn't exist: %s", infile.getPath());
				System.exit(-1);
			}
			File outfile = new File(args[1]);
			// Refuses to overwrite an existing output file, so the input can never be clobbered by
			// passing the same path twice.
			if(outfile.exists()) {
				Log.report("outfile already exists: not overwriting");
				System.exit(-1);
			}
			infile = infile.getCanonicalFile(); // deals with relative paths and ".." entries
			outfile= outfile.getCanonicalFile();
			ALawFixer fixer = new ALawFixer();
			fixer.fix(infile, outfile);
			Log.report("File %s fixed, output to %s", infile.getName(), outfile.getName());
		}
	}
	
	private void fix(File infile, File outfile) throws IOException, MalformedQBoxException {
		// Copies every qbox in order to the output; only G711 audio frames are altered, and any
		// other audio codec aborts the run with a partly written output file.
		try(QBoxReader r = new QBoxReader(infile); BufferedOutputStream os = new BufferedOutputStream(new FileOutputStream(outfile));) {
			QBox qbox;
			while ((qbox=r.readQBox())!=null) {
				if(qbox.isAudioFrame()) {
					if(qbox.isG711()) {
						fixAudioQbox(qbox);
					} else {
						throw new RuntimeException("Non G711 encoded audio detected. This program can only fix G711 A-Law encoded audio");
					}
				}
				qbox.write(os);
			}
		}
	}

	/**
	 * The fixing process is just a case of taking every 0x00 byte and replacing it with a 0xd5 byte.
	 * The CRC is then recalculated to take account of the modifications of the audio data. 
	 * @param qbox
	 */
	private void fixAudioQbox(QBox qbox) {
		byte bad = 0x00;
		byte good= (byte)0xd5;
		byte[] data = qbox.getData();
		// The first 24 bytes are the qbox header and are left untouched; only sample bytes after
		// it are rewritten.
		for(int x=QBoxConstants.QBOX_HEADER_BYTES; x < data.length; x++) { // iterate the sample data, bypass the qbox header
			data[x] = data[x] == bad ? good : data[x]; // copy the data, replacing 0x00 with 0xd5
		}
		qbox.setData(data); // set back to the qbox our new fixed version of the data
		// Must run after the data is changed, because write() appends the stored CRC rather than
		// computing it.
		qbox.recalculateCrc32(); // the CRC changes so we need to recalculate it.
	}

}
