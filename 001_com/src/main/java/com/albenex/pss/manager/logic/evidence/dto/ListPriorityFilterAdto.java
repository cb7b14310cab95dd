/*
 * A filter holding an origin; "with" wraps a new origin for the given site.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ListPriorityFilterAdto {
	public ListPriorityOriginAdto origin;

	public static ListPriorityFilterAdto with(String site) {
		ListPriorityFilterAdto adto = new ListPriorityFilterAdto();
		adto.origin = ListPriorityOriginAdto.with(site);
		return adto;
	}
}
