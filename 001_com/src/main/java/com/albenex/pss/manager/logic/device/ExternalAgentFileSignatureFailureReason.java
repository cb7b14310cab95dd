/*
 * Names the ways a device's file signing can fail.
 */
package com.albenex.pss.manager.logic.device;

public enum ExternalAgentFileSignatureFailureReason {
   fileSigningEBUSY,
   fileSigningEOPNOTSUPP,
   fileSigningENOENT,
   fileSigningEIO,
   ;
}
