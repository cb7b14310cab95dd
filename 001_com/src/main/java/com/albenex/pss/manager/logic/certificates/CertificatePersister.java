/*
 * Saves a list of certificates and their private keys in one database context and commits once at
 * the end. The prepare callback runs first, with the first certificate, before anything is
 * written; an empty list makes get(0) throw. Withdrawn certificates are restored, new rows are
 * saved and existing certificate rows are updated, while private keys that already have a row are
 * left as they are.
 */
package com.albenex.pss.manager.logic.certificates;

import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.security.StoredCertificate;
import com.albenex.pss.manager.model.security.StoredPrivateKey;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.function.BiConsumer;

public class CertificatePersister
{
    private static final Log LOG = Log.makeLog();

    private final PssHibernateThreadContext ctxt;
    private final BiConsumer<PssHibernateThreadContext, StoredCertificate> prepareDb;

    public CertificatePersister(PssHibernateThreadContext ctxt, BiConsumer<PssHibernateThreadContext, StoredCertificate> prepareDb)
    {
        this.ctxt = ctxt;
        this.prepareDb = prepareDb;
    }

    public void persistCertificates(List<StoredCertificate> certificates)
    {
        prepareDb.accept(ctxt, certificates.get(0));

        for (StoredCertificate certificate : certificates)
        {
            persistStoredCertificate(certificate);
            StoredPrivateKey privateKey = certificate.getPrivateKey();
            if (privateKey != null)
            {
                persistPrivateKey(privateKey);
            }
        }

        ctxt.commit();
    }

    private void persistStoredCertificate(StoredCertificate certificate)
    {
        // Clearing the withdrawn date before the save or update makes a re-persisted certificate
        // current again.
        if (certificate.getWithdrawnDate() != null)
        {
            LOG.info("Certificate '%s' was withdrawn on %s, restoring", certificate.getThumbprint(), certificate.getWithdrawnDate());
            certificate.setWithdrawnDate(null);
        }
        if (certificate.isTransient())
        {
            ctxt.db.certificates.save(certificate);
        }
        else
        {
            ctxt.db.certificates.update(certificate);
        }

    }

    private void persistPrivateKey(StoredPrivateKey privateKey)
    {
        if (privateKey.isTransient())
        {
            ctxt.db.privateKeys.save(privateKey);
        }
    }
}
