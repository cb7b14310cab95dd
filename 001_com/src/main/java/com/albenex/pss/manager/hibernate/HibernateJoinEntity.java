package com.albenex.pss.manager.hibernate;

/**
 * Marker for Hibernate join-classes, annotated using:
 *
 * <pre>
 * @Entity
 * @Table(name="...", uniqueConstraints = { ... })
 * @Immutable
 * @IdClass(... .class)
 * @Getter
 * @Setter
 * public class XXX_ implements HibernateJoinEntity { }
 * </pre>
 */
public interface HibernateJoinEntity {};
