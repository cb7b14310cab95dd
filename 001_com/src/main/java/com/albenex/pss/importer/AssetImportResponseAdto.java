/*
 * Returns the import session id created for an import request.
 */
package com.albenex.pss.importer;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name="AssetImportResponse")
public class AssetImportResponseAdto {

	@Schema(description="Import session id - is not the same as import job ID")
	public String id;

}
