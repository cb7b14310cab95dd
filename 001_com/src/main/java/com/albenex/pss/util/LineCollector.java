package com.albenex.pss.util;

import com.albenex.pss.manager.util.LineParser;

import java.io.OutputStream;

/**
 * Appends every parsed line to a shared StringBuilder, each followed by the platform line
 * separator.
 */
public class LineCollector extends LineParser {
	
	private final StringBuilder lines;

	/**
	 * Constructor that collects each parsed line into the given StringBuilder
	 * @param out the output stream passed on to the parser
	 * @param propLines StringBuilder to set the lines in to.
	 */
	public LineCollector(OutputStream out, StringBuilder propLines) {
		super(out);
		// The builder is held, not copied, so the caller sees lines as they arrive.
		lines = propLines;
	}

	@Override
	protected void parseLine(final String line) {
		lines.append(line);
		lines.append(System.lineSeparator());
	}
}
