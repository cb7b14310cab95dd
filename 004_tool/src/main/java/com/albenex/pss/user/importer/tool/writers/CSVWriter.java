/*
 * Writes an optional header row and then every data row to a UTF-8 CSV file through opencsv,
 * creating missing parent directories first; write errors are logged rather than thrown.
 */
package com.albenex.pss.user.importer.tool.writers;

import com.albenex.pss.user.importer.tool.util.log.Log;

import java.io.File;
import java.io.IOException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

public class CSVWriter {

    private static final Log LOG = Log.makeLog();

    public static void writeOutputFile(final String[] headers, final List<String[]> data, final String filePath) {
		File csvFile = new File(filePath);
		File csvFileParent = csvFile.getParentFile();
		
		// A bare file name such as "out.csv" has no parent, so the directory step is skipped.
		if (csvFileParent != null) {
			csvFileParent.mkdirs();
		}
		
		// Closing both resources at the end flushes the rows; an existing file is overwritten, and
		// each row ends with CRLF.
		try (
			Writer writer = Files.newBufferedWriter(
					Paths.get(csvFile.getAbsolutePath()), StandardCharsets.UTF_8);

			com.opencsv.CSVWriter csvWriter = new com.opencsv.CSVWriter(writer,
				com.opencsv.CSVWriter.DEFAULT_SEPARATOR,
				com.opencsv.CSVWriter.DEFAULT_QUOTE_CHARACTER,
				com.opencsv.CSVWriter.DEFAULT_ESCAPE_CHARACTER,
				com.opencsv.CSVWriter.RFC4180_LINE_END)
		) {
			if (headers != null)
				csvWriter.writeNext(headers);

			// A null list throws NullPointerException, which this method does not catch.
			for (String[] rowValue : data) {
				csvWriter.writeNext(rowValue);
			}

			LOG.info("The file is ready in: " + csvFile.getAbsolutePath());

		} catch (IOException e) {
			LOG.error("An error has occurred while writing the CSV file: " + e.getMessage());
		}

		
	}

}
