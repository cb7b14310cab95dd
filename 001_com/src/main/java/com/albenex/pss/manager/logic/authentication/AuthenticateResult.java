/*
 * Records the outcome of an authentication: the audit user and pss user it resolved to, and
 * whether login used a password, two-factor or email. It also tracks whether a login confirmation
 * is still pending and whether the attempt should be audited. Only the constructor sets the users
 * and the password flag; the other flags change through setters.
 */
package com.albenex.pss.manager.logic.authentication;

import com.albenex.pss.manager.model.AuditUser;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

public class AuthenticateResult {
    private AuditUser auditUser;
    private PssUserOrGroup pssUser;
    private boolean loggedInWithPassword;
    private boolean loggedInWithTfa;
    private boolean loggedInByEmail;
    private boolean waitingLoginConfirmation;
    /**
     * Auditing stays on unless a caller turns it off with setAuditRequired(false).
     */
    private boolean auditRequired = true;
    
    /**
     * A bit set of modes. addSpecialLoginMode ORs masks in and nothing here clears bits, so adding
     * 1 and then 4 gives 5, and adding 4 again still gives 5.
     */
    private int specialLoginMode;    
    
    public AuthenticateResult(AuditUser auditUser, PssUserOrGroup pssUser, boolean loggedInWithPassword) {
        this.auditUser = auditUser;
        this.pssUser = pssUser;
        this.loggedInWithPassword = loggedInWithPassword;
    }
    
    public AuditUser getAuditUser() {
        return auditUser;
    }
    
    public PssUserOrGroup getPssUser() {
        return pssUser;
    }
  
    public boolean getLoggedInWithPassword() {
        return loggedInWithPassword;
    }
    
    public boolean isLoggedInWithTfa() {
        return loggedInWithTfa;
    }
    
    public void setLoggedInWithTfa(boolean loggedInWithTfa) {
        this.loggedInWithTfa = loggedInWithTfa;
    }
    
    public int getSpecialLoginMode() {
        return specialLoginMode;
    }
    
    public void addSpecialLoginMode(int mask) {
        specialLoginMode |= mask;
    }    

    public boolean isLoggedInByEmail() {
        return loggedInByEmail;
    }

    public void setLoggedInByEmail(boolean loggedInByEmail) {
        this.loggedInByEmail = loggedInByEmail;
    }

    public boolean isWaitingLoginConfirmation() {
        return waitingLoginConfirmation;
    }

    public void setWaitingLoginConfirmation(boolean waitingLoginConfirmation) {
        this.waitingLoginConfirmation = waitingLoginConfirmation;
    }

    public boolean isAuditRequired() {
        return auditRequired;
    }

    public void setAuditRequired(boolean auditRequired) {
        this.auditRequired = auditRequired;
    }
}
