package com.albenex.pss.user.importer.tool.export;

/**
 * 
 * A fixed set of export styles used within the User Import Tool.
 */
public enum ExportStyle {
	/**
	 * SINGLE writes one flat file, SECTIONED one file with bracketed section markers, SPLIT four
	 * files inside a folder named after the file.
	 */
	SINGLE, SECTIONED, SPLIT;
}
