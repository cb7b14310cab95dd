/*
 * An origin holding only a site; "with" stores the site as given, null included.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ListPriorityOriginAdto {
	public String site;

	public static ListPriorityOriginAdto with(String site) {
		ListPriorityOriginAdto adto = new ListPriorityOriginAdto();
		adto.site = site;
		return adto;
	}
}
