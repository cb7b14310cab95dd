/*
 * Request body that nests a site under filter.origin.site; "with" builds the whole chain from that
 * one string.
 */
package com.albenex.pss.manager.logic.evidence.dto;

public class ListAssetsWithPriorityAdto {
	public ListPriorityFilterAdto filter;

	public static ListAssetsWithPriorityAdto with(String site) {
		ListAssetsWithPriorityAdto adto = new ListAssetsWithPriorityAdto();
		adto.filter = ListPriorityFilterAdto.with(site);
		return adto;
	}
}
