/*
 * Response wrapper holding the list of tag categories from the API.
 */
package com.albenex.pss.manager.model.evidence.tag;

import java.util.List;

public class TagCategoryResponseCollectionAdto {

    public  List<TagCategoryResponseAdto> tagCategories;
}
