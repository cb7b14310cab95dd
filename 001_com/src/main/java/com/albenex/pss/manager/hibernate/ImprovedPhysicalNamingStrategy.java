package com.albenex.pss.manager.hibernate;

import org.hibernate.boot.model.naming.Identifier;
import org.hibernate.boot.model.naming.PhysicalNamingStrategyStandardImpl;
import org.hibernate.engine.jdbc.env.spi.JdbcEnvironment;

/**
 * Turns the logical names of tables, columns and sequences into lower-case underscore form, so
 * entity VideoFile gives table video_file and property fileSpaceId gives column file_space_id.
 */
public class ImprovedPhysicalNamingStrategy extends PhysicalNamingStrategyStandardImpl {
	private static final long serialVersionUID = 1L;

	/**
	 * One shared instance is enough; the strategy keeps no state.
	 */
	public static final ImprovedPhysicalNamingStrategy INSTANCE = new ImprovedPhysicalNamingStrategy();

	@Override
	public Identifier toPhysicalTableName(Identifier name, JdbcEnvironment context) {
		return addUnderscores(name);
	}

	@Override
	public Identifier toPhysicalColumnName(Identifier name, JdbcEnvironment context) {
		return addUnderscores(name);
	}

	@Override
	public Identifier toPhysicalSequenceName(Identifier name, JdbcEnvironment context) {
		return addUnderscores(name);
	}

	/**
	 * The same rule as ImprovedImplicitNamingStrategy: a dot becomes an underscore, an underscore
	 * goes before an upper-case letter that sits between two lower-case letters, and the result is
	 * lower-cased; runs of capitals such as "URLId" get none.
	 */
	private static Identifier addUnderscores(Identifier name) {
		// A null identifier passes through unchanged.
		if (name == null)
			return null;
		StringBuilder buf = new StringBuilder(name.getText().replace('.', '_'));
		// The first and last characters are never checked, since a candidate needs a neighbour on
		// each side.
		for (int i = 1; i < buf.length() - 1; i++) {
			if (Character.isLowerCase(buf.charAt(i - 1)) && Character.isUpperCase(buf.charAt(i))
					&& Character.isLowerCase(buf.charAt(i + 1))) {
				// The extra step skips the capital that has just moved right, so it is not checked
				// twice. "fileSpaceId" becomes "file_Space_Id" and then "file_space_id".
				buf.insert(i++, '_');
			}
		}
		// Quoting of the original identifier is kept.
		return new Identifier(buf.toString().toLowerCase(), name.isQuoted());
	}
}
