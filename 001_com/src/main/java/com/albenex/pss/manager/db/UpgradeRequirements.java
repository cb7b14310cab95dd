/*
 * Records whether the database schema must be created or upgraded, along with the fingerprints,
 * schemas, upgrader and previous application version that the work needs. Instances come only from
 * three static factories. none() leaves both flags false, forCreateSchema sets createRequired, and
 * forUpgradeSchema sets upgradeRequired. Every field is public and mutable after creation. A
 * caller that cannot do the work itself calls throwIfUpgradeRequired to turn either flag into a
 * SchemaUpgradeFailed.
 */
package com.albenex.pss.manager.db;

import com.albenex.pss.manager.hibernate.SchemaUpgradeFailed;
import com.albenex.pss.manager.schema.Schema;
import com.albenex.pss.manager.schema.Upgrader;

/**
 * Holds whether a schema create or upgrade is required, together with what is needed to
 * carry it out.
 */
public class UpgradeRequirements {
	public boolean upgradeRequired;
	public String currentFingerprint;
	public Upgrader upgrader;
	public String previousApplicationVersion;
	public boolean createRequired;
	public String newFingerprint;

	/**
	 * Private so that instances are built only through the factories below.
	 */
	private UpgradeRequirements() {
	}

	/**
	 * The upgrade flag is checked first, so if both flags are set, the upgrade message wins. A
	 * create failure passes null as the previous version because there is none.
	 */
	public void throwIfUpgradeRequired() throws SchemaUpgradeFailed {
		if (upgradeRequired) {
			throw new SchemaUpgradeFailed(
				"Cannot upgrade schema on this node", previousApplicationVersion,
				newFingerprint);
		}
		if (createRequired) {
			throw new SchemaUpgradeFailed("Cannot create schema on this node", null,
				newFingerprint);
		}
	}

	public boolean isCreateOrUpgradeRequired() {
		return upgradeRequired || createRequired;
	}

	public Schema currentSchema;
	public Schema newSchema;

	/**
	 * Also the starting point for both other factories, which then set their flag and fields on
	 * the empty result.
	 */
	public static UpgradeRequirements none() {
		return new UpgradeRequirements();
	}

	public static UpgradeRequirements forCreateSchema(final String newFingerprint,
		Schema newSchema) {
		UpgradeRequirements result = UpgradeRequirements.none();
		result.createRequired = true;
		result.newSchema = newSchema;
		result.newFingerprint = newFingerprint;
		return result;
	}

	public static UpgradeRequirements forUpgradeSchema(final String newFingerprint,
		final String currentFingerprint, Schema newSchema, Schema currentSchema,
		Upgrader upgrader, String previousApplicationVersion) {
		UpgradeRequirements result = UpgradeRequirements.none();
		result.upgradeRequired = true;
		result.newFingerprint = newFingerprint;
		result.newSchema = newSchema;
		result.currentFingerprint = currentFingerprint;
		result.currentSchema = currentSchema;
		result.upgrader = upgrader;
		result.previousApplicationVersion = previousApplicationVersion;
		return result;
	}
}
