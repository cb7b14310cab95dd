/*
 * Checks that a change of schema fingerprint clears the stored replication hashes and counters but
 * keeps the central base station id.
 */
package com.albenex.pss.manager.model;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.Test;

class ConfigurationTest {

    /**
     * Builds a configuration that looks fully replicated, with each hash, the last user version
     * and the vehicle config sequence number set to values the test can watch being cleared.
     */
    private static Configuration replicated(String fingerprint) {
        Configuration c = new Configuration(fingerprint);
        c.reset("central-1", fingerprint);
        c.setRoleConfigurationHash("r1");
        c.setDeviceProfilesHash("d1");
        c.setLastUserVersionNumber(42L);
        c.setLastReceivedVehicleConfigSeqNo(7);
        return c;
    }

    @Test
    void aNewSchemaMakesEverySectionReplicateAgain() {
        Configuration c = replicated("schema-a");
        // The same fingerprint leaves every value as it was.
        c.resetIfFingerprintsAreInvalid("schema-a");
        assertEquals("r1", c.getRoleConfigurationHash());

        // Cleared values are empty strings for the hashes, null for the user version and 0 for the
        // sequence number, and the fingerprint takes the new value.
        c.resetIfFingerprintsAreInvalid("schema-b");
        assertEquals("", c.getRoleConfigurationHash());
        assertEquals("", c.getDeviceProfilesHash());
        assertNull(c.getLastUserVersionNumber());
        assertEquals(0, c.getLastReceivedVehicleConfigSeqNo());
        assertEquals("central-1", c.getCentralBasestationId());
        assertEquals("schema-b", c.getSchemaFingerprint());
    }
}
