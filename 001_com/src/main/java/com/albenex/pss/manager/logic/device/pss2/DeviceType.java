/*
 * Lists the known device types, each with a storage ordinal, an optional naming prefix and its
 * inputs, plus per-type download bandwidth and feature flags. forHwRevision maps a hardware
 * revision string onto a type, and getInputs and getInput narrow a type's inputs by the
 * capabilities a device reports. The constructor checks that only the first input is primary and
 * binds every input to its type.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.hibernate.DbOrdinalEnum;
import com.albenex.pss.manager.json.DeviceCapability;
import com.albenex.pss.util.CollectionUtil;

public enum DeviceType implements DbOrdinalEnum
{
   PSS_1(1, "BlueRecorder\u2122 ", new DeviceInput.Pss1External())
   {
      @Override
      public long getMaxDownloadBandwidth()
      {
         return 100_000_000L;
      }

      @Override
      public boolean supportsPssSettings()
      {
         return true;
      }

      @Override
      public boolean supportsSetDate()
      {
         return true;
      }
   },
   PSS_2(2, "VideoBadge\u2122 ", new DeviceInput.Pss2Internal(), new DeviceInput.Pss2External())
   {
      @Override
      public long getMaxDownloadBandwidth()
      {
         return 71_000_000L;
      }

      @Override
      public boolean supportsPssSettings()
      {
         return true;
      }

      @Override
      public boolean supportsSetDate()
      {
         return true;
      }
   },
   VREC(98, "Virtual recorder ", new DeviceInput.VRecInternal(), new DeviceInput.VRecExternal())
   {
      @Override
      public long getMaxDownloadBandwidth()
      {
         // Delegates, so VREC follows PSS_2's limit, currently 71_000_000.
         return PSS_2.getMaxDownloadBandwidth(); // same as a PSS2
      }

      @Override
      public boolean supportsPssSettings()
      {
         return true;
      }

      @Override
      public boolean supportsSetDate()
      {
         return false;
      }
   },
   /**
    * Declared with no inputs, so its inputs array is empty.
    */
   THIRD_PARTY_GENERIC(3, null)
   {
      @Override
      public long getMaxDownloadBandwidth()
      {
         return 100_000_000L;
      }

      @Override
      public boolean supportsPssSettings()
      {
         return false;
      }

      @Override
      public boolean supportsSetDate()
      {
         return false;
      }
   },
   UNKNOWN(99, null, new DeviceInput.GenericDeviceInput())
   {
      @Override
      public long getMaxDownloadBandwidth()
      {
         return 100_000_000L;
      }

      @Override
      public boolean supportsPssSettings()
      {
         return false;
      }

      @Override
      public boolean supportsSetDate()
      {
         return false;
      }
   };

   /**
    * Taken from the declaration, not the position: THIRD_PARTY_GENERIC is 3 but declared fourth,
    * and VREC is 98.
    */
   private int dbOrdinal;
   /**
    * Null for THIRD_PARTY_GENERIC and UNKNOWN; each non-null prefix ends with a space.
    */
   private String preBrandingDeviceTypePrefix;
   private final DeviceInput[] inputs;

   private DeviceType(int dbOrdinal, String preBrandingDeviceTypePrefix, DeviceInput... inputs)
   {
      // These checks run only with assertions enabled; setDevice in the loop also asserts that no
      // input is bound twice.
      assert inputs.length == 0 || inputs[0].isPrimary() : "The first input of a device type must be the primary input";
      this.dbOrdinal = dbOrdinal;
      this.preBrandingDeviceTypePrefix = preBrandingDeviceTypePrefix;
      this.inputs = inputs;
      for(DeviceInput input : inputs)
      {
         assert (input == inputs[0]) || !input.isPrimary() : "All but the first input of a device type must be non-primary";
         input.setDevice(this);
      }
   }

   @Override
   public int getDbOrdinal()
   {
      return dbOrdinal;
   }

   public abstract long getMaxDownloadBandwidth();

   public abstract boolean supportsPssSettings();

   public abstract boolean supportsSetDate();

   public String getPreBrandingDeviceTypePrefix()
   {
      return preBrandingDeviceTypePrefix;
   }

   /**
    * Matches prefixes case-sensitively in this order; null or an unmatched string gives UNKNOWN.
    * E.g. "pss2_b" gives PSS_2 and "virtual_rev1" gives VREC.
    */
   public static DeviceType forHwRevision(String hwRevision)
   {
      if(hwRevision == null)
      {
         return UNKNOWN;
      }
      if(hwRevision.startsWith("pss_rev") || hwRevision.startsWith("comet_3"))
      {
         return PSS_1;
      }
      if(hwRevision.startsWith("pss2") || hwRevision.startsWith("dm355_evm"))
      {
         return PSS_2;
      }
      if(hwRevision.startsWith("virtual_rev"))
      {
         return VREC;
      }
      if(hwRevision.startsWith("generic_agent"))
      {
         return THIRD_PARTY_GENERIC;
      }
      return UNKNOWN;
   }

   /**
    * Returns the {@link DeviceInput} objects supported by this device
    * whose capability is present in the capabilities checker.
    *
    * @return all inputs that match the capability checker, if any, otherwise all inputs of this device
    */
   public DeviceInput[] getInputs(final DeviceCapability.Checker capabilities)
   {
      DeviceInput[] filteredInputs = CollectionUtil.filterArray(inputs, new CollectionUtil.Filter<DeviceInput>()
      {
         @Override
         public DeviceInput filter(DeviceInput i)
         {
            DeviceCapability capability = i.getCapability();
            // An input is kept only if it declares a capability that the checker reports.
            return (capability != null) && capabilities.hasCapability(capability) ? i : null;
         }
      });
      // Falls back to every input when none matched, so the result is empty only for a type with
      // no inputs.
      return (filteredInputs.length > 0) ? filteredInputs : inputs;
   }

   /**
    * Returns the first input, which the constructor's assertions require to be the primary one.
    */
   public DeviceInput getDefaultInput()
   {
      return inputs[0];
   }

   /**
    * @return the matching {@link DeviceInput} that matches an input id and a capabilities checker, or null if there is no match
    */
   public DeviceInput getInput(int inputKey, DeviceCapability.Checker capabilities)
   {
      // Searches the filtered set, so when no capability matched, an id from any input of the type
      // is found. E.g. PSS_2 with key 1 returns Pss2External if it passed the filter or nothing
      // passed.
      for(DeviceInput input : getInputs(capabilities))
      {
         if(input.getInputId() == inputKey)
         {
            return input;
         }
      }
      return null;
   }
}
