/*
 * Binds the DAO base to AssetFile entities and adds no queries of its own.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.DAO;
import com.albenex.pss.manager.model.AssetFile;

public class AssetFileDao extends DAO<AssetFile> {

	public AssetFileDao() {
		super(AssetFile.class);
	}

}
