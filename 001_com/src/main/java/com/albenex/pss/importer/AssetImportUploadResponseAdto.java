/*
 * Reply to an upload step: session id, job signature, import path, job state and failure reason.
 * buildErrorResponse fills a FAILED reply from an exception.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.model.ImportJob;
import com.albenex.pss.manager.util.ExceptionUtil;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="AssetImportUploadResponse")
public class AssetImportUploadResponseAdto {

	@Schema(description="The import session id - is not the same as import job ID")
	public String id;

	@Schema(description="The import job signature")
	public String signature;

	@Schema(description="The import path")
	public String path;

	@Schema(description="The import job state")
	public ImportJob.ImportJobState state;

	@Schema(description="Failure reason, if any")
	public String reason;

	/**
	 * Takes the reason from ExceptionUtil.getSanitisedMessage and sets signature to the fixed text
	 * "<error>"; path is left null.
	 */
	public static AssetImportUploadResponseAdto buildErrorResponse(String id, Throwable e) {
		AssetImportUploadResponseAdto adto = new AssetImportUploadResponseAdto();

		adto.id = id;
		adto.state = ImportJob.ImportJobState.FAILED;
		adto.reason = ExceptionUtil.getSanitisedMessage(e, null);
		adto.signature = "<error>";

		return adto;
	}

}
