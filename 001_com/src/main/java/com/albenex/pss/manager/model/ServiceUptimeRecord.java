/*
 * Persistent entity holding a single Date, lastKnownServiceUpTime, reached only through its getter
 * and setter; any other mapping comes from HibernateEntity.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.HibernateEntity;

import jakarta.persistence.Entity;

import java.util.Date;

@Entity
public class ServiceUptimeRecord extends HibernateEntity {
	private Date lastKnownServiceUpTime;
	
	public Date getLastKnownServiceUpTime() {
		return lastKnownServiceUpTime;
	}

	public void setLastKnownServiceUpTime(Date lastKnownServiceUpTime) {
		this.lastKnownServiceUpTime = lastKnownServiceUpTime;
	}	
}
