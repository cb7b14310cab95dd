/*
 * Holds an XML-bound list of vehicle network profiles and the UUID of the default one. The
 * constructor sorts the profiles by UUID before computing the inherited hash, so the same set of
 * profiles hashes the same whatever order it arrived in.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.ObjectUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

@XmlRootElement
public class VehicleNetworkProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement
{
   @XmlElementWrapper
   @XmlElement( name = "profile" )
   private List<VehicleNetworkProfileMetadata> profiles;

   @XmlElement
   private UUID defaultProfileUuid;

   protected VehicleNetworkProfileConfigurationMetadata()
   {

   }

   /**
    * The passed list is sorted in place, so the caller sees its own list reordered. The list must
    * be mutable, and every profile needs a non-null uuid, because UUID.compareTo throws
    * NullPointerException on null.
    */
   public VehicleNetworkProfileConfigurationMetadata( List<VehicleNetworkProfileMetadata> profiles, UUID defaultProfileUuid )
   {
      this.profiles = profiles;
      this.defaultProfileUuid = defaultProfileUuid;

      /*
       * We cannot guarantee profiles will arrive sorted in the same order, so to ensure the hash is consistent we sort based upon UUID here.
       */
      Collections.sort( this.profiles, new Comparator<VehicleNetworkProfileMetadata>(){
         @Override
         public int compare( VehicleNetworkProfileMetadata o1, VehicleNetworkProfileMetadata o2 )
         {
            return o1.uuid.compareTo( o2.uuid );
         }
      } );

      // Must run after the sort; otherwise the hash would depend on arrival order.
      recomputeHash();
   }

   public List<VehicleNetworkProfileMetadata> getProfiles()
   {
      return profiles;
   }

   /**
    * Matches by UUID alone, so a different object carrying the default's UUID also counts as the
    * default.
    */
   public boolean isDefaultProfile( VehicleNetworkProfileMetadata md )
   {
      return ObjectUtil.areEqual( md.uuid, defaultProfileUuid );
   }
}
