/*
 * Response to a chunked import request: the session id plus, for each file in the upload session,
 * its ids, name and chunk list. from builds it by converting every UploadFile through
 * AssetImportChunkedResponseFileInfoAdto.from, in the order getFiles returns them.
 */
package com.albenex.pss.importer;

import com.albenex.pss.importer.chunked.UploadFile;
import com.albenex.pss.importer.chunked.UploadSession;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.ArrayList;
import java.util.List;

@Schema(name="AssetImportChunkedResponse")
public class AssetImportChunkedResponseAdto {

	public String sessionId;
	
	public List<AssetImportChunkedResponseFileInfoAdto> files = new ArrayList<>();

	public AssetImportChunkedResponseAdto(String sessionId) {
		super();
		this.sessionId = sessionId;
	}
	
	public void addFile(AssetImportChunkedResponseFileInfoAdto file) {
		this.files.add(file);
	}

	public static AssetImportChunkedResponseAdto from(UploadSession uploadSession) {
		// The session id is read from the import session held by the upload session.
		AssetImportChunkedResponseAdto response = new AssetImportChunkedResponseAdto(uploadSession.getImportSession().id);
		
		for (UploadFile file : uploadSession.getFiles()) {
			AssetImportChunkedResponseFileInfoAdto fileInfo = AssetImportChunkedResponseFileInfoAdto.from(file);
			response.addFile(fileInfo);
		}
		return response;
	}

}
