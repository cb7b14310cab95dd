/*
 * Serves as a snapshot step in an upgrade chain: it supplies the full creation DDL for a database,
 * read from a resource found through a given class, and then points to an optional upgrader that
 * runs after the snapshot. Fingerprint queries, schema updates and the next-upgrader lookup route
 * to that follow-on upgrader when one is set, so the snapshot and its successor report as one
 * step.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.manager.hibernate.SchemaCheckpoint;

import java.io.IOException;
import java.io.InputStream;
import java.util.List;

/**
 * <p>DatabaseSnapshotFromResourceUpgrader class.</p>
 *
 */
public class DatabaseSnapshotFromResourceUpgrader extends AbstractUpgrader implements DatabaseSnapshotUpgrader {

	protected static final String[] EMPTY = new String[0];

	/**
	 * Resource lookup goes through this class, so a name without a leading slash resolves relative
	 * to that class's package.
	 */
	private Class<?> snapshotDdlResourceClass;
	private String snapshotDdlResourceName;
	private Upgrader postSnapshotUpgrader;

	/**
	 * <p>Constructor for DatabaseSnapshotFromResourceUpgrader.</p>
	 *
	 * @param snapshotDdlResourceClass a {@link java.lang.Class} object
	 * @param snapshotDdlResourceName a {@link java.lang.String} object
	 */
	public DatabaseSnapshotFromResourceUpgrader(Class<?> snapshotDdlResourceClass,String snapshotDdlResourceName) {
		this.snapshotDdlResourceClass = snapshotDdlResourceClass;
		this.snapshotDdlResourceName = snapshotDdlResourceName;
	}

	/** {@inheritDoc} */
	@Override
	public DatabaseSnapshotUpgrader getNextSnapshot() {
		// Returns itself, so a caller asking for the next snapshot gets this snapshot step.
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public Upgrader getNextUpgrader() {
		return postSnapshotUpgrader;
	}
	

	/** {@inheritDoc} */
	@Override
	public void setNextUpgrader(ComposableUpgrader upgrader) {
		postSnapshotUpgrader = upgrader;
	}
	
	/** {@inheritDoc} */
	@Override
	public List<String> getDatabaseCreationDdl() throws IOException {
		// Try-with-resources closes the stream whether parsing succeeds or fails; a missing
		// resource surfaces as an IOException instead of a null stream reaching the parser.
		try(InputStream resourceStream = snapshotDdlResourceClass.getResourceAsStream(snapshotDdlResourceName)) {
			if( resourceStream == null ) {
				throw new IOException("Database snapshot resource " + snapshotDdlResourceName + " not found");
			}
			SchemaCheckpoint checkpoint = SchemaCheckpoint.parseFromFile(resourceStream);
			return checkpoint.getDdl();
		}
	}
	
	/** {@inheritDoc} */
	@Override
	public String getSnapshotFingerprint() {
		return nextFingerprint;
	}
	
	/** {@inheritDoc} */
	@Override
	public String getTargetFingerprint() {
		// With no follow-on upgrader the target is the snapshot's own fingerprint.
		if( postSnapshotUpgrader != null ) {
			return postSnapshotUpgrader.getTargetFingerprint();
		}
		return nextFingerprint;
	}
	
	/** {@inheritDoc} */
	@Override
	public void setSchema(Schema oldSchema,Schema newSchema) {
		super.setSchema(oldSchema,newSchema);
		this.oldSchema = oldSchema;
		this.newSchema = newSchema;
		if( postSnapshotUpgrader != null ) {
			postSnapshotUpgrader.setSchema(oldSchema,newSchema);
		}
	}

}
