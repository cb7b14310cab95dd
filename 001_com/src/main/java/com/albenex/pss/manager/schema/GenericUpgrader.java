/*
 * Acts as a one-step upgrader with a fixed target fingerprint: it is its own last upgrader and end
 * of chain, ignores chain and schema assignment, and runs no pre- or post-upgrade work. It reports
 * no renamed columns, no type changes and no repopulated tables, takes new-column defaults from
 * each column's own generic default, and refuses the other object-name queries.
 */
package com.albenex.pss.manager.schema;

/**
 * <p>GenericUpgrader class.</p>
 *
 */
public class GenericUpgrader implements Upgrader {

	private String targetFingerprint;

	/**
	 * <p>Constructor for GenericUpgrader.</p>
	 *
	 * @param targetFingerprint a {@link java.lang.String} object
	 */
	public GenericUpgrader(String targetFingerprint) {
		this.targetFingerprint = targetFingerprint;
	}

	/** {@inheritDoc} */
	@Override
	public Upgrader getLastUpgrader() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public void setCurrentChain(UpgraderChain chain,boolean resetFlag) {
	}

	/** {@inheritDoc} */
	@Override
	public Upgrader getEndOfChain() {
		return this;
	}

	/** {@inheritDoc} */
	@Override
	public void doPreUpgradeOperations(Sql sql) {
	}

	/** {@inheritDoc} */
	@Override
	public String getNewColumnDefault(Table table,Column column) {
		// Delegates to the column itself, since this upgrader holds no per-table default set.
		return column.genericNewColumnDefault();
	}

	/** {@inheritDoc} */
	@Override
	public void doPostUpgradeOperations(Sql sql) {
	}

	/** {@inheritDoc} */
	@Override
	public String getRenamedColumnName(Table table,Column newColumn) {
		// Null signals that the new column has no earlier name to rename from.
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public AlteredColumnType getAlteredColumnType(Table newTable,Column newColumn) {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfAddedObjects() {
		// Added, removed, reconstrained, reindexed, repermissioned and restructured name queries
		// each throw here.
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfReconstrainedTables() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfReindexedTables() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfRemovedObjects() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfRepermissionedObjects() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfRestructuredTables() {
		throw new UnsupportedOperationException();
	}

	/** {@inheritDoc} */
	@Override
	public String[] getNamesOfRepopulatedTables() {
		// Unlike the other name queries, this one answers with an empty array.
		return new String[0];
	}

	/** {@inheritDoc} */
	@Override
	public DatabaseSnapshotUpgrader getNextSnapshot() {
		return null;
	}

	/** {@inheritDoc} */
	@Override
	public String getTargetFingerprint() {
		return targetFingerprint;
	}

	/** {@inheritDoc} */
	@Override
	public void setSchema(Schema oldSchema, Schema newSchema) {
	}

}
