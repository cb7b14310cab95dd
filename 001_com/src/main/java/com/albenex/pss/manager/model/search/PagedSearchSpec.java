/*
 * Describes one page as a zero-based start index and a page size, together with a flag for
 * fetching the total count and an optional entity id to start from. getPrevSpec and getNextSpec
 * build new specs moved by one page size and copy only the index and size. The new specs therefore
 * have fetchTotalCount true and startEntityId null.
 */
package com.albenex.pss.manager.model.search;

import java.io.Serializable;

/**
 * Used as input to define a paged search and output to get new page
 * specs.
 */
public class PagedSearchSpec implements Serializable {

	private static final long serialVersionUID = -6104835401201800988L;

	private int startIndex;

	private int pageSize;

	/**
	 * Defaults to true, so every new spec asks for the total unless a caller clears the flag.
	 */
	private boolean fetchTotalCount = true;

	private Long startEntityId;

	public PagedSearchSpec(int startIndex, int pageSize) {
		this.startIndex = startIndex;
		this.pageSize = pageSize;
	}

	public void setFetchTotalCount(boolean fetchTotalCount) {
		this.fetchTotalCount = fetchTotalCount;
	}

	public boolean getFetchTotalCount() {
		return fetchTotalCount;
	}

	public Long getStartEntityId() {
		return startEntityId;
	}

	public void setStartEntityId(Long startEntityId) {
		this.startEntityId = startEntityId;
	}

	public int getStartIndex() {
		return startIndex;
	}

	public int getPageSize() {
		return pageSize;
	}

	@Override
	public String toString() {
		return String.format("PagedSearchSpec[start=%s,size=%s]",
				startIndex,
				pageSize);
	}

	public PagedSearchSpec getPrevSpec() {
		// Clamped at zero: start 5 with page size 10 gives 0, not -5.
		int newStart = Math.max(0, startIndex - pageSize);
		return new PagedSearchSpec(newStart, pageSize);
	}

	public PagedSearchSpec getNextSpec() {
		return new PagedSearchSpec(startIndex + pageSize, pageSize);
	}
}
