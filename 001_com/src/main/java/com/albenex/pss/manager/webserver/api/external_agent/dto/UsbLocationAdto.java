/*
 * Has no fields, so every instance equals every other and all share one fixed hash code.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class UsbLocationAdto {
   @Override
   public boolean equals(Object obj) {
      return obj instanceof UsbLocationAdto;
   }

   @Override
   public int hashCode() {
      return 875383;
   }
}
