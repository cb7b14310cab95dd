/*
 * Identifies an incident by its basestation and signature, either given directly or copied from an
 * Incident. Both fields are final, the class is serializable, and toString yields only the
 * signature.
 */
package com.albenex.pss.manager.model;

import java.io.Serializable;

public class IncidentReference implements Serializable {
   private static final long serialVersionUID = 1L;
   public final Basestation basestation;
   public final String signature;

   public IncidentReference(Basestation basestation, String signature) {
      this.basestation = basestation;
      this.signature = signature;
   }

   public IncidentReference(Incident incident) {
      this.basestation = incident.getBasestation();
      this.signature = incident.getSignature();
   }

   @Override
   public String toString() {
      return this.signature;
   }
}
