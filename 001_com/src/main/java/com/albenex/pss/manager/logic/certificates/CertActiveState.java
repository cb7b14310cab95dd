package com.albenex.pss.manager.logic.certificates;

/**
 * Only INACTIVE lets an unmatched CA be withdrawn during metadata import.
 */
public enum CertActiveState {

   /**
    * Actively applied for
    */
   ACTIVE,

   /**
    * Parent of cert having state ACTIVE
    */
   ACTIVE_PARENT,

   /**
    * Inactive
    */
   INACTIVE,

}
