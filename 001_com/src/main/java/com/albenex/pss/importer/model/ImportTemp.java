/*
 * Holds a temporary import file's signature and the file space chosen for it, and reports the
 * IMPORT_TEMP category so reservation code can place it. setFileSpaceAllocation must run before
 * getTempPath, which joins the space path with the signature into an absolute path.
 */
package com.albenex.pss.importer.model;

import com.albenex.pss.manager.model.FileSpaceReservable;
import com.albenex.pss.manager.model.filesystem.FileSpace;
import com.albenex.pss.manager.model.filesystem.Filesystem;

import java.nio.file.Path;
import java.nio.file.Paths;

public class ImportTemp implements FileSpaceReservable {

	private String signature;
	private FileSpace fileSpace;
	private Long size;
	private ImportJob importJob;

	public ImportTemp() {
	}

	public ImportTemp(String signature) {
		this.signature = signature;
	}

	@Override
	public Filesystem.FileSpaceCategory getFileSpaceCategory() {
		return Filesystem.FileSpaceCategory.IMPORT_TEMP;
	}

	@Override
	public void setFileSpaceAllocation(FileSpace fileSpace, Long size) {
		this.fileSpace = fileSpace;
		this.size = size;
	}

	@Override
	public FileSpace getFileSpace() {
		return fileSpace;
	}

	protected void setFileSpace(FileSpace fileSpace) {
		this.fileSpace = fileSpace;
	}

	@Override
	public Long getSize() {
		return size;
	}

	protected void setSize(Long size) {
		this.size = size;
	}

	//
	// The getPath for an import temp is simply the signature.
	//
	public String getPath() {
		return signature;
	}

	public String getSignature() {
		return signature;
	}

	public void setSignature(String signature) {
		this.signature = signature;
	}

	/**
	 * Example: a file space path of /data/tmp and signature abc gives /data/tmp/abc; a null
	 * fileSpace throws NullPointerException here.
	 */
	public Path getTempPath() {
		return Paths.get(fileSpace.getPath(), signature).toAbsolutePath();
	}

	public ImportJob getImportJob() {
		return importJob;
	}

	public void setImportJob(ImportJob importJob) {
		this.importJob = importJob;
	}

}
