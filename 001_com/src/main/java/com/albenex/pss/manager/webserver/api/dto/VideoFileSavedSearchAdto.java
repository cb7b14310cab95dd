/*
 * Describes a saved video search: id, name, category, permission group, position in the list and
 * stored filter, with equality over all six.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.webserver.api.VideoFilesResource;
import com.albenex.pss.util.NumberUtil;
import com.albenex.pss.util.ObjectUtil;
import com.albenex.pss.util.StringUtil;

public class VideoFileSavedSearchAdto {

    public long id;
    public String name;
    public String category;
    public VideoFileFieldPermGroupAdto permissionGroup;
    public int positionInList;
    public VideoFilesResource.VideoFilesSubscriptionAdto filter;

    /**
     * An object of any other class, subclasses included, is never equal; otherwise each of the six
     * fields is compared through the NumberUtil, StringUtil or ObjectUtil areEqual helper.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final VideoFileSavedSearchAdto other = (VideoFileSavedSearchAdto) obj;

        return NumberUtil.areEqual(id, other.id) && StringUtil.areEqual(name, other.name) && StringUtil.areEqual(category, other.category) && ObjectUtil.areEqual(permissionGroup, other.permissionGroup)
                && NumberUtil.areEqual(positionInList, other.positionInList) && ObjectUtil.areEqual(filter, other.filter);
    }
}
