/*
 * Holds one translated audit log message: its text, event type message and locale code, copied
 * from an AuditLogTranslation.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditLogTranslation;

public class AuditLogTranslationMetadata {
  private String text;
  private String eventTypeMessage;
  private String languageLocaleCode;

  public AuditLogTranslationMetadata() {
  }

  /**
   * Reads each value through the translation's getters, so a null argument throws
   * NullPointerException.
   */
  public AuditLogTranslationMetadata(AuditLogTranslation auditLogTranslation) {
    this.text = auditLogTranslation.getText();
    this.eventTypeMessage = auditLogTranslation.getEventTypeMessage();
    this.languageLocaleCode = auditLogTranslation.getLanguageLocaleCode();
  }

  public String getText() {
    return text;
  }

  public String getEventTypeMessage() {
    return eventTypeMessage;
  }

  public String getLanguageLocaleCode() {
    return languageLocaleCode;
  }
}
