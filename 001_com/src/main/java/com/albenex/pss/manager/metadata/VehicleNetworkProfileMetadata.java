/*
 * Carries every setting of a vehicle network profile as public fields. The entity constructor
 * reads each property from a VehicleNetworkProfile, and updateProfile writes the same twelve back,
 * so converting to metadata and back is a round trip. The uuid identifies the profile when
 * VehicleNetworkProfileConfigurationMetadata sorts profiles and matches the default.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.VehicleNetworkProfile;
import com.albenex.pss.manager.model.VehicleWifiNetwork;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;

import java.util.Date;
import java.util.List;
import java.util.UUID;

public class VehicleNetworkProfileMetadata
{
   public String name;
   public Date deletionTimeStamp;
   public VehicleNetworkProfileAdto.VNWirelessRadioType wirelessRadioType;
   public String wirelessRadioIPAddress;
   public String wirelessRadioUsername;
   public String wirelessRadioPassword;
   /**
    * This is a primitive, so a profile built with the protected constructor reads as DHCP disabled
    * until the field is set.
    */
   public boolean lanDhcpEnabled;
   public String lanIPAddress;
   public String lanGateway;
   public String lanNetworkMask;
   /**
    * Must be non-null before this profile goes into a VehicleNetworkProfileConfigurationMetadata,
    * because that class sorts on it.
    */
   public UUID uuid;
   public List<VehicleWifiNetwork> networks;

   protected VehicleNetworkProfileMetadata()
   {

   }

   public VehicleNetworkProfileMetadata( VehicleNetworkProfile p )
   {
      name = p.getName();
      deletionTimeStamp = p.getDeletionTimeStamp();
      wirelessRadioType = p.getWirelessRadioType();
      wirelessRadioIPAddress = p.getWirelessRadioIPAddress();
      wirelessRadioUsername = p.getWirelessRadioUsername();
      wirelessRadioPassword = p.getWirelessRadioPassword();
      lanDhcpEnabled = p.isLanDhcpEnabled();
      lanIPAddress = p.getLanIPAddress();
      lanGateway = p.getLanGateway();
      lanNetworkMask = p.getLanNetworkMask();
      uuid = p.getUuid();
      networks = p.getNetworks();
   }

   /**
    * Every field, nulls included, is passed to its setter, so the target takes on this metadata's
    * whole state, including its uuid. A field added here must also be read in the copying
    * constructor, or the round trip is no longer complete.
    */
   public void updateProfile( VehicleNetworkProfile p )
   {
      p.setName( name );
      p.setDeletionTimeStamp( deletionTimeStamp );
      p.setWirelessRadioType( wirelessRadioType );
      p.setWirelessRadioIPAddress( wirelessRadioIPAddress );
      p.setWirelessRadioUsername( wirelessRadioUsername );
      p.setWirelessRadioPassword( wirelessRadioPassword );
      p.setLanDhcpEnabled( lanDhcpEnabled );
      p.setLanIPAddress( lanIPAddress );
      p.setLanGateway( lanGateway );
      p.setLanNetworkMask( lanNetworkMask );
      p.setUuid( uuid );
      p.setNetworks( networks );
   }
}
