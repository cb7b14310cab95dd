/*
 * Decides once, when constructed, whether an export gets an overlay image and in what format, then
 * gives out temporary access to that image on request. A non-null attachment is used whenever the
 * caller enables the overlay. Otherwise a fixed-name PNG in the web branding directory is used,
 * but only if it exists on disk. If neither applies, the overlay stays disabled.
 */
package com.albenex.pss.manager.export;

import com.albenex.pss.manager.logic.filestore.FileStoreTempAccess;
import com.albenex.pss.manager.logic.filestore.FileStoreUnavailableException;
import com.albenex.pss.manager.logic.filestore.LockedFileStoreFile;
import com.albenex.pss.manager.model.AttachedFile;
import com.albenex.pss.manager.model.Logic;

import java.io.File;
import java.io.IOException;
import java.util.Locale;

import org.apache.commons.io.FilenameUtils;

public class ExportOverlay {

	private final Logic logic;
	private boolean enabled;
	private ExportOverlay.Format format;
	private AttachedFile attachment;
	private File defaultOverlay;


	public enum Format {
		APNG,
		PNG,
		UNKNOWN;

		/**
		 * The extension is lower-cased with the root locale, so "PNG" and "png" both give PNG. A
		 * null or unrecognised extension gives UNKNOWN rather than an error.
		 */
		private static Format fromExtension(String extension) {
			if (extension == null) return UNKNOWN;
			extension = extension.toLowerCase(Locale.ROOT);
			switch (extension) {
				case "png": 	return PNG;
				case "apng": 	return APNG;
				default:		return UNKNOWN;
			}
		}

		public boolean isStill() {
			return this == PNG;
		}
	}


	public ExportOverlay(Logic logic, boolean enabled, AttachedFile attachment) {
		this.logic = logic;

		// When the caller passes false, every field except logic stays unset, so isEnabled is
		// false and getFormat returns null.
		if (enabled) {
			if (attachment == null) {
				defaultOverlay = new File(logic.themeResourceLogic().getWebBrandingDir() + File.separator + "export-overlay.png");
				if (defaultOverlay.exists()) {
					format = Format.fromExtension(FilenameUtils.getExtension(defaultOverlay.getName()));
					this.enabled = enabled;
				}
				else {
					this.enabled = false;
				}
			}
			else {
				this.attachment = attachment;
				format = Format.fromExtension(FilenameUtils.getExtension(attachment.getOriginalFileName()));
				this.enabled = true;
			}
		}
	}


	public boolean isEnabled() {
		return enabled;
	}

	public Format getFormat() {
		return format;
	}


	public FileStoreTempAccess getTempAccess() throws FileStoreUnavailableException, IOException {

		// Callers must handle the null returned for a disabled overlay.
		if (!enabled) return null;	// no overlay

		// The locked wrapper is closed when this block exits, after getTempAccessTakingLock has
		// run, so only the returned access outlives the call.
		try (LockedFileStoreFile overlayFile = (attachment != null) ? logic.getLockedFileStoreFile(attachment, true) :  	// use overlay specified on the report
												LockedFileStoreFile.createLocal(defaultOverlay)) {						// use branding overlay
			return overlayFile.getTempAccessTakingLock();

		}
	}

}
