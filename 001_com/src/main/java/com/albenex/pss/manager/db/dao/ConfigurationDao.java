/*
 * Binds SingletonDAO to the Configuration entity and exposes its inherited load as a named
 * accessor.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.SingletonDAO;
import com.albenex.pss.manager.model.Configuration;

public class ConfigurationDao extends SingletonDAO<Configuration> {
	public ConfigurationDao() {
	    super(Configuration.class);
    }
	
	/**
	 * Returns whatever the inherited load call yields.
	 */
	public Configuration getCurrentConfiguration() {
		return load();
	}
}
