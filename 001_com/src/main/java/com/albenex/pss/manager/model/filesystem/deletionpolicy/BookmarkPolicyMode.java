/*
 * Reduces the two bookmark flags of a DeletionPolicy to one of three modes; each constant records
 * the flag pair that it stands for.
 */
package com.albenex.pss.manager.model.filesystem.deletionpolicy;

import com.albenex.pss.manager.model.filesystem.DeletionPolicy;

public enum BookmarkPolicyMode {
    same(false, false),
    noAutoDeletion(true, false),
    keepForPeriod(true, true);

    final boolean enableBookmarkedFootage;
    final boolean autoDeleteBookmarkedFootage;

    BookmarkPolicyMode(boolean enableBookmarkedFootage, boolean autoDeleteBookmarkedFootage) {
        this.enableBookmarkedFootage = enableBookmarkedFootage;
        this.autoDeleteBookmarkedFootage = autoDeleteBookmarkedFootage;
    }

    public static BookmarkPolicyMode forConfig(DeletionPolicy policy) {
        boolean enable = policy.getEnableBookmarkedDeletionPolicy();
        boolean autoDelete = policy.getAutoDeleteBookmarkedFootage();
        // The auto-delete flag is read only when bookmark handling is enabled, so enable=false
        // with autoDelete=true also gives same.
        if(enable) {
            return autoDelete ? keepForPeriod : noAutoDeletion;
        } else {
            return same;
        }

    }
}
