/*
 * Holds the external app configurations; the array stays null until assigned.
 */
package com.albenex.pss.manager.json;

import java.io.Serializable;

public class AppConfig implements Serializable {
	private static final long serialVersionUID = 7666841162241783616L;

	public ExternalAppConfiguration[] externalApps = null;
}
