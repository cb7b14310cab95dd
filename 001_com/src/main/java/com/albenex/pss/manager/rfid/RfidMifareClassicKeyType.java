/*
 * Lists the two MIFARE Classic key kinds, KEY_A and KEY_B.
 */
package com.albenex.pss.manager.rfid;

public enum RfidMifareClassicKeyType
{
  KEY_A,
  KEY_B
}
