/*
 * JPA static metamodel for AuditLanguagePack, with typed attributes for its language pack link,
 * YAML bytes and enabled flag; the provider assigns these volatile fields at startup.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.LanguagePack;
import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;

import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

@StaticMetamodel(AuditLanguagePack.class)
@SuppressWarnings({ "checkstyle:StaticVariableName", "checkstyle:typename" })
public class AuditLanguagePack_ extends SerializableHibernateEntity_ {
    public static volatile SingularAttribute<AuditLanguagePack, LanguagePack> languagePack;
    public static volatile SingularAttribute<AuditLanguagePack, byte[]> yaml;
    public static volatile SingularAttribute<AuditLanguagePack, Boolean> enabled;
}
