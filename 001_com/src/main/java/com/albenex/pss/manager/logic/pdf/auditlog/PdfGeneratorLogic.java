/*
 * Declares the single entry point that turns audit entries, a filter and report settings into PDF
 * bytes.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.function.Supplier;

public interface PdfGeneratorLogic {
    /**
     * Takes a context supplier rather than an open context, so the implementation opens, uses and
     * closes its own. The finished document's bytes come back in the returned stream.
     */
    ByteArrayOutputStream generatePdfForAuditLog(PssLoggedInUser loggedInUser,
                                                 Collection<AuditEntry> auditLogEntries,
                                                 AuditLogPdfFilterDto filterDto,
                                                 UiBundle.Accessor uiBundle,
                                                 Supplier<PssHibernateThreadContext> contextSupplier,
                                                 AuditLogInputData auditLogInputData,
                                                 FileStorageLogic fileStorageLogic);
}
