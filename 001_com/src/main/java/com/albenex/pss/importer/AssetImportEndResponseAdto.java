/*
 * Result of ending an import: session id, job signature, path, job state, failure reason and one
 * result entry per media file. addResult converts an ImportMediaFile and appends it, while
 * buildErrorResponse produces a FAILED response with no results.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.importer.model.ImportMediaFile;
import com.albenex.pss.manager.util.ExceptionUtil;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

@Schema(name = "AssetImportEndResponse")
public class AssetImportEndResponseAdto {

	@Schema(description = "Import job session id")
	public String id;

	@Schema(description = "Import job signature")
	public String signature;

	@Schema(description = "Import path")
	public String path;

	@Schema(description = "The list of file import results")
	public List<AssetImportResultAdto> results = new ArrayList<>();

	@Schema(description = "Import job state")
	public ImportJob.ImportJobState state;

	@Schema(description = "Reason for import failure, if any")
	public String reason;

	/**
	 * The file's name goes into the result's path field, so path here is the media file name.
	 */
	public void addResult(ImportMediaFile file) {
		AssetImportResultAdto result = new AssetImportResultAdto();

		result.state = file.getState();
		result.path = file.getName();
		result.reason = file.getErrorMessage();

		results.add(result);
	}

	/**
	 * The reason is the message from ExceptionUtil.getSanitisedMessage, and signature is the fixed
	 * text "<error>" rather than a real job signature; path stays null.
	 */
	public static AssetImportEndResponseAdto buildErrorResponse(String id, Throwable e) {
		AssetImportEndResponseAdto adto = new AssetImportEndResponseAdto();

		adto.id = id;
		adto.state = ImportJob.ImportJobState.FAILED;
		adto.reason = ExceptionUtil.getSanitisedMessage(e, null);
		adto.signature = "<error>";

		return adto;
	}

}
