/*
 * Mapped superclass giving entities a sequence-generated Long ID and a non-null optimistic-lock
 * version, plus SQL snippets that draw the next ID from the current or legacy sequence.
 */
package com.albenex.pss.manager.hibernate;

import jakarta.persistence.GeneratedValue;
import jakarta.persistence.GenerationType;
import jakarta.persistence.Id;
import jakarta.persistence.MappedSuperclass;
import jakarta.persistence.SequenceGenerator;
import jakarta.persistence.Version;
import jakarta.validation.constraints.NotNull;

@MappedSuperclass
public abstract class HibernateEntity extends HibernateEntityBase {
	@Override
	@Id
	@GeneratedValue(generator = "hibernate_generator", strategy = GenerationType.SEQUENCE)
	@SequenceGenerator(name = "hibernate_generator", sequenceName = "hibernate_sequence2",
			allocationSize = ALLOCATION_SIZE)
	public Long getId() {
		return id;
	}

	@Override
	@Version
	@NotNull
	public Long getVersion() {
		return version;
	}

	static final int ALLOCATION_SIZE = 20;

	private static final DaoSqlDialect D = new DaoSqlDialect();
	public static final int LEGACY_ALLOCATION_SIZE = 11;

	// Legacy IDs: the legacy sequence value is scaled by the legacy allocation size.
	public static String LEGACY_NEXT_HIBERNATE_ID_SQL() {
		// A legacy next value of 5 gives 5 * 11 + 1 = 56.
		return D.nextSequenceValue("hibernate_sequence") + " * " + LEGACY_ALLOCATION_SIZE + " + 1";
	}

	public static String NEXT_HIBERNATE_ID_SQL() {
		return D.nextSequenceValue("hibernate_sequence2");
	}
}
