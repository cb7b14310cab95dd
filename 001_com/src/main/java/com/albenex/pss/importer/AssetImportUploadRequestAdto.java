/*
 * Upload request for an existing import session, adding maps of last-modified times and file
 * names.
 */
package com.albenex.pss.importer;

import java.util.Map;

public class AssetImportUploadRequestAdto extends AssetImportSessionRequestAdto {

	public Map<String, Long> lastModifiedMap;

	public Map<String, String> fileNameMap;

	public AssetImportUploadRequestAdto() {
		super();
	}

	public AssetImportUploadRequestAdto(String id) {
		this.id = id;
	}

}
