/*
 * Builds, by reflection, a tree of per-field redaction records for a class and its albenex-package
 * superclasses, then uses that tree to redact a Gson LinkedTreeMap parsed from that class. The
 * constructor walks the class chain and records an AuditFieldAnalysis for every declared field. A
 * field whose own type or element type is an albenex class gets a nested AuditClassAnalysis, built
 * recursively with a shared set of the types on the current recursion path. redactObjectTree then
 * hands each map entry to the matching field analysis, which hashes redacted values or descends
 * into nested maps.
 */
package com.albenex.pss.manager.logic.audit;

import com.albenex.pss.manager.metadata.JsonRedact;
import com.google.gson.internal.LinkedTreeMap;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

/**
 * Reflective map of which fields of a type, its superclasses and nested albenex-package types carry
 * JsonRedact or AuditField, used to redact a Gson map tree of that type.
 */
public class AuditClassAnalysis {

    /**
     * How a field's value appears in the map tree: one nested map, or a list of maps for arrays
     * and collections.
     */
    enum AuditClassType {
        NORMAL,
        ARRAY,
        COLLECTION
    }

    /**
     * Matches full package names starting with com.albenex., so types from any other package are
     * neither walked as superclasses nor analysed as nested field types.
     */
    private static final Pattern TYPE_PACKAGE_PATTERN = Pattern.compile("^com\\.albenex\\..*");

    /**
     * Used only to name the type in the error thrown by redactObjectTree.
     */
    private final Class<?> clazz;

    /**
     * Type-level AuditField annotation of clazz, or null when the type has none.
     */
    private final AuditField auditField;

    /**
     * Keyed by declared field name; covers clazz and each of its albenex superclasses.
     */
    private final HashMap<String, AuditFieldAnalysis> fieldAnalysisMap = new HashMap<>();

    /**
     * Tells the parent field analysis how to read this type's values; the root analysis is always
     * NORMAL.
     */
    private final AuditClassType classType;

    AuditClassAnalysis(Class<?> clazz) {
        this(clazz, AuditClassType.NORMAL, new HashSet<>());
    }

    /**
     * processedClasses holds the types on the current path of the recursion, so only a type that
     * would recurse into itself gets no nested analysis there.
     */
    private AuditClassAnalysis(Class<?> clazz, AuditClassType classType, Set<Class<?>> processedClasses) {
        // Added before the field loop so that a field of this same type, directly or through
        // nested types, is recognised as a loop.
        processedClasses.add(clazz);
        this.clazz = clazz;
        this.classType = classType;
        this.auditField = clazz.getAnnotation(AuditField.class);

        //iterate through this class and all the super classes
        for (Class<?> classIndex = clazz; classIndex != null; classIndex = classIndex.getSuperclass()) {

            //nothing interesting we don't redact non albenex code
            if (!TYPE_PACKAGE_PATTERN.matcher(classIndex.getPackage().getName()).matches()) {
                // Ends the whole walk, so for A extends B extends Object, with A and B in albenex
                // packages, Object in java.lang stops it.
                break;
            }

            //iterate through fields of this class
            for (Field field : classIndex.getDeclaredFields()) {
                JsonRedact fieldRedact = field.getAnnotation(JsonRedact.class);
                AuditField fieldAuditField = field.getAnnotation(AuditField.class);
                // Both annotations may be null; the record is still stored so that
                // redactObjectTree finds every declared field name.
                AuditFieldAnalysis fieldAnalysis = new AuditFieldAnalysis(fieldRedact, fieldAuditField);
                Class<?> fieldType = field.getType();
                AuditClassType auditClassType;

                if (Collection.class.isAssignableFrom(fieldType)) {
                    // The element type is the first type argument, so a List<Item> field is
                    // analysed as Item.
                    ParameterizedType listType = (ParameterizedType) field.getGenericType();
                    fieldType = (Class<?>) listType.getActualTypeArguments()[0];
                    auditClassType = AuditClassType.COLLECTION;
                } else if (fieldType.getComponentType() != null) {
                    // Arrays use their component type, so an Item[] field is analysed as Item.
                    auditClassType = AuditClassType.ARRAY;
                    fieldType = fieldType.getComponentType();
                } else {
                    auditClassType = AuditClassType.NORMAL;
                }

                //skip enums, already processed classes (loops) and limited subfields
                if (!fieldType.isEnum() && !processedClasses.contains(fieldType) &&
                        (fieldAuditField == null || !fieldAuditField.limited())) {
                    // Primitive types report no package, hence the null check before matching.
                    Package fieldPackage = fieldType.getPackage();
                    if (fieldPackage != null && TYPE_PACKAGE_PATTERN.matcher(fieldPackage.getName()).matches()) {
                        fieldAnalysis.setClassAnalysis(new AuditClassAnalysis(fieldType, auditClassType, processedClasses));
                    }
                }

                this.fieldAnalysisMap.put(field.getName(), fieldAnalysis);
            }
        }
        // Popping the type keeps the set equal to the current recursion path; for example, two
        // Address fields in one class each get a full nested analysis.
        processedClasses.remove(clazz);
    }

    AuditField getAuditField() {
        return auditField;
    }

    AuditFieldAnalysis getFieldAnalysis(String fieldName) {
        return fieldAnalysisMap.get(fieldName);
    }

    /**
     * True when any field, at any depth, carries JsonRedact; an analysis with no fields returns
     * false.
     */
    boolean redactionRequired() {
        for (AuditFieldAnalysis fieldAnalysis : fieldAnalysisMap.values()) {
            if (fieldAnalysis.redactionRequired()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Every key in the map must be a declared field name; an unknown key throws AuditException,
     * possibly after earlier entries were already redacted in place.
     */
    void redactObjectTree(LinkedTreeMap<String, Object> tree) throws AuditException {
        for (Map.Entry<String, Object> entry : tree.entrySet()) {
            AuditFieldAnalysis fieldAnalysis = fieldAnalysisMap.get(entry.getKey());

            if (fieldAnalysis == null) {
                throw new AuditException(String.format("Class analysis for %s does not correspond to map passed in for redaction. " +
                        "Could not find field %s in analysis", clazz.getName(), entry.getKey()));
            }

            // The entry itself is passed so that the field analysis can replace its value inside
            // the map.
            fieldAnalysis.redactObjectTree(entry);
        }
    }

    AuditClassType getClassType() {
        return classType;
    }
}
