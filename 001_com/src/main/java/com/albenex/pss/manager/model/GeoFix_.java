/*
 * Static metamodel for the embeddable GeoFix, exposing lat, lng, bearing and speed as typed
 * attributes filled by the persistence provider, plus name constants for criteria paths into an
 * embedded fix.
 */
package com.albenex.pss.manager.model;

import jakarta.persistence.metamodel.EmbeddableType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(GeoFix.class)
public abstract class GeoFix_ {

	public static volatile SingularAttribute<GeoFix, Double> lng;
	public static volatile SingularAttribute<GeoFix, Double> bearing;
	public static volatile EmbeddableType<GeoFix> class_;
	public static volatile SingularAttribute<GeoFix, Double> lat;
	public static volatile SingularAttribute<GeoFix, Double> speed;

	public static final String LNG = "lng";
	public static final String BEARING = "bearing";
	public static final String LAT = "lat";
	public static final String SPEED = "speed";
}
