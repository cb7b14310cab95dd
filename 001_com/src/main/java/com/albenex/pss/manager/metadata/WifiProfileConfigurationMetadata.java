package com.albenex.pss.manager.metadata;

import com.albenex.pss.util.ObjectUtil;

import jakarta.xml.bind.annotation.XmlElement;
import jakarta.xml.bind.annotation.XmlElementWrapper;
import jakarta.xml.bind.annotation.XmlRootElement;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

/**
 * Wireless network profile definitions and the default profile.
 */
@XmlRootElement
public class WifiProfileConfigurationMetadata extends AutoHashingConfigurationMetadataElement
{
   @XmlElementWrapper
   @XmlElement( name = "profile" )
   private List<WifiProfileMetadata> profiles;

   @XmlElement
   private UUID defaultProfileUuid;

   /**
    * No-argument constructor for XML binding; rebuilt instances skip the sort and hash step below.
    */
   protected WifiProfileConfigurationMetadata()
   {

   }

   public WifiProfileConfigurationMetadata( List<WifiProfileMetadata> profiles, UUID defaultProfileUuid )
   {
      // The caller's list is kept and sorted in place, so it must be mutable and the caller sees
      // the new order.
      this.profiles = profiles;
      this.defaultProfileUuid = defaultProfileUuid;

      /*
       * We cannot guarantee profiles will arrive sorted in the same order, so to ensure the hash is consistent we sort based upon UUID here.
       */
      Collections.sort( this.profiles, new Comparator<WifiProfileMetadata>(){
         @Override
         public int compare( WifiProfileMetadata o1, WifiProfileMetadata o2 )
         {
            // Throws if any profile has a null uuid.
            return o1.uuid.compareTo( o2.uuid );
         }
      } );

      // Must follow the sort so the hash does not depend on arrival order.
      recomputeHash();
   }

   public List<WifiProfileMetadata> getProfiles()
   {
      return profiles;
   }

   public boolean isDefaultProfile( WifiProfileMetadata md )
   {
      // Null-aware: with no default set, a profile with a null uuid counts as the default.
      return ObjectUtil.areEqual( md.uuid, defaultProfileUuid );
   }
}
