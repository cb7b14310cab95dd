/*
 * Holds one vehicle configuration row as public mutable fields that callers fill in directly. It
 * has value semantics: equals and hashCode cover the same ten fields, so two rows are
 * interchangeable in sets and map keys only when every field matches, nulls included. toString
 * prints those same fields for logging.
 */
package com.albenex.pss.manager.metadata;

import com.albenex.pss.manager.model.AuditDeviceType;

import java.time.Instant;
import java.util.Objects;
import java.util.UUID;

/**
 * Csv metadata about a vehicle, i.e. one row in a csv file about vehicles.
 *
 */
public class VehicleConfigMetadata
{
      public String did;
      public String shortId;
      public String serial;
      /**
       *  The profile UUID, with no reference to the profile name.
       */
      public UUID profile;
      /**
       * Will be null if no WiFi profile is to be associated.
       */
      public UUID vnProfile;
      public String operator;
      public String defaultOwner;
      public Instant changeTime;
      public Instant forgetTime;
      public AuditDeviceType auditDeviceType;

      @Override
      public String toString()
      {
            // All ten fields are printed in a fixed order, and a null value appears as the text
            // "null".
            return "VehicleConfigMetadata [did=" + did + ", shortId=" + shortId + ", serial=" + serial + ", profile=" + profile + ", vnProfile=" + vnProfile + ", operator=" + operator + ", defaultOwner="
                  + defaultOwner + ", changeTime=" + changeTime + ", forgetTime=" + forgetTime + ", auditDeviceType=" + auditDeviceType + "]";
      }

      @Override
      public int hashCode()
      {
            // This field list must stay identical to the one in equals; a field added to one but
            // not the other breaks the rule that equal rows have equal hashes.
            return Objects.hash( changeTime, defaultOwner, did, forgetTime, operator, profile, serial, shortId, vnProfile, auditDeviceType );
      }

      @Override
      public boolean equals( Object obj )
      {
            if ( this == obj )
                  return true;
            if ( obj == null )
                  return false;
            // Comparing exact classes rather than using instanceof means a subclass instance never
            // equals a plain row, even with the same field values.
            if ( getClass() != obj.getClass() )
                  return false;
            VehicleConfigMetadata other = ( VehicleConfigMetadata )obj;
            // Objects.equals treats two nulls as equal, so rows with no vnProfile or forgetTime
            // can still match. The fields are public and mutable, so changing one after the row
            // has been used as a hash key makes that entry unfindable.
            return Objects.equals( changeTime, other.changeTime ) && Objects.equals( defaultOwner, other.defaultOwner )
                  && Objects.equals( did, other.did ) && Objects.equals( forgetTime, other.forgetTime ) && Objects.equals( operator, other.operator )
                  && Objects.equals( profile, other.profile ) && Objects.equals( serial, other.serial ) && Objects.equals( shortId, other.shortId )
                  && Objects.equals( vnProfile, other.vnProfile ) && Objects.equals( auditDeviceType, other.auditDeviceType );
      }
}
