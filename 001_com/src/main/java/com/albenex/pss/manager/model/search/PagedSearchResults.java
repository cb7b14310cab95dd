/*
 * Pairs one page of entities with the PagedSearchSpec that requested it and the total number of
 * matches, and derives page bounds and adjacent page specs from them. Indices are zero-based and
 * inclusive: a page starting at 20 with 10 results spans 20 to 29. entryRemoved shrinks both the
 * page and the total, so hasMoreResults and getNextSpec take removals into account.
 */
package com.albenex.pss.manager.model.search;

import com.albenex.pss.manager.hibernate.IHibernateEntity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class PagedSearchResults<K extends IHibernateEntity> implements Serializable {

	private static final long serialVersionUID = 3307436251301290976L;

	private PagedSearchSpec spec;

	private List<K> results;

	private int totalResultCount;

	public PagedSearchResults(PagedSearchSpec spec, List<K> results, int totalResultCount) {
		assert results != null;
		this.spec = spec;
		this.results = results;
		this.totalResultCount = totalResultCount;
	}

	public PagedSearchSpec getSpec() {
		return spec;
	}

	public List<K> getResults() {
		return results;
	}

	public int getTotalResultCount() {
		return totalResultCount;
	}

	@Override
	public String toString() {
		// Only toString allows a null spec. The index and paging methods need one.
		if (spec == null) {
			return String.format("PagedSearchResults[%s results]", results.size());
		} else {
			return String.format("PagedSearchResults[%s to %s out of %s]", spec.getStartIndex(), results.size()
					+ spec.getStartIndex(), totalResultCount);
		}
	}

	public PagedSearchResults<K> createEmpty() {
		return new PagedSearchResults<K>(spec, new ArrayList<K>(), totalResultCount);
	}

	public int getStartIndex() {
		return spec.getStartIndex();
	}

	/**
	 * Inclusive last index. For an empty page this is startIndex - 1.
	 */
	public int getEndIndex() {
		return getStartIndex() + results.size() - 1;
	}

	public PagedSearchSpec getPrevSpec() {
		return spec.getPrevSpec();
	}

	/**
	 * With 25 total matches and a page spanning 20 to 24, 24 < 24 is false, so this spec is
	 * returned again instead of one starting past the end.
	 */
	public PagedSearchSpec getNextSpec() {
		if (getEndIndex() < totalResultCount - 1) {
			return spec.getNextSpec();
		} else {
			// The next page was requested even after reaching end
			// of search result. Just point to the last successful
			// search spec.
			return spec;
		}
	}

	public boolean hasMoreResults() {
		return (getEndIndex() < totalResultCount - 1);
	}

	/**
	 * Lowers the total, but never below zero, even when the entry is not on this page. The return
	 * value says whether the page held the entry.
	 */
	public boolean entryRemoved(K entry) {
		if (totalResultCount > 0)
			--totalResultCount;
		return results.remove(entry);
	}

	/**
	 * Gives the id of the last entity on the page, or null when the page is empty.
	 */
	public Long getLastEntityId() {
		if ((results == null) || results.isEmpty())
			return null;
		K last = results.get(results.size() - 1);
		return last.getId();
	}
}
