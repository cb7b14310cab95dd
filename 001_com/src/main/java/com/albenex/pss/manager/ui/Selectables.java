/*
 * Combo-box model over a list of items, with an optional prompt entry shown at index 0 and
 * returned as the selected item whenever nothing real is selected. The selection is always held as
 * the list's own instance, found by equals, so setSelectedItem, add and refresh keep it pointing
 * into the current list. Each change fires a contents event with indices -1, -1, which Swing combo
 * boxes read as a selection change.
 */
package com.albenex.pss.manager.ui;

import com.albenex.pss.util.CollectionUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;

public class Selectables<T> extends AbstractListModel<Object> implements ComboBoxModel<Object> {

	private static final long serialVersionUID = 1L;
	private String promptItem;
	private boolean showBlankPromptIfNoItems;
	private List<T> items;
	private T selectedItem;

	public Selectables(String promptItem, List<T> items, T initialSelection) {
		this.promptItem = promptItem;
		this.items = items;
		this.selectedItem = CollectionUtil.get(items, initialSelection);
	}

	public Selectables(String promptItem, T[] items, T initialSelection) {
		this(promptItem, Arrays.asList(items), initialSelection);
	}

	public Selectables<T> setPromptItem(String promptItem) {
		this.promptItem = promptItem;
		fireContentsChanged(this, -1, -1);
		return this;
	}
	
	public Selectables<T> setShowBlankPromptIfNoItems(boolean showBlankPromptIfNoItems) {
		this.showBlankPromptIfNoItems = showBlankPromptIfNoItems;
		return this;
	}
	
	public T getSelection() {
		return selectedItem;
	}

	@Override
	public Object getSelectedItem() {
		return selectedItem == null ? promptItem : selectedItem;
	}

	@Override
	public void setSelectedItem(Object anItem) {
		// The prompt is compared by identity, so choosing the prompt entry (or null) clears the
		// selection, while an object that is not in the list leaves the selection unchanged.
		if (anItem != null && anItem != promptItem) {
			int matchingIndex = items.indexOf(anItem);
			if (matchingIndex != -1) {
				T matching = items.get(matchingIndex);
				if (matching != selectedItem) {
					selectedItem = matching;
					fireContentsChanged(this, -1, -1);
				}
			}
		} else if (selectedItem != null) {
			selectedItem = null;
			fireContentsChanged(this, -1, -1);
		}
	}

	@Override
	public Object getElementAt(int index) {
		// With prompt "Choose" and items [a, b], the size is 3 and indices 0, 1, 2 give "Choose",
		// a, b; without a prompt, indices map straight onto the list.
		if (promptItem == null) {
			return items.get(index);
		} else if (index == 0) {
			return showBlankPromptIfNoItems && items.isEmpty() ? "" : promptItem;
		} else {
			return items.get(index-1);
		}
	}

	@Override
	public int getSize() {
		return items.size() + (promptItem == null ? 0 : 1);
	}

	public void addAndSelect(T obj) {
		add(obj, true, null);
	}

	public void addAndSelect(T obj, Comparator<? super T> comparator) {
		add(obj, true, comparator);
	}

	public void add(T obj, boolean select, Comparator<? super T> comparator) {
		assert obj != null;
		items.add(obj);
		if (select) {
			selectedItem = obj;
		}
		// Sorting after the append moves the new item to its comparator position; the selection
		// still refers to the same object.
		if (comparator != null) {
			Collections.sort(items, comparator);
		}
		fireContentsChanged(this, -1, -1);
	}

	public void refresh(List<T> items) {
		this.items = items;
		// Keeps the selection across a reload when the new list holds an equal item, taking the
		// new list's instance; otherwise the selection becomes null and the prompt shows.
		T previouslySelectedItem = selectedItem;
		selectedItem = null;
		for (T item : items) {
			if (item.equals(previouslySelectedItem)) {
				selectedItem = item;
				break;
			}
		}
		fireContentsChanged(this, -1, -1);
	}

	public void refresh(T[] items) {
		refresh(Arrays.asList(items));
	}

	public List<T> getItems() {
		return items;
	}
}
