/*
 * JPA static metamodel for the embeddable ExportJobExportFile, exposing its relativePath attribute
 * both as a typed handle and as a name constant.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExportJobExportFile.class)
public abstract class ExportJobExportFile_
{
    public static volatile SingularAttribute<ExportJobExportFile, String> relativePath;
    public static volatile EmbeddableType<ExportJobExportFile> class_;
    public static final String RELATIVE_PATH = "relativePath";
}
