/*
 * Ties a Grant parsed from a PostgreSQL ACL to the Sequence it applies to, so getTarget returns
 * the sequence's schema-qualified name. Equality adds the sequence to the equality Grant already
 * defines.
 */
package com.albenex.pss.manager.schema;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

// This class doesn't know anything about Hibernate mappings
class SequenceGrant extends Grant {
    Sequence sequence;

    /** Connect a ACL entry. */
    SequenceGrant(Sequence sequence, Grant grant) {
        super(grant);
        this.sequence = sequence;
    }

    /** Translate a PostgreSQL ACL value into a list of grants */
    static List<SequenceGrant> fromAcl(Sequence sequence, String acl) {
        List<Grant> grants = Grant.fromAcl(acl);
        List<SequenceGrant> sequenceGrants = new ArrayList<>(grants.size());
        for (Grant grant : grants) {
            sequenceGrants.add(new SequenceGrant(sequence, grant));
        }
        return sequenceGrants;
    }

    @Override
    protected String getTarget() {
        return sequence.toString();
    }

    /**
     * Each grant is rebuilt around the new sequence; grants that are equal collapse into one set
     * entry.
     */
    public static Set<SequenceGrant> reparent(Set<SequenceGrant> grants, Sequence sequence) {
        Set<SequenceGrant> reparentedGrants = new HashSet<>(grants.size());
        for (Grant grant: grants) {
            reparentedGrants.add(new SequenceGrant(sequence, grant));
        }
        return reparentedGrants;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof SequenceGrant) {
            SequenceGrant sg = (SequenceGrant)obj;
            return sg.sequence.equals(sequence) && super.equals(obj);
        }
        return false;
    }

    @Override
    public int hashCode() {
        // Adds both hashes, consistent with equals requiring both the sequence and the Grant part
        // to match.
        return super.hashCode() + sequence.hashCode();
    }
}
