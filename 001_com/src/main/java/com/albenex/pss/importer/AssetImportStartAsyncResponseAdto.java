/*
 * Reply to starting an asynchronous import, carrying session id fields, the job signature and the
 * numeric job id; published in the schema as AssetImportSessionResponse.
 */
package com.albenex.pss.importer;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "AssetImportSessionResponse")
public class AssetImportStartAsyncResponseAdto {

	@Schema(description = "The import session ID")
	public String id;

	@Schema(description = "The import session ID")
	public String sessionId;

	@Schema(description = "The import job signature")
	public String signature;

	@Schema(description = "The import job ID")
	public Long importJobId;

}
