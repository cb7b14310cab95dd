/*
 * Lists the states a download can be in and groups them with three predicates: isTerminal holds
 * for five of them, isSuspended only for sPaused, and getRequiresBandwidthToRun for sPaused,
 * sWaiting and sWaitingMothballed.
 */
package com.albenex.pss.manager.model.download;

public enum DownloadState
{
   sDownloading,
   sPausing,
   sAbandoning,
   sMothballing,

   sCancelling,

   sWaiting,
   sWaitingMothballed,
   sPaused,

   sDone,

   sCancelled,
   sAbandoned,
   sMothballed,
   sDeletedDuplicate,

   sReservingSpace,
   sDeletingDuplicate,
   sDeleting ;

   @Override
   public String toString()
   {
      // Drops the leading 's', so sWaitingMothballed prints as WaitingMothballed.
      return name().substring(1);
   }

   public boolean isTerminal()
   {
      switch(this)
      {
         case sDone :
         case sAbandoned :
         case sMothballed :
         case sDeletedDuplicate :
         case sCancelled :
            return true ;

         default :
            return false ;
      }
   }

   public boolean isSuspended()
   {
      switch(this)
      {
         case sPaused :
            return true ;

         default :
            return false ;
      }
   }

   /**
    * sPaused counts here as well as in isSuspended, while running states such as sDownloading
    * return false.
    */
   public boolean getRequiresBandwidthToRun()
   {
      switch(this)
      {
         case sPaused :
         case sWaiting :
         case sWaitingMothballed :
            return true ;

         default :
            return false ;
      }
   }
}
