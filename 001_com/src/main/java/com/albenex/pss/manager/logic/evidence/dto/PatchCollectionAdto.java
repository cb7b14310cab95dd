/*
 * Two lists: values to add and values to remove. Each list is created on its first use and filled
 * in call order, and nothing stops a value from appearing in both.
 */
package com.albenex.pss.manager.logic.evidence.dto;

import java.util.ArrayList;
import java.util.List;

public class PatchCollectionAdto<T> {
    public List<T> add;
    public List<T> remove;

    public void addValue(T newValue) {
        if (add == null) {
            add = new ArrayList<>();
        }

        add.add(newValue);
    }

    public void removeValue(T removedValue) {
        if (remove == null) {
            remove = new ArrayList<>();
        }

        remove.add(removedValue);
    }
}
