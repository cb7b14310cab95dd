package com.albenex.pss.manager.model;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data directories whose permissions must be fixed before the server can run, which an
 * administrator must first confirm (see OsUtil and the --confirm-fix-permissions option).
 */
public class DirectoryPermissionException extends Exception {

	private static final long serialVersionUID = 1L;

	private final ArrayList<File> badDirs;

	public DirectoryPermissionException(ArrayList<File> badDirs) {
		super("Permissions must be fixed on " + badDirs);
		this.badDirs = badDirs;
	}

	public List<File> getBadDirs() {
		return badDirs;
	}
}
