/*
 * Static metamodel for ComputerAnalysisData, exposing its analysisData attribute and entity type
 * once the persistence provider initializes them, plus ANALYSIS_DATA as the attribute's name for
 * string-based use.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(ComputerAnalysisData.class)
public abstract class ComputerAnalysisData_ extends SerializableHibernateEntity_ {
	public static volatile SingularAttribute<ComputerAnalysisData, String> analysisData;
	public static volatile EntityType<ComputerAnalysisData> class_;
	
	public static final String ANALYSIS_DATA = "analysisData";
}
