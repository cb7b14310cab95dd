/*
 * Base for changes to manager settings, adding the audited user who requested the change to the
 * description and skip flag.
 */
package com.albenex.pss.platform.changes;

import com.albenex.pss.manager.metadata.AuditUserMetadata;

public abstract class ManagerChange extends PlatformChange {
    /**
     * Null after the no-argument constructor unless deserialisation fills it in.
     */
    private AuditUserMetadata user;
    
    public ManagerChange(String desc, boolean okayToSkipIfUnrecognised, AuditUserMetadata user) {
        super(desc,okayToSkipIfUnrecognised);
        this.user = user;
    }
    
    /** For JSON deserialisation */
    protected ManagerChange() {
        // Ok
    }
    
    public AuditUserMetadata getUser() {
        return user;
    }
}
