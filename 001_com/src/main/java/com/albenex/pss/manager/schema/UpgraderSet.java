/*
 * Builds a graph of schema upgraders through a fluent builder and looks up which upgrader to run
 * from a given schema fingerprint. Each builder call returns a new UpgraderBuilder that holds
 * either a pending fingerprint or the tail upgraders the next step links from. addUpgrader wires
 * those tails to the new upgrader and files it under the pending fingerprint. Branches built
 * separately are merged with joinUpgradeBranch before the next fingerprint is given.
 */
package com.albenex.pss.manager.schema;

import com.albenex.pss.util.CollectionUtil;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class UpgraderSet {

    /**
     * Key is a schema fingerprint and value is the first upgrader to run from that state; a later
     * addUpgrader under the same fingerprint replaces the entry.
     */
    private HashMap<String, Upgrader> fingerprintToUpgrader = new HashMap<String, Upgrader>();
    /**
     * Set by each builder fingerprint call but not by the outer fingerprint method, so it holds
     * the last fingerprint chained.
     */
    private String finalFingerprint;
    private Class<?> snapshotResourceClass; 

    public UpgraderSet(Class<?> snapshotResourceClass) {
        this.snapshotResourceClass = snapshotResourceClass;
   }

    public String getFinalFingerprint() {
        return finalFingerprint;
    }

    public Upgrader getUpgraderForFingerprint(String fingerprint) {
        return fingerprintToUpgrader.get(fingerprint);
    }

    public UpgraderBuilder fingerprint(String fingerprint) {
        // Starts a chain with no tail upgraders, so no upgrader is given a next fingerprint by
        // this call.
        return new UpgraderBuilder(fingerprint, null);
    }

    public Set<String> getAllFingerprints() {
        HashSet<String> fingerprints = new HashSet<String>(fingerprintToUpgrader.keySet());
        fingerprints.add(finalFingerprint);
        return fingerprints;
    }

    public DatabaseSnapshotUpgrader findMostRecentSnapshot() {
        
        // Takes the first upgrader, in HashMap order, that leads to a snapshot, then walks from
        // snapshot to upgrader to snapshot until the chain ends; returns null if no upgrader has a
        // snapshot.
        for(Upgrader upgrader : fingerprintToUpgrader.values()) {
            if (upgrader.getNextSnapshot() != null) {
                DatabaseSnapshotUpgrader snapshotUpgrader = upgrader.getNextSnapshot();
                // Stops at a snapshot at the end of the graph that has no next upgrader.
                while(snapshotUpgrader.getNextUpgrader() != null && snapshotUpgrader.getNextUpgrader().getNextSnapshot() != null)
                    snapshotUpgrader = snapshotUpgrader.getNextUpgrader().getNextSnapshot();
                return snapshotUpgrader;
            }
        }
            
        return null;
    }

    public class UpgraderBuilder {

        private String fingerprint;
        private List<ComposableUpgrader> previousUpgraders;

        private UpgraderBuilder(ComposableUpgrader previousUpgrader) {
            this(null, CollectionUtil.list(previousUpgrader));
        }

        private UpgraderBuilder(String fingerprint, List<ComposableUpgrader> previousUpgraders) {
            this.fingerprint = fingerprint;
            this.previousUpgraders = previousUpgraders;
            // When both a fingerprint and tails are present, each tail is told the schema state it
            // leaves behind.
            if (fingerprint != null && previousUpgraders != null) {
                for(ComposableUpgrader previousUpgrader : previousUpgraders)
                    previousUpgrader.setNextFingerprint(fingerprint);
            }

        }

        public UpgraderBuilder fingerprint(String fingerprint) {
            if (this.fingerprint != null)
                throw new Error("Attempting to apply fingerprints " + this.fingerprint + " and " + fingerprint + " to same upgrader");
            finalFingerprint = fingerprint;
            return new UpgraderBuilder(fingerprint, previousUpgraders);
        }

        public UpgraderBuilder fingerprintWithUpgradeCheckpoint(String fingerprint) {
            if (this.fingerprint != null)
                throw new Error("Attempting to apply fingerprints " + this.fingerprint + " and " + fingerprint + " to same upgrader");
            // For a class in package a.b the path is /a/b, so fingerprint f loads
            // /a/b/schema-f.sql from that class's resources.
            String resourcePath = "/" + snapshotResourceClass.getPackage().getName().replace('.', '/');
            // Traced: fingerprint(f) then addUpgrader(loader) maps f to the snapshot loader, and
            // fingerprint(f) again sets the loader's next fingerprint to f. An upgrader added
            // after this becomes the loader's next upgrader and replaces f's map entry.
            return fingerprint(fingerprint).addUpgrader(new DatabaseSnapshotFromResourceUpgrader(snapshotResourceClass, resourcePath + "/schema-" + fingerprint + ".sql")).fingerprint(fingerprint);
    
        }

        public UpgraderBuilder addUpgrader(ComposableUpgrader upgrader) {
            if (previousUpgraders != null) {
                for(ComposableUpgrader previousUpgrader : previousUpgraders)
                    previousUpgrader.setNextUpgrader(upgrader);
            }
            if (fingerprint != null)
                fingerprintToUpgrader.put(fingerprint, upgrader);
            // The returned builder has the new upgrader as its only tail and no fingerprint.
            return new UpgraderBuilder(upgrader);
        }

        public UpgraderBuilder joinUpgradeBranch(UpgraderBuilder upgrader) {
            // The merged builder is created without a fingerprint, so a pending one would be
            // dropped.
            if (fingerprint != null)
                throw new Error("Fingerprint must be specified after joining upgrader branches, not before");
            // Both branches' tails go into one list, so the next fingerprint or upgrader is linked
            // from all of them.
            return new UpgraderBuilder(null, CollectionUtil.<ComposableUpgrader>concat(this.previousUpgraders,upgrader.previousUpgraders));
        }

    }


}
