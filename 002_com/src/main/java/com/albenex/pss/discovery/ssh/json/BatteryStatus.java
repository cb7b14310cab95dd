/*
 * Holds a device's battery state as a single ChargerStatus, which may be null, and derives the
 * simplified web status and the unknown test from it. Equality and the hash code depend only on
 * that one field.
 */
package com.albenex.pss.discovery.ssh.json;

import java.io.Serializable;

public class BatteryStatus implements Serializable
{ private static final long serialVersionUID = 2354637143484319341L;

  /**
   * Coarse status for web display, taken from ChargerStatus, or Unknown when no status is held.
   */
  public enum SimpleWebChargeStatus {Charging, Charged, Unknown};
  private ChargerStatus chargerStatus;

  public BatteryStatus() { }

  public BatteryStatus(ChargerStatus chargerStatus)
  { this.chargerStatus = chargerStatus; }

  /**
   * Compares charger statuses by identity, which is enough for enum constants; two instances whose
   * status is null are equal.
   */
  public boolean equals(Object obj)
  { return obj == this
        || (obj instanceof BatteryStatus
            && chargerStatus == ((BatteryStatus) obj).chargerStatus);
  }
  
  public int hashCode()
  { return chargerStatus == null? 0: chargerStatus.hashCode(); }

  public ChargerStatus getChargerStatus()
  { return chargerStatus; }

  public SimpleWebChargeStatus getSimpleWebStatus()
  { return chargerStatus == null? SimpleWebChargeStatus.Unknown: chargerStatus.getSimpleWebStatus(); }

  /**
   * A missing status and the explicit unknown constant both count as unknown.
   */
  public boolean isUnknown()
  { return chargerStatus == null || chargerStatus == ChargerStatus.unknown; }

  public static boolean isUnknown(BatteryStatus batteryStatus)
  { return batteryStatus == null || batteryStatus.isUnknown(); }

  /**
   * Returns the ChargerStatus display text, e.g. "charging" for precharge; the argument and its
   * status are used without a null check.
   */
  public static String toString(BatteryStatus batteryStatus)
  { return batteryStatus.getChargerStatus().toString(); }
}
