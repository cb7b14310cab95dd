/*
 * Holds one field's redaction state and performs the redaction of that field's entry in a Gson map
 * tree. A JsonRedact field has its value replaced by a SHA-256 hash of its string form. Otherwise,
 * if a nested AuditClassAnalysis is attached, the value is read as a nested map or a list of maps,
 * and each inner entry is passed to the nested type's field analyses, recursing down the tree.
 * Redaction takes precedence over descent, so a redacted nested object is hashed whole.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.manager.metadata.JsonRedact;

import java.util.Collection;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.digest.DigestUtils;

/**
 * Per field record of its redaction annotation and, for albenex types, the analysis of the nested
 * type.
 */
public class AuditFieldAnalysis {

    private final JsonRedact redact;

    private final AuditField auditField;

    /**
     * Set after construction, and only for albenex-typed fields that are not enums, loops or
     * limited; null makes this field a leaf.
     */
    private AuditClassAnalysis classAnalysis;

    AuditFieldAnalysis(JsonRedact redact, AuditField auditField) {
        this.redact = redact;
        this.auditField = auditField;
    }

    public AuditField getAuditField() {
        return auditField;
    }

    void setClassAnalysis(AuditClassAnalysis classAnalysis) {
        this.classAnalysis = classAnalysis;
    }

    @SuppressWarnings("unused")
    boolean shouldIgnore() {
        return auditField != null && auditField.ignore();
    }

    @SuppressWarnings("unused")
    boolean shouldRedact() {
        return redact != null;
    }

    /**
     * True when this field carries JsonRedact or any field below it does.
     */
    boolean redactionRequired() {
        if (redact != null) {
            return true;
        }

        if (classAnalysis != null) {
            return classAnalysis.redactionRequired();
        }
        return false;
    }

    void redactObjectTree(Map.Entry<String, Object> entry) {
        //do redaction if necessary
        if (redact != null) {

            //get the hashed value
            Object value = entry.getValue();
            if (value != null) {
                // The hash is taken of toString, so a nested map is hashed by its text form; equal
                // values give equal output, wrapped as ** plus 64 hex digits plus **. Null values
                // are left as they are.
                String valueSha = DigestUtils.sha256Hex(value.toString());

                entry.setValue("**" + valueSha + "**");
            }

        } else if (classAnalysis != null) {   //otherwise recursively redact the tree
            // The nested analysis's type decides whether the value is read as one map or as a list
            // of maps.
            switch (classAnalysis.getClassType()) {
                case COLLECTION -> {
                    Collection<Map<String, Object>> collection = (Collection<Map<String, Object>>) entry.getValue();
                    if (collection != null) {
                        for (Map<String, Object> element : collection) {
                            if (element != null) {
                                redactFieldSet(element.entrySet());
                            }
                        }
                    }
                }
                case ARRAY -> {
                    // The map tree holds an array as a list, like a collection.
                    Collection<Map<String, Object>> array = (Collection<Map<String, Object>>) entry.getValue();
                    if (array != null) {
                        for (Map<String, Object> element : array) {
                            if (element != null) {
                                redactFieldSet(element.entrySet());
                            }
                        }
                    }
                }
                case NORMAL -> {
                    Map<String, Object> map = (Map<String, Object>) entry.getValue();
                    if (map != null) {
                        redactFieldSet(map.entrySet());
                    }
                }
            }
        }
    }

    /**
     * Keys are looked up in the nested type's analysis; unlike
     * AuditClassAnalysis.redactObjectTree, an unknown key is skipped without error.
     */
    private void redactFieldSet(Set<Map.Entry<String, Object>> fieldSet) {
        for (Map.Entry<String, Object> fieldEntry : fieldSet) {
            AuditFieldAnalysis fieldAnalysis = classAnalysis.getFieldAnalysis(fieldEntry.getKey());
            if (fieldAnalysis != null) {
                fieldAnalysis.redactObjectTree(fieldEntry);
            }
        }
    }
}
