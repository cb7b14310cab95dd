/*
 * Static metamodel for the embeddable GeoLocation, giving criteria queries typed lat and lng
 * attributes and matching name constants.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GeoLocation.class)
public abstract class GeoLocation_ {

	public static volatile SingularAttribute<GeoLocation, Double> lng;
	public static volatile EmbeddableType<GeoLocation> class_;
	public static volatile SingularAttribute<GeoLocation, Double> lat;

	public static final String LNG = "lng";
	public static final String LAT = "lat";
}
