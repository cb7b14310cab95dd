/*
 * Groups one upgrade step with its percentage and the id of the image the device is running.
 * Nearly every method passes straight through to UpgradeState; the running id is handed in for
 * image selection and matching.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import com.albenex.pss.manager.clientserver.DeviceUpgradeError;
import com.albenex.pss.manager.model.deviceImages.DeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;

public class UpgradeStatus {
   private UpgradeState state;
   private int percent;
   private String runningImgId;

   /**
    * Leaves state null, which is what isValid detects. Every method except getters and isValid
    * dereferences state, so check validity first.
    */
   protected UpgradeStatus() {}

   public UpgradeStatus(UpgradeState state, int percent, String runningImgId) {
      this.state = state;
      this.percent = percent;
      this.runningImgId = runningImgId;
   }

   public boolean isValid() {
      return state != null;
   }

   @Override
   public boolean equals(Object obj) {
      // Compares only state and percent, so two statuses that differ only in running image id are
      // equal.
      return obj == this ||
         obj instanceof UpgradeStatus &&
         this.state == ((UpgradeStatus)obj).state &&
         this.percent == ((UpgradeStatus)obj).percent;
   }

   @Override
   public int hashCode() {
      // Sums the state's hash and the percent, which matches equals because the image id is left
      // out. Requires a non-null state.
      return state.hashCode() + percent;
   }

   @Override
   public String toString() {
      // Negative percent is left out of the text. For example writing_uimage at 40 gives the
      // state's plain text followed by " - 40%".
      if (percent >= 0) {
         return state + " - " + percent + "%";
      } else {
         return state.toString();
      }
   }

   public UpgradeState getState() { return state; }
   public boolean isIdleInNonRecovery() { return state.isIdleInNonRecovery(); }
   public boolean isIdleRecovery() { return state.isIdleInRecovery(); }
   public boolean isInteresting() { return state.isInteresting(); }
   /**
    * Feeds this status's running image id into the step-based choice; the null result and the
    * DowngradeUnsupported exception pass through unchanged.
    */
   public ImageType getImageType(AlbenexDeviceImageFile image) throws DeviceUpgradeError.DeviceUpgradeException {
      return state.getImageType(image, runningImgId);
   }
   public boolean matchImage(DeviceImageFile image) {
      return image.matchId(runningImgId);
   }
   public boolean isRestarting() { return state.isRestarting(); }
   public boolean isTerminal() { return state.isTerminal(); }
   public boolean isBadImage() { return state.isBadImage(); }
   public int getPercent() { return percent; }
   public String getRunningImgId() { return runningImgId; }
}
