/*
 * Collects named old/new value pairs in insertion order and renders them either as a list of field
 * names or as field-to-new-value text, with a separate flag that records whether anything changed.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.util.StringUtil;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A list of 0 or more changes to one or more properties of a dto or database object event.
 */
public class Changes {

	private boolean updated = false;

	/**
	 * LinkedHashMap keeps the order of first insertion, so adding the same property again replaces
	 * its pair but keeps its place.
	 */
	private Map<String, Change> changeList = new LinkedHashMap<String, Change>();

	public Changes add(String prop, Object oldValue, Object newValue) {

		return add(prop, new Change(oldValue, newValue));
	}

	public Changes add(String prop, Change change) {

		changeList.put(prop, change);
		this.updated = true;
		return this;
	}

	public String changedFieldString() {

		return StringUtil.join(StringUtil.surround(changeList.keySet()), ",");
	}

	public String changedString() {

		StringBuilder sb = new StringBuilder();
		int i = 0;
		for (Map.Entry<String, Change> entry : changeList.entrySet()) {
			String field = entry.getKey();
			Change change = entry.getValue();
			// New values are added by string concatenation without quotes, so changing name to Bob
			// prints "name":Bob.
			sb.append("\"" + field + "\":" + change.newValue);
			i++;
			if (i < changeList.size()) {
				sb.append(", ");
			}
		}

		return sb.toString();
	}

	@Override
	public String toString() {

		return "[" + changedFieldString() + "]";
	}

	public boolean hasChanged() {
		return updated;
	}

	/**
	 * Marks the object as changed without adding an entry, so hasChanged can be true while both
	 * strings are empty.
	 */
	public Changes setUpdated() {
		updated = true;
		return this;
	}

	public static class Change {
		public Object oldValue;
		public Object newValue;

		public Change(Object oldValue, Object newValue) {
			this.oldValue = oldValue;
			this.newValue = newValue;
		}
	}
}
