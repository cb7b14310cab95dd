/*
 * Decides whether an owned item is visible to a logged-in user, using separate relationship
 * bitmasks for live and deleted items and a flag for expunged ones. The constructor normalises the
 * masks, and isItemVisible picks the mask that fits the item's state. The static helpers derive
 * the user's relationship bits, preferring a value the item already carries.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.logic.authentication.PssLoggedInUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class OwnedItemVisibility
{
    public static final int OWNED = 0x01;
    public static final int SHARED = 0x02;
    public static final int EXPLICIT_SHARED = 0x04;
    public static final int SUPERVISED = 0x08;
    public static final int UNRELATED = 0x10;
    /**
     * ALL sets every relationship bit, giving 0x1F; a mask equal to it skips the relationship
     * lookup.
     */
    public static final int ALL = (OWNED | SHARED | EXPLICIT_SHARED | SUPERVISED | UNRELATED);

    public static OwnedItemVisibility FILTER_INCLUDE_NON_EXPUNGED =
            new OwnedItemVisibility(null, ALL, ALL, false);

    public static OwnedItemVisibility FILTER_INCLUDE_NON_DELETED =
            new OwnedItemVisibility(null, ALL, 0, false);

    public static OwnedItemVisibility FILTER_INCLUDE_ALL =
            new OwnedItemVisibility(null, ALL, ALL, true);

    public final PssLoggedInUser user;
    public final int liveVisibleRelationships;
    public final int deletedVisibleRelationships;
    public final boolean expungedVisible;

    /**
     * True when the filter hides every item in every state.
     */
    public boolean isEmpty()
    {
        return liveVisibleRelationships == 0 &&
                deletedVisibleRelationships == 0 &&
                !expungedVisible;
    }

    /**
     * True when either mask is a partial set of bits, so visibility depends on how the user
     * relates to each item.
     */
    public boolean filterReferencesUser()
    {
        return (liveVisibleRelationships != ALL && liveVisibleRelationships != 0) ||
                (deletedVisibleRelationships != ALL && deletedVisibleRelationships != 0);
    }

    public OwnedItemVisibility(PssLoggedInUser user,
            int liveVisibleRelationships, int deletedVisibleRelationships, boolean expungedVisible)
    {
        // Any mask that includes UNRELATED widens to ALL; without a user, a mask lacking it
        // narrows to 0. For example, OWNED | UNRELATED (0x11) becomes 0x1F, while OWNED alone with
        // a null user becomes 0, so a null user never reaches the relationship lookup.
        if ((liveVisibleRelationships & UNRELATED) != 0)
        {
            liveVisibleRelationships = ALL;
        }
        else if (user == null)
        {
            liveVisibleRelationships = 0;
        }
        if ((deletedVisibleRelationships & UNRELATED) != 0)
        {
            deletedVisibleRelationships = ALL;
        }
        else if (user == null)
        {
            deletedVisibleRelationships = 0;
        }

        this.user = user;
        this.liveVisibleRelationships = liveVisibleRelationships;
        this.deletedVisibleRelationships = deletedVisibleRelationships;
        this.expungedVisible = expungedVisible;
    }

    public boolean isItemVisible(OwnedItem item, boolean deleted, boolean expunged)
    {
        // Expunged status is checked first and overrides both masks.
        if (expunged)
            return expungedVisible;
        if (!deleted)
        {
            if (liveVisibleRelationships == ALL)
                return true;
            if (liveVisibleRelationships == 0)
                return false;
            return (getRelationshipToOwnedItem(user, item) & liveVisibleRelationships) != 0;
        }
        else
        {
            if (deletedVisibleRelationships == ALL)
                return true;
            if (deletedVisibleRelationships == 0)
                return false;
            return (getRelationshipToOwnedItem(user, item) & deletedVisibleRelationships) != 0;
        }
    }

    public static int getRelationshipToOwnedItem(PssLoggedInUser user, OwnedItem item)
    {
        // A nonzero relationship already stored on the item wins; only 0 triggers computation from
        // the owner and shares, and with no user the result stays 0.
        int result = item.getUserRelationship();
        if (result == 0)
        {
            if (user != null)
                result = user.computeRelationshipToOwnedItem(item.getOwner(), item.getShares());
        }
        return result;
    }

    public static int getRelationshipToUser(PssLoggedInUser user, PssUserOrGroup rhs)
    {
        // With no user the relationship is 0, which matches no bit.
        if (user != null)
            return user.computeRelationshipToOwnedItem(rhs, null);
        return 0;
    }
}
