/*
 * Describes an incident search filter that can be stored and compared. Its fields hold the search
 * criteria, and a nested user type binds the class to JsonUserType for persistence. equals decides
 * whether two filters match criterion by criterion.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.hibernate.JsonUserType;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

import java.io.Serializable;
import java.util.List;

public class IncidentFilterAdto implements Serializable {

    /**
     * Fixed at 1, so Java serialization doesn't detect changes in the class's fields through this
     * id.
     */
    private static final long serialVersionUID = 1L;

    public Long start;
    public Long end;
    public String owner;
    public String operator;
    public String device;
    public String text;
    public boolean owned;
    public boolean shared;
    public boolean supervised;
    public Integer limit;
    public boolean includeLive;
    public boolean includeDeleted;
    public boolean recentlyEdited;
    public boolean onlySharedIncidents;
    public boolean onlyExternalLinks;
    public boolean onlyActiveExternalLinks;
    public String advancedFilter;
    public List<CustomFieldValueAdto> customValues;

    /**
     * Binds the generic JsonUserType to this class through a no-argument constructor, so a mapping
     * can name it as a plain type.
     */
    public static class IncidentFilterAdtoUserType extends JsonUserType<IncidentFilterAdto> {
        public IncidentFilterAdtoUserType() {
            super(IncidentFilterAdto.class);
        }
    }

    /**
     * Compares all eighteen fields. Longs, Integers, strings and the customValues list go through
     * the NumberUtil, StringUtil and ObjectUtil helpers, while primitive flags use ==. The
     * getClass check means a subclass instance never equals a plain IncidentFilterAdto.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        IncidentFilterAdto other = (IncidentFilterAdto) obj;
        return NumberUtil.areEqual(start, other.start) && NumberUtil.areEqual(end, other.end)
                && StringUtil.areEqual(owner, other.owner) && StringUtil.areEqual(operator, other.operator)
                && StringUtil.areEqual(device, other.device) && StringUtil.areEqual(text, other.text) && owned == other.owned
                && shared == other.shared && supervised == other.supervised && NumberUtil.areEqual(limit, other.limit)
                && includeLive == other.includeLive && includeDeleted == other.includeDeleted
                && recentlyEdited == other.recentlyEdited && onlySharedIncidents == other.onlySharedIncidents
                && onlyExternalLinks == other.onlyExternalLinks && onlyActiveExternalLinks == other.onlyActiveExternalLinks
                && StringUtil.areEqual(advancedFilter, other.advancedFilter)
                && ObjectUtil.areEqual(customValues, other.customValues);
    }
}
