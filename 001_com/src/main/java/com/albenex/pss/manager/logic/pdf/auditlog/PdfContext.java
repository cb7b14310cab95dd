/*
 * Groups everything one audit-log PDF rendering needs into a single value that
 * PdfGeneratorLogicImpl fills and hands to PdfGenerator.
 */
package com.albenex.pss.manager.logic.pdf.auditlog;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.logic.filestore.FileStorageLogic;
import com.albenex.pss.manager.model.AuditEntry;
import com.albenex.pss.manager.model.ThemeResource;

import java.util.Collection;

/**
 * Package-private, so it is only built and read by the PDF code in this package.
 */
record PdfContext(PssLoggedInUser loggedInUser,
                  Collection<AuditEntry> auditLogEntries,
                  String organizationName,
                  AuditLogPdfFilterDto filterDto,
                  ThemeResource logoImageResource,
                  UiBundle.Accessor uiBundle,
                  String reportSignature,
                  Integer limit,
                  String localeCode,
                  FileStorageLogic fileStorageLogic) {
}
