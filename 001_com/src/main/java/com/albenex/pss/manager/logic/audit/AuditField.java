/*
 * Runtime annotation for fields or types that carries audit settings: an event type, a UI text key
 * and flags. limited stops AuditClassAnalysis from descending into the field's type, and ignore is
 * reported by AuditFieldAnalysis.shouldIgnore.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.model.AuditEntry;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target(value = {ElementType.FIELD, ElementType.TYPE})
@Retention(RetentionPolicy.RUNTIME)
public @interface AuditField {

    @SuppressWarnings("unused")
    AuditEntry.EventType eventType() default AuditEntry.EventType.AUDIT_DEFAULT;

    @SuppressWarnings("unused")
    UiBundle.Key key() default UiBundle.Key.auditDefaultSettings;

    @SuppressWarnings("unused")
    boolean ignore() default false;

    // When true, the field keeps its own record, but its nested albenex type gets no analysis.
    @SuppressWarnings("unused")
    boolean limited() default false;

    @SuppressWarnings("unused")
    boolean asJSON() default false;

    @SuppressWarnings("unused")
    boolean asXML() default false;
}
