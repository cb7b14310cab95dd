package com.albenex.pss.manager.metadata;

/**
 * "replicationStatus" is a multi-state boolean:
 * - NO_CHANGE: No change pending, and nothing in-flight
 * - CHANGE_PENDING: Change pending, and nothing in-flight
 * - CHANGE_PENDING_SENT: Change pending, and sent, waiting for reply
 */
public class ReplicationState
{
  private enum PendingState {
    NO_CHANGE,
    CHANGE_PENDING,
    CHANGE_PENDING_SENT
  }

  private Object replicationMutex = new Object();
  /**
   * Starts as pending, so the first replication pass always sends the current state.
   */
  private PendingState replicationStatus = PendingState.CHANGE_PENDING;

  public Object getMutex() {
    return replicationMutex;
  }

  public boolean hasPendingChanges() {
    return ( replicationStatus != PendingState.NO_CHANGE );
  }

  public boolean isChangePending() {
    return ( replicationStatus == PendingState.CHANGE_PENDING );
  }

  // Marks a change as pending and wakes any waiting threads
  public void metadataChangeOccurred() {
    synchronized( replicationMutex ) {
      // Only a real change to CHANGE_PENDING wakes waiters. A change made while a send is in
      // flight moves the state back to pending, so the reply to that send cannot clear it.
      if ( replicationStatus != PendingState.CHANGE_PENDING ) {
        replicationStatus = PendingState.CHANGE_PENDING;
        replicationMutex.notifyAll();
      }
    }
  }

  // Marks a pending change as sent
  public void beginMetadataReplication() {
    synchronized( replicationMutex ) {
      // Has no effect unless a change is pending, so a second begin does not alter a send already
      // in flight.
      if (replicationStatus == PendingState.CHANGE_PENDING) {
        replicationStatus = PendingState.CHANGE_PENDING_SENT;
      }
    }
  }

  // Clears a sent change on success, or marks it pending again on failure
  public void completeMetadataReplication(boolean success) {
    synchronized( replicationMutex ) {
      if ( success ) {
        // If another change arrived after the send, the state is already CHANGE_PENDING; success
        // leaves it pending so that change is still replicated.
        if ( replicationStatus == PendingState.CHANGE_PENDING_SENT ) {
          replicationStatus = PendingState.NO_CHANGE;
        }
      }
      else {
        if ( replicationStatus == PendingState.CHANGE_PENDING_SENT ) {
          replicationStatus = PendingState.CHANGE_PENDING;
        }
      }
    }
  }

  public void waitForPendingChange() throws InterruptedException {
    synchronized( replicationMutex ) {
      // The loop guards against spurious wakeups. An in-flight send counts as pending, so this
      // returns at once in that state.
      while ( replicationStatus == PendingState.NO_CHANGE ) {
        replicationMutex.wait();
      }
    }
  }
}
