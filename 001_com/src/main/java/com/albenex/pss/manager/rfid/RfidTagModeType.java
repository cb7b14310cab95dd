/*
 * Lists the tag mode kinds, each printing its display label through toString, for example "DesFire
 * Fallback".
 */
package com.albenex.pss.manager.rfid;

public enum RfidTagModeType
{
  standard("Standard"),
  mifareClassicKey("Mifare Classic"),
  desFireKey("DesFire"),
  desFireKeyFallback("DesFire Fallback");

  final String name;

  RfidTagModeType(String name)
  {
    this.name = name;
  }

  @Override
  public String toString()
  {
    return name;
  }
}
