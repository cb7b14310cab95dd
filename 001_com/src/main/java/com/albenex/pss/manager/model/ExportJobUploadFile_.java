/*
 * Static JPA metamodel for the embeddable ExportJobUploadFile, exposing its relativePath attribute
 * for criteria queries and the same name as a string constant.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ExportJobUploadFile.class)
public abstract class ExportJobUploadFile_ {

   public static volatile SingularAttribute<ExportJobUploadFile, String> relativePath;
   public static volatile EmbeddableType<ExportJobUploadFile> class_;

   public static final String RELATIVE_PATH = "relativePath";

}
