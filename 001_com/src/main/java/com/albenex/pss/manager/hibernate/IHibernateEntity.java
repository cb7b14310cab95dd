/*
 * Common ID accessors, implemented by HibernateEntityBase.
 */
package com.albenex.pss.manager.hibernate;

public interface IHibernateEntity {
	Long getId();

	void setId(Long id);
}
