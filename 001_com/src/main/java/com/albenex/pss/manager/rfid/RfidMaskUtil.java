/*
 * Turns a reader configuration into a pair of low- and high-frequency tag masks written as hex
 * strings. fromConfig chooses between the configuration's own legacy masks and masks derived from
 * its tag type mappings. deriveFromTypeConfig sets one bit per mapped type and passes each result
 * through RfidReaderController.sanitizeTagTypeMaskForVmex.
 */
package com.albenex.pss.manager.rfid;

import com.albenex.pss.manager.rfid.adto.RfidReaderConfigAdto;
import com.albenex.pss.manager.rfid.adto.RfidTagTypeMappingAdto;
import com.albenex.pss.manager.rfid.device.RfidReaderController;

import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

public class RfidMaskUtil
{

  public static FrequencyMasks fromConfig(RfidReaderConfigAdto newConfig)
  {
    // Type mappings win only when ignoreLegacyModeSettings is set and at least one mapping exists;
    // otherwise the legacy lowFrequencyMask and highFrequencyMask are used as given.
    return newConfig.ignoreLegacyModeSettings && !newConfig.rfidTagTypeMappings.isEmpty()
            ? deriveFromTypeConfig(newConfig.rfidTagTypeMappings)
            : new FrequencyMasks(newConfig.lowFrequencyMask, newConfig.highFrequencyMask);
  }

  public static FrequencyMasks deriveFromTypeConfig(List<RfidTagTypeMappingAdto> rfidTagTypeMappings)
  {
    if (rfidTagTypeMappings.isEmpty() || rfidTagTypeMappings.stream().anyMatch(e -> e.rfidTagType == RfidTagType.unknown))
      // accept everything
      return FrequencyMasks.defaults();
    
    // Types that belong to the other band have a zero mask here and are dropped, so a list of only
    // high-frequency types yields a low mask of 0.
    List<Integer> lowFreqMasks = rfidTagTypeMappings.stream()
            .map(e -> e.rfidTagType.lowFrequencyMask)
            .filter(m -> m != 0)
            .toList();
    List<Integer> highFreqMasks = rfidTagTypeMappings.stream()
            .map(e -> e.rfidTagType.highFrequencyMask)
            .filter(m -> m != 0)
            .toList();

    // The bit position is the low five bits of the type mask: mifare (0x80) gives bit 0 and
    // iso15693 (0x82) gives bit 2, so together they make 5, written as hex "5" before sanitizing.
    // AtomicInteger serves as a mutable holder because the forEach lambda may only capture
    // effectively final locals.
    AtomicInteger lowFreqMask = new AtomicInteger(lowFreqMasks.isEmpty() ? 0 : (1 << (lowFreqMasks.get(0) & 0x1f)));
    lowFreqMasks.stream().skip(1).forEach(maskToInclude -> combineIntoMask(lowFreqMask, maskToInclude));
    AtomicInteger highFreqMask = new AtomicInteger(highFreqMasks.isEmpty() ? 0 : (1 << (highFreqMasks.get(0) & 0x1f)));
    highFreqMasks.stream().skip(1).forEach(maskToInclude -> combineIntoMask(highFreqMask, maskToInclude));

    return new FrequencyMasks(RfidReaderController.sanitizeTagTypeMaskForVmex(Integer.toHexString(lowFreqMask.get())),
            RfidReaderController.sanitizeTagTypeMaskForVmex(Integer.toHexString(highFreqMask.get())));
  }

  /**
   * Sets bit (maskToInclude & 0x1f) in mask; since it is an OR, two mappings of the same type set
   * the same single bit.
   */
  private static void combineIntoMask(AtomicInteger mask, long maskToInclude)
  {
    int maskValue = mask.get();
    maskValue |= 1 << (int) (maskToInclude & 0x1f);
    mask.set(maskValue);
  }

  public static record FrequencyMasks(String low, String high)
  {

    /**
     * Both bands are FFFFFFFF, which deriveFromTypeConfig returns for an empty list or an unknown
     * mapping.
     */
    public static FrequencyMasks defaults()
    {
      return new FrequencyMasks("FFFFFFFF", "FFFFFFFF");
    }

  }

}
