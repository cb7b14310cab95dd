/*
 * Builds an audit-log PDF in three steps. It reads the report logo from the database, gathers
 * every input into a PdfContext, and renders that context with a PdfGenerator and a translator
 * over the given UI bundle.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.ThemeResource;

import java.io.ByteArrayOutputStream;
import java.util.Collection;
import java.util.function.Supplier;

/**
 * Implementation for PDF generator logic.
 */
public class PdfGeneratorLogicImpl implements PdfGeneratorLogic {

    @Override
    public ByteArrayOutputStream generatePdfForAuditLog(final PssLoggedInUser loggedInUser, final Collection<AuditEntry> auditLogEntries, final AuditLogPdfFilterDto filterDto, final UiBundle.Accessor uiBundle, final Supplier<PssHibernateThreadContext> contextSupplier, final AuditLogInputData auditLogInputData, final FileStorageLogic fileStorageLogic) {
        final ThemeResource logoImageResource;
        // try-with-resources closes the database context right after the logo lookup, so it is not
        // held open while the document renders.
        try (final PssHibernateThreadContext hibernateThreadContext = contextSupplier.get()) {
            logoImageResource = hibernateThreadContext.db.themeResources.getByResourceType(ThemeResource.ThemeResourceType.PDF_AUDIT_REPORT_LOGO);
        }
        // Organization name, signature, limit and locale are taken from auditLogInputData; the
        // other values pass through unchanged.
        final PdfContext context = new PdfContext(loggedInUser, auditLogEntries, auditLogInputData.organizationName(), filterDto, logoImageResource, uiBundle, auditLogInputData.reportSignature(), auditLogInputData.limit(), auditLogInputData.localeCode(), fileStorageLogic);
        // A new translator and generator are made for each call, so no rendering state is shared
        // between reports.
        final PdfTranslator translator = new PdfTranslatorImpl(uiBundle);
        final PdfGenerator pdfGenerator = new PdfGenerator(context, translator);
        return pdfGenerator.generate();
    }

}
