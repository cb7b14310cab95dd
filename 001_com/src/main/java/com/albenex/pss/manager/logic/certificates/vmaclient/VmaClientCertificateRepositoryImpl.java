/*
 * Reads all VMA_CLIENT certificates from the database through a freshly obtained thread context
 * and picks the newest one that is still usable.
 */
package com.albenex.pss.manager.logic.certificates.vmaclient;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.time.Instant;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

public class VmaClientCertificateRepositoryImpl implements VmaClientCertificateRepository {

	/**
	 * Called with true for each lookup, and the returned context is closed after the query by
	 * try-with-resources.
	 */
	private final Function<Boolean, PssHibernateThreadContext> contextProvider;
	
	public VmaClientCertificateRepositoryImpl(Function<Boolean, PssHibernateThreadContext> contextProvider) {
		this.contextProvider = contextProvider;
	}
	
	@Override
	public StoredCertificate getActive() {
		try (PssHibernateThreadContext context = contextProvider.apply(true)) {
			List<StoredCertificate> certificates = context.db.certificates.findAll(StoredCertificateType.VMA_CLIENT);
			if (certificates == null) return null;
			return certificates
					.stream()
					.filter(x -> x.getWithdrawnDate() == null && x.getExpiryDate().isAfter(Instant.now()))
					.max(Comparator.comparing(StoredCertificate::getRecordCreatedDate))
					.orElse(null);
		}
	}
}
