/*
 * A VdsCannotExportException subtype carrying only a message, so catch blocks for that type also
 * catch this one.
 */
package com.albenex.pss.manager.logic.vds;

public class VdsClientOfflineException extends VdsCannotExportException {
   private static final long serialVersionUID = -2485963331504862450L;

   public VdsClientOfflineException( String message )
   {
      super(message);
   }

}
