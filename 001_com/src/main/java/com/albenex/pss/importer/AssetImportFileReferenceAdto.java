/*
 * Describes a referenced file for import by path, name and device, plus the target file space it
 * is moved to, a recording id that groups files, and an optional subfolder.
 */
package com.albenex.pss.importer;

import io.swagger.v3.oas.annotations.Hidden;
import io.swagger.v3.oas.annotations.media.Schema;

public class AssetImportFileReferenceAdto {
	@Schema(description = "The referenced path of the file to import")
	public String path;

	@Schema(description = "The name of the file to import")
	public String filename;
	
	@Schema(description = "The device identifier for the file to import")
	public String deviceId;
	
	@Schema(description = "The path to the target file space to be used during import. The referenced file will be moved to here. The file space should already exist. The file space should be located on the same drive as the referenced file.")
	public String targetFileSpacePath;
	
	@Schema(description = "A recording identifier for the import. Files with the same recordingId are grouped together.")
	public String recordingId;
	
	@Schema(description = "The subfolder to be used during import. Only applicable for multiAsset imports. The referenced file will be placed in the named sub folder within the event folder. For example, Stream0")
	public String subFolder;
	
	/**
	 * Hidden fields are left out of the published API schema, so clients see no documentation for
	 * movedToPath or importJobSignature.
	 */
	@Hidden
	public String movedToPath;
	
	@Hidden
	public String importJobSignature;

}
