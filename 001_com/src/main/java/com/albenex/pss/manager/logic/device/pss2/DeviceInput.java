/*
 * Describes the video inputs a device type offers, each with an input id, a display name, and
 * primary and composite flags. Because the constructor is private, only the nested classes can
 * create inputs; DeviceType's constructor then binds each instance to its type through setDevice.
 * Equality and hashing use the owning type and the name, not the input id.
 */
package com.albenex.pss.manager.logic.device.pss2;

import com.albenex.pss.manager.model.Input;
import com.albenex.pss.util.ObjectUtil;

public abstract class DeviceInput extends Input
{
   private static final long serialVersionUID = 1L;
   /**
    * Set once by DeviceType's constructor and null until then.
    */
   private DeviceType device;
   private final String name;
   private final boolean primary; // only the first input of a device type may be primary
   private final boolean composite;

   private DeviceInput(int inputId, String name, boolean primary, boolean composite)
   {
      super(inputId);
      this.name = name;
      this.primary = primary;
      this.composite = composite;
   }

   public DeviceType getDevice()
   {
      return device;
   }

   /**
    * Package-private so that DeviceType can bind it; the assertion rejects binding an input to a
    * second type.
    */
   void setDevice(DeviceType device)
   {
      assert this.device == null;
      this.device = device;
   }

   public boolean isPrimary()
   {
      return primary;
   }

   public boolean isComposite()
   {
      return composite;
   }

   @Override
   public int hashCode()
   {
      return ObjectUtil.hashCode(device, name);
   }

   @Override
   public boolean equals(Object o)
   {
      if(!(o instanceof DeviceInput))
      {
         return false;
      }
      DeviceInput other = (DeviceInput)o;
      // Compares the owning type by identity, which suits enum constants, plus the name; the input
      // id is ignored.
      return (device == other.device) && ObjectUtil.areEqual(name, other.name);
   }

   @Override
   public String toString()
   {
      // E.g. "PSS_2:Built-in Camera [primary]".
      return device + ":" + name + (primary ? " [primary]" : "");
   }

   public static class Pss1External extends DeviceInput
   {
      private static final long serialVersionUID = 1L;

      public Pss1External()
      {
         // stream index zero is the composite view, and is the correct index for upstream, start at 1 for downstream
         super(1, "External Camera", true, true);
      }
   }

   public static abstract class Pss2Input extends DeviceInput
   {
      private static final long serialVersionUID = 1L;

      public Pss2Input(int inputId, String name, boolean primary, boolean composite)
      {
         super(inputId, name, primary, composite);
      }
   }

   public static class Pss2Internal extends Pss2Input
   {
      private static final long serialVersionUID = 1L;

      public Pss2Internal()
      {
         // Input id 2 and primary, so it has to be the first input PSS_2 is built with.
         super(2, "Built-in Camera", true, false);
      }
   }

   public static class Pss2External extends Pss2Input
   {
      private static final long serialVersionUID = 1L;

      public Pss2External()
      {
         // stream index zero is the composite view, and is the correct index for upstream, start at 1 for downstream
         super(1, "External Camera", false, true);
      }
   }

   public static class VRecInternal extends DeviceInput
   {
      private static final long serialVersionUID = 1L;

      /**
       * Same id, name and flags as Pss2Internal; only the owning type tells them apart in equals.
       */
      public VRecInternal()
      {
         super(2, "Built-in Camera", true, false);
      }
   }

   public static class VRecExternal extends DeviceInput
   {
      private static final long serialVersionUID = 1L;

      public VRecExternal()
      {
         // see comment in Pss1External
         super(1, "External Camera", false, true);
      }
   }

   public static class GenericDeviceInput extends DeviceInput
   {
      private static final long serialVersionUID = 1L;

      public GenericDeviceInput()
      {
         // Id 0 and primary; it is the only input of UNKNOWN.
         super(0, "Capture device", true, false);
      }
   }
}
