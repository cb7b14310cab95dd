/*
 * Gives visibility checks an item's owner, its shares and any precomputed relationship bitmask.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.Map;

public interface OwnedItem
{
    int getUserRelationship();

    PssUserOrGroup getOwner();

    Map<PssUserOrGroup, ShareDetails> getShares();
}
