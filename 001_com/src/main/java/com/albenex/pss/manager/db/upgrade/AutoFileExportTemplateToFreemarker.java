/*
 * Rewrites the automatic file export path and name templates stored in settings from brace
 * placeholders such as {DEV_SERIAL} into FreeMarker ${...} expressions. The pre-upgrade step reads
 * both values into fields before the schema change. The post-upgrade step converts each non-null
 * value with convertTemplate and queues an update only when the text changed.
 */
package com.albenex.pss.manager.db.upgrade;

import com.albenex.pss.manager.schema.AbstractUpgrader;
import com.albenex.pss.manager.schema.Sql;
import com.albenex.pss.util.StringUtil;

import java.sql.SQLException;

public class AutoFileExportTemplateToFreemarker extends AbstractUpgrader {

	private static final String EXPORT_SIGN = "{EXPORT_SIGN}";
	private static final String DEVICE_SERIAL = "{DEV_SERIAL}";
	private static final String RECORDING_DATE_TIME = "{REC_DATE_TIME}";
	private static final String FILE_DATE_TIME = "{FILE_DATE_TIME}";
	private static final String FILE_INDEX = "{FILE_INDEX}";
	private static final String FILE_NAME = "{FILE_NAME}";
	private static final String FILE_URN = "{FILE_URN}";
	private static final String OPERATOR = "{OPERATOR}";

	/**
	 * Both fields stay null if settings has no row or the stored column is null. Only the first
	 * row the query returns is read, and a null value skips conversion.
	 */
	private String autoFileExportPath;
	private String autoFileExportName;

	@Override
	public void doPreUpgradeOperations(Sql sql) throws SQLException {

		sql.addQuery("select auto_file_export_path, auto_file_export_name from settings", rs -> {
			if (rs.next()) {
				autoFileExportPath = rs.getString(1);
				autoFileExportName = rs.getString(2);
			}
		});

		super.doPreUpgradeOperations(sql);
	}

	@Override
	public void doPostUpgradeOperations(Sql sql) throws SQLException {

		if (autoFileExportPath != null) {
			String autoFileExportTemplateConverted = convertTemplate(autoFileExportPath);
			// The comparison ignores case, so an update is queued only when a placeholder was
			// replaced. The update has no WHERE clause, so it writes every settings row.
			if (!autoFileExportPath.equalsIgnoreCase(autoFileExportTemplateConverted)) {
				var stmt = sql.addPreparedExecute("update settings set auto_file_export_path = ?");
				stmt.setString(1, autoFileExportTemplateConverted);
			}
		}

		if (autoFileExportName != null) {
			String autoFileExportTemplateConverted = convertTemplate(autoFileExportName);
			if (!autoFileExportName.equalsIgnoreCase(autoFileExportTemplateConverted)) {
				var stmt = sql.addPreparedExecute("update settings set auto_file_export_name = ?");
				stmt.setString(1, autoFileExportTemplateConverted);
			}
		}

		super.doPostUpgradeOperations(sql);
	}

	/**
	 * Applies the eight placeholder replacements one after another and returns the result; text
	 * with no placeholders comes back unchanged. Example: "{DEV_SERIAL}_{FILE_INDEX}" becomes
	 * "${export.videoFile.device.serialNumber}_${export.videoFile.indexInRecording}", and
	 * {OPERATOR} becomes a sanitized username expression.
	 */
	private String convertTemplate(String term) {

		if (term.contains(EXPORT_SIGN)) {
			term = StringUtil.replace(term, EXPORT_SIGN, "${export.exportJob.signature}");
		}

		if (term.contains(DEVICE_SERIAL)) {
			term = StringUtil.replace(term, DEVICE_SERIAL, "${export.videoFile.device.serialNumber}");
		}

		if (term.contains(RECORDING_DATE_TIME)) {
			term = StringUtil.replace(term, RECORDING_DATE_TIME, "${recordingDateTime}");
		}

		if (term.contains(FILE_DATE_TIME)) {
			term = StringUtil.replace(term, FILE_DATE_TIME, "${export.videoFile.recordingStartTimeStamp}");
		}

		if (term.contains(FILE_INDEX)) {
			term = StringUtil.replace(term, FILE_INDEX, "${export.videoFile.indexInRecording}");
		}

		if (term.contains(FILE_NAME)) {
			term = StringUtil.replace(term, FILE_NAME, "${export.videoFile.name}");
		}

		if (term.contains(FILE_URN)) {
			term = StringUtil.replace(term, FILE_URN, "${export.videoFile.urn}");
		}

		if (term.contains(OPERATOR)) {
			term = StringUtil.replace(term, OPERATOR, "${export.sanitized(operator.username)}");
		}

		return term;
	}
}
