package com.albenex.pss.manager.schema;

import java.io.IOException;
import java.util.List;

/**
 * <p>DatabaseSnapshotUpgrader interface.</p>
 *
 */
public interface DatabaseSnapshotUpgrader extends Upgrader {

	/**
	 * <p>getDatabaseCreationDdl.</p>
	 *
	 * @return a {@link java.util.List} object
	 * @throws java.io.IOException if any.
	 */
	public List<String> getDatabaseCreationDdl() throws IOException;
	
	/**
	 * <p>getSnapshotFingerprint.</p>
	 *
	 * @return a {@link java.lang.String} object
	 */
	public String getSnapshotFingerprint();

	/**
	 * <p>getNextUpgrader.</p>
	 *
	 * @return a {@link com.albenex.pss.manager.schema.Upgrader} object
	 */
	public Upgrader getNextUpgrader();

}
