/*
 * JPA static metamodel for TemporaryAccessUrl, filled by the persistence provider at startup. It
 * lists typed attribute handles and matching name strings for the persisted properties only;
 * liveViewDevice and recipientUser are Transient and do not appear. Any property renamed in the
 * entity must be renamed here too, or queries built from these names fail to resolve.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity_;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import jakarta.persistence.metamodel.EntityType;
import jakarta.persistence.metamodel.SingularAttribute;
import jakarta.persistence.metamodel.StaticMetamodel;

import java.util.Date;

@StaticMetamodel(TemporaryAccessUrl.class)
public abstract class TemporaryAccessUrl_ extends SerializableHibernateEntity_
{
	public static volatile SingularAttribute<TemporaryAccessUrl, Date> expiryDate;
	public static volatile SingularAttribute<TemporaryAccessUrl, ExportJob> exportJob;
	/**
	 * Raw bit-field column; queries on individual flags must test the FLAG_ bits themselves.
	 */
	public static volatile SingularAttribute<TemporaryAccessUrl, Integer> flags;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> text;
	public static volatile SingularAttribute<TemporaryAccessUrl, TemporaryAccessUrl.AccessUrlType> type;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> title;
	public static volatile EntityType<TemporaryAccessUrl> class_;
	public static volatile SingularAttribute<TemporaryAccessUrl, Incident> incident;
	public static volatile SingularAttribute<TemporaryAccessUrl, PssUserOrGroup> user;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> urlPath;
	public static volatile SingularAttribute<TemporaryAccessUrl, String> recipientEmail;
	/**
	 * The property is passwordHash even though the entity maps it to the column named password;
	 * criteria use the property name.
	 */
	public static volatile SingularAttribute<TemporaryAccessUrl, String> passwordHash;

	public static final String EXPIRY_DATE = "expiryDate";
	public static final String EXPORT_JOB = "exportJob";
	public static final String FLAGS = "flags";
	public static final String TEXT = "text";
	public static final String TYPE = "type";
	public static final String TITLE = "title";
	public static final String INCIDENT = "incident";
	public static final String USER = "user";
	public static final String URL_PATH = "urlPath";
	public static final String RECIPIENT_EMAIL = "recipientEmail";
	public static final String PASSWORD_HASH = "passwordHash";

}
