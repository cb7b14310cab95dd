/*
 * A named, categorised saved incident search with a permission group, a list position and the
 * filter it applies.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

public class IncidentSavedSearchAdto {
    public long id;
    public String name;
    public String category;
    public IncidentFieldPermGroupAdto permissionGroup;
    public int positionInList;
    public IncidentFilterAdto filter;

    /**
     * Compares all six fields and requires an exact class match. The primitive id and
     * positionInList are boxed for NumberUtil.areEqual, and permissionGroup and the nested filter
     * go through ObjectUtil.areEqual.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IncidentSavedSearchAdto other = (IncidentSavedSearchAdto) obj;
        return NumberUtil.areEqual(id, other.id) && StringUtil.areEqual(name, other.name)
                && StringUtil.areEqual(category, other.category)
                && ObjectUtil.areEqual(permissionGroup, other.permissionGroup)
                && NumberUtil.areEqual(positionInList, other.positionInList) && ObjectUtil.areEqual(filter, other.filter);
    }
}
