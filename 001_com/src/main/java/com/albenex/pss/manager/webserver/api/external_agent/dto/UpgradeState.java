/*
 * Lists the upgrade steps a device can report, and adds the logic built on them. Adapter turns a
 * JSON string into a constant, and names it does not recognise become unknown. toString(int,
 * Accessor) turns a step into localised text, with a percentage when one is given. The predicate
 * methods sort the steps into idle, interesting, restarting, terminal and bad-image groups.
 * getImageType uses the step, together with the running image id, to choose which part of an image
 * file fits the device next.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import static com.albenex.pss.i18n.UiBundle.Key.*;
import static com.albenex.pss.manager.clientserver.DeviceUpgradeError.DowngradeUnsupported;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.manager.clientserver.DeviceUpgradeError.DeviceUpgradeException;
import com.albenex.pss.manager.model.deviceImages.AlbenexDeviceImageFile;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.util.StringUtil;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;

public enum UpgradeState {
   unknown,
   initialising,

   awaiting_recovery_image,
   checking_recovery_image,
   bad_recovery_image,
   writing_recovery_image,
   booting_recovery_image,

   awaiting_filesystem_archive,
   checking_filesystem_archive,
   bad_filesystem_archive,
   writing_filesystem,

   awaiting_bootstrap_image,
   checking_bootstrap_image,
   bad_bootstrap_image,
   writing_bootstrap_image,
   booting_bootstrap_image,

   checking_legacy_image,
   bad_legacy_image,
   writing_legacy_image,
   booting_legacy_image,

   fetching_recovery_image_header,
   fetching_recovery_image,
   fetching_kernel_image,
   checking_kernel_image,
   bad_kernel_image,
   fetching_dt_binary,
   checking_dt_binary,
   bad_dt_binary,
   writing_kernel_image,

   awaiting_uimage,
   fetching_uimage_header,
   fetching_uimage,
   checking_uimage,
   writing_uimage,
   bad_uimage,

   fetching_predownload_info,
   checking_predownload_info,
   bad_predownload_info,
   fetching_predownload_subimages,
   checking_predownload_subimages,
   bad_predownload_subimages,
   writing_predownload_info,
   writing_predownload_subimages,

   fetching_filesystem_archive_header,
   fetching_filesystem_archive,
   fetching_bootstrap_image
   ;

   /**
    * Builds plain text from the constant name: underscores become spaces and the result goes
    * through StringUtil.capitalise. For example, writing_uimage is passed on as "writing uimage".
    */
   @Override
   public String toString() {
      return StringUtil.capitalise(name().replace('_', ' '));
   }

   /**
    * Looks up the localised text for the step and then adds the percentage if there is one. A
    * negative percent means there is none, so -1 gives only the step text, while 0 or 40 go
    * through the DeviceStatusUpgradePercent pattern along with the step text.
    */
   public String toString(int percent, Accessor ui) {
      String str;
      switch (this) {
         case checking_recovery_image:    str = ui.getString(DeviceStatusUpgradeCheckingRecoveryImage); break;
         case bad_recovery_image:         str = ui.getString(DeviceStatusUpgradeBadRecoveryImage); break;
         case writing_recovery_image:     str = ui.getString(DeviceStatusUpgradeWritingRecoveryImage); break;
         case booting_recovery_image:     str = ui.getString(DeviceStatusUpgradeBootingRecoveryImage); break;

         case checking_filesystem_archive:   str = ui.getString(DeviceStatusUpgradeCheckingFilesystemArchive); break;
         case bad_filesystem_archive:        str = ui.getString(DeviceStatusUpgradeBadFilesystemArchive); break;
         case writing_filesystem:            str = ui.getString(DeviceStatusUpgradeWritingFilesystem); break;

         case awaiting_bootstrap_image:      str = ui.getString(DeviceStatusUpgradeAwaitingBootstrapImage); break;
         case checking_bootstrap_image:      str = ui.getString(DeviceStatusUpgradeCheckingBootstrapImage); break;
         case bad_bootstrap_image:           str = ui.getString(DeviceStatusUpgradeBadBootstrapImage); break;
         case writing_bootstrap_image:       str = ui.getString(DeviceStatusUpgradeWritingBootstrapImage); break;
         case booting_bootstrap_image:       str = ui.getString(DeviceStatusUpgradeBootingBootstrapImage); break;

         case checking_legacy_image:         str = ui.getString(DeviceStatusUpgradeCheckingLegacyImage); break;
         case bad_legacy_image:              str = ui.getString(DeviceStatusUpgradeBadLegacyImage); break;
         case writing_legacy_image:          str = ui.getString(DeviceStatusUpgradeWritingLegacyImage); break;
         case booting_legacy_image:          str = ui.getString(DeviceStatusUpgradeBootingLegacyImage); break;

         // All three header-fetching steps share one text, so the kind of image is not shown while
         // a header is being fetched.
         case fetching_filesystem_archive_header:
         case fetching_recovery_image_header:
         case fetching_uimage_header:
            str = ui.getString(DeviceStatusUpgradeFetchingImageHeader); break;
         case fetching_recovery_image: str = ui.getString(DeviceStatusUpgradeFetchingRecoveryImage); break;
         case fetching_kernel_image:   str = ui.getString(DeviceStatusUpgradeFetchingKernelImage); break;
         case checking_kernel_image:   str = ui.getString(DeviceStatusUpgradeCheckingKernelImage); break;

         case fetching_predownload_info:          str = ui.getString(DeviceStatusUpgradeFetchingPredownloadInfo); break;
         case checking_predownload_info:          str = ui.getString(DeviceStatusUpgradeCheckingPredownloadInfo); break;
         case bad_predownload_info:               str = ui.getString(DeviceStatusUpgradeBadPredownloadInfo); break;
         case fetching_predownload_subimages:     str = ui.getString(DeviceStatusUpgradeFetchingPredownloadSubimages); break;
         case checking_predownload_subimages:     str = ui.getString(DeviceStatusUpgradeCheckingPredownloadSubimages); break;
         case bad_predownload_subimages:          str = ui.getString(DeviceStatusUpgradeBadPredownloadSubimages); break;
         case writing_predownload_info:           str = ui.getString(DeviceStatusUpgradeWritingPredownloadInfo); break;
         case writing_predownload_subimages:      str = ui.getString(DeviceStatusUpgradeWritingPredownloadSubimages); break;

         case bad_kernel_image: str = ui.getString(DeviceStatusUpgradeBadKernelImage); break;
         case fetching_dt_binary: str = ui.getString(DeviceStatusUpgradeFetchingDtBinary); break;
         case checking_dt_binary: str = ui.getString(DeviceStatusUpgradeCheckingDtBinary); break;
         case bad_dt_binary: str = ui.getString(DeviceStatusUpgradeBadDtBinary); break;
         case writing_kernel_image: str = ui.getString(DeviceStatusUpgradeWritingKernelImage); break;
         case fetching_filesystem_archive: str = ui.getString(DeviceStatusUpgradeFetchingFilesystemImage); break;
         case fetching_bootstrap_image: str = ui.getString(DeviceStatusUpgradeFetchingBootstrapImage); break;

         case fetching_uimage:   str = ui.getString(DeviceStatusUpgradeFetchingUimage); break;
         case checking_uimage:   str = ui.getString(DeviceStatusUpgradeCheckingUimage); break;
         case writing_uimage:    str = ui.getString(DeviceStatusUpgradeWritingUimage); break;
         case bad_uimage:        str = ui.getString(DeviceStatusUpgradeBadUimage); break;
         // Steps with no case land here, for example unknown, initialising,
         // awaiting_recovery_image, awaiting_filesystem_archive and awaiting_uimage. They produce
         // a marked text built from the plain toString rather than a bundle lookup.
         default:          str = "!Unexpected upgrade state " + this; break;
      }
      // Zero counts as a real percentage and is shown, so only negative values drop the
      // percentage.
      if (percent >= 0) {
         return ui.formatString(DeviceStatusUpgradePercent, str, percent);
      } else {
         return str;
      }
   }

   /**
    * Gson deserializer for one state name. Matching is by exact, case-sensitive constant name, so
    * "bad_uimage" parses but "Bad_uimage" or any new name becomes unknown instead of failing the
    * whole document.
    */
   public static class Adapter implements JsonDeserializer<UpgradeState> {
      @Override
      public UpgradeState deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
         try {
            return UpgradeState.valueOf(json.getAsString());
         } catch (IllegalArgumentException e) {
            return UpgradeState.unknown;
         }
      }
   }

   /**
    * True only for awaiting_recovery_image, the single waiting step that exists outside recovery.
    */
   public boolean isIdleInNonRecovery() {
      switch (this) {
         case awaiting_recovery_image:            return true;
         default: return false;
      }
   }

   /**
    * True for the three waiting steps that exist inside recovery: bootstrap, filesystem archive
    * and uimage. awaiting_recovery_image is deliberately not among them.
    */
   public boolean isIdleInRecovery() {
      switch (this) {
         case awaiting_bootstrap_image:
         case awaiting_filesystem_archive:
         case awaiting_uimage:            return true;
         default: return false;
      }
   }

   /**
    * False for unknown, initialising and three waiting steps, and true for everything else. Note
    * that awaiting_bootstrap_image counts as interesting even though isIdleInRecovery also reports
    * it as idle.
    */
   public boolean isInteresting() {
      switch (this) {
         case awaiting_recovery_image:
         case awaiting_filesystem_archive:
         case awaiting_uimage:
         case unknown:
         case initialising:
            return false;
         default: return true;
      }
   }

   /**
    * Returns null when the step is not one of those listed below, or when the file holds no part
    * that fits. Callers must therefore handle null as well as the exception.
    */
   public ImageType getImageType(AlbenexDeviceImageFile image, String runningImgId)
      throws DeviceUpgradeException {
      switch (this) {
         case bad_recovery_image:
         case bad_legacy_image:
         // A recovery part is preferred. A file with only a legacy part raises
         // DowngradeUnsupported, and a file with neither falls through to null.
         case awaiting_recovery_image:
            if (image.hasImage(ImageType.recovery)) return ImageType.recovery;
            if (image.hasImage(ImageType.legacy)) throw new DeviceUpgradeException(DowngradeUnsupported);
            break;
         case bad_filesystem_archive:
         case awaiting_filesystem_archive:
            // The filesystem part is chosen only when the file's id matches the running image.
            // When the id differs, the recovery part is tried first and legacy is the last resort.
            // Example: a file with filesystem and recovery parts whose id differs gives recovery;
            // the same file with a matching id gives filesystem. A matching file with no
            // filesystem part skips recovery and gives legacy if present, otherwise null.
            if (image.hasImage(ImageType.filesystem) && image.matchId(runningImgId)) {
               return ImageType.filesystem;
            }
            if (image.hasImage(ImageType.recovery) && !image.matchId(runningImgId)) {
               return ImageType.recovery;
            }
            if (image.hasImage(ImageType.legacy)) return ImageType.legacy;
            break;
         case awaiting_bootstrap_image:
         case bad_bootstrap_image:
            // Same order as the filesystem case, with the bootstrap part taking the filesystem
            // part's place.
            if (image.hasImage(ImageType.bootstrap) && image.matchId(runningImgId)) {
               return ImageType.bootstrap;
            }
            if (image.hasImage(ImageType.recovery) && !image.matchId(runningImgId)) {
               return ImageType.recovery;
            }
            if (image.hasImage(ImageType.legacy)) return ImageType.legacy;
            break;
         default: break;
      }
      return null;
   }

   /**
    * True only for the three booting steps, where the device is expected to restart.
    */
   public boolean isRestarting() {
      switch (this) {
         case booting_recovery_image:
         case booting_bootstrap_image:
         case booting_legacy_image:
            return true;

         default: return false;
      }
   }

   /**
    * Covers the five bad-image steps plus booting_bootstrap_image and booting_legacy_image.
    * booting_recovery_image is not terminal, and neither are the kernel, DT binary or predownload
    * bad steps.
    */
   public boolean isTerminal() {
      switch (this) {
         case bad_recovery_image:
         case bad_filesystem_archive:
         case bad_bootstrap_image:
         case booting_bootstrap_image:
         case bad_legacy_image:
         case booting_legacy_image:
         case bad_uimage:
            return true;

         default: return false;
      }
   }

   /**
    * The same five bad steps that isTerminal lists, without the booting ones. bad_kernel_image,
    * bad_dt_binary and the bad predownload steps are not counted.
    */
   public boolean isBadImage() {
      switch (this) {
         case bad_recovery_image:
         case bad_filesystem_archive:
         case bad_bootstrap_image:
         case bad_legacy_image:
         case bad_uimage:
            return true;

         default: return false;
      }
   }
}
