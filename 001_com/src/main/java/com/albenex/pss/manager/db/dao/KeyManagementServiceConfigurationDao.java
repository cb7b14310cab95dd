/*
 * Reads the stored key management service configuration, treating the table as holding at most one
 * meaningful row.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.KeyManagementServiceConfiguration;

import java.util.Optional;

public class KeyManagementServiceConfigurationDao extends SingletonDAO<KeyManagementServiceConfiguration> {

	public KeyManagementServiceConfigurationDao() {
		super(KeyManagementServiceConfiguration.class);
	}
	
	/**
	 * Returns the first row that findAll yields, or an empty Optional when no configuration row
	 * exists.
	 */
	public Optional<KeyManagementServiceConfiguration> get() {
		return findAll().stream().findFirst();
	}

}
