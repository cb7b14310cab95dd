package com.albenex.pss.manager.model;

import com.albenex.pss.manager.clientserver.ServerConnectionException;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Data directories whose permissions must be fixed before the server can run, which an
 * administrator must first confirm (see OsUtil and the --confirm-fix-permissions option).
 */
public class DirectoryPermissionException extends ServerConnectionException {

	private static final long serialVersionUID = 1L;

	/**
	 * The list passed in, not a copy: getBadDirs returns the same object.
	 */
	private final ArrayList<File> badDirs;

	public DirectoryPermissionException(ArrayList<File> badDirs) {
		// The message is built once from the list, e.g. "[/data/a, /data/b]". Later changes to the
		// list show in getBadDirs but not in the message.
		super(ConErr.DIR_PERMISSION_ERROR, "Permissions must be fixed on " + badDirs);
		this.badDirs = badDirs;
	}

	public List<File> getBadDirs() {
		return badDirs;
	}
}
