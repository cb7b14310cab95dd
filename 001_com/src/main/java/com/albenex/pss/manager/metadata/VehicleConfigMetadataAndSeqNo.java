package com.albenex.pss.manager.metadata;

/**
 * Details about a vehicle and its place in the sequence of configuration changes for a corporate (or reseller).
 *
 *
 */
public class VehicleConfigMetadataAndSeqNo
{
      /**
       * Field and number are fixed once built, but the referenced row itself stays mutable.
       */
      public final VehicleConfigMetadata vehicleConfig;
      public final int seqNo;
      public VehicleConfigMetadataAndSeqNo( VehicleConfigMetadata vehicleConfig, int seqNo )
      {
            this.vehicleConfig = vehicleConfig;
            this.seqNo = seqNo;
      }
      @Override
      public String toString()
      {
            return vehicleConfig + ", seqNo=" + seqNo;
      }
}
