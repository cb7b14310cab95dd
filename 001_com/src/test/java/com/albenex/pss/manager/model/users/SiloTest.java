/*
 * Checks Silo.isSiloVisible, whose first argument is the item's silo and second the viewer's
 * restriction. A real restriction sees only a silo with the same id; the second assertion's pair
 * of different ids is refused.
 */
package com.albenex.pss.manager.model.users;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class SiloTest {

    private static Silo silo(long id) {
        Silo silo = new Silo();
        silo.setId(id);
        return silo;
    }

    @Test
    void aUserInASiloSeesOnlyThatSiloAndNoRestrictionSeesAll() {
        Silo north = silo(1), south = silo(2);
        // Two separate Silo objects with id 1 count as the same silo.
        assertTrue(Silo.isSiloVisible(north, silo(1)));
        assertFalse(Silo.isSiloVisible(south, north));
        assertFalse(Silo.isSiloVisible(null, north));
        // no restriction sees everything, and NO_SILO only the unsiloed
        assertTrue(Silo.isSiloVisible(silo(1), null));
        assertTrue(Silo.isSiloVisible(null, null));
        assertTrue(Silo.isSiloVisible(null, Silo.NO_SILO));
        assertFalse(Silo.isSiloVisible(silo(1), Silo.NO_SILO));
    }
}
