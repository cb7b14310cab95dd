/*
 * Reads the root certificates of one fixed stored certificate type each time getList is called. It
 * opens and closes a read-only context on every call, so nothing is cached between calls.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.db.PssDatabaseProvider;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredCertificateType;

import java.util.List;

public class CertificateProvider
{
    private final StoredCertificateType type;
    private final PssDatabaseProvider databaseProvider;

    public CertificateProvider(StoredCertificateType type, PssDatabaseProvider databaseProvider)
    {
        this.type = type;
        this.databaseProvider = databaseProvider;
    }

    public List<StoredCertificate> getList()
    {
        try (PssHibernateThreadContext ctxt = databaseProvider.getReadOnlyContext())
        {
            return ctxt.db.certificates.findAllRoot(type, false);
        }
    }
}
