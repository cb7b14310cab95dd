/*
 * Transfer object for upgrade progress, holding a flag string, a step key with fallback text, and
 * two optional percentages. isFlagSet tests single-character flags, and equality is null-safe
 * across all five fields.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Objects;

public class UpgradeStatusAdto {
   // Each flag is a single character
   public @Schema(description="Upgrade flags, i = accepting upgrade requests, "
         + "d = downloading, r = restart expected")
   String flags;

   public @Schema(description="Key for i18n text for the current step of upgrade progress")
   String stepKey;

   public @Schema(description="Text for the current step of upgrade progress"
         + " to use if no i18n is available")
   String stepText;

   /**
    * Integer rather than int, so the percentage can be left out as null.
    */
   public @Schema(description="Progress percentage for the current step")
   Integer stepPercent;

   public @Schema(description="Overall progress percentage for the upgrade")
   Integer overallPercent;

   /**
    * A null flags string means no flag is set. With flags "dr", 'r' and 'd' return true and 'i'
    * returns false.
    */
   public boolean isFlagSet(char f) {
      return flags != null && flags.indexOf(f) != -1;
   }

   @Override
   public boolean equals(Object o) {
      if (this == o) return true;
      // getClass is used rather than instanceof, so an instance never equals an instance of a
      // subclass.
      if (o == null || getClass() != o.getClass()) return false;
      UpgradeStatusAdto that = (UpgradeStatusAdto) o;
      return Objects.equals(flags, that.flags)
            && Objects.equals(stepKey, that.stepKey)
            && Objects.equals(stepText, that.stepText)
            && Objects.equals(stepPercent, that.stepPercent)
            && Objects.equals(overallPercent, that.overallPercent);
   }

   @Override
   public int hashCode() {
      return Objects.hash(flags, stepKey, stepText, stepPercent, overallPercent);
   }
}
