/*
 * Binds the SingletonDAO base to ApplicationInfo; all behaviour comes from that base.
 */
package com.albenex.pss.manager.db.dao;

import com.albenex.pss.manager.hibernate.ApplicationInfo;
import com.albenex.pss.manager.hibernate.SingletonDAO;

public class ApplicationInfoDao extends SingletonDAO<ApplicationInfo> {
	public ApplicationInfoDao() {
		super(ApplicationInfo.class);
	}
}
