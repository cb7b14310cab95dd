/*
 * Catalogues RFID tag types, each with a display name and a high- or low-frequency mask, and maps
 * a type code read from a tag back to a constant. Constants are built through a small builder
 * whose boxed masks stay null when unset and become 0 in the constructor. parseTagType takes the
 * two hex digits at offsets 4 and 5 of a raw string and passes their value to tagTypeFromTypeInt,
 * falling back to unknown on any error.
 */
package com.albenex.pss.manager.rfid;

import com.albenex.pss.util.Log;

import java.util.Optional;

public enum RfidTagType
{
  /**
   * unknown sets no mask, so both stay 0; RfidMaskUtil treats any unknown mapping as accepting
   * every type.
   */
  unknown(new Builder( "Default")),
  /**
   * Several MIFARE variants share mask 0x80; each constant sets at most one of the two masks,
   * leaving the other at 0.
   */
  mifare(new Builder( "ISO14443A/MIFARE").setHighFrequencyMask(0x80)),
  mifareClassic(new Builder( "MIFARE Classic ISO14443A").setHighFrequencyMask(0x80)),
  desFire(new Builder( "DESFire ISO14443A").setHighFrequencyMask(0x80)),
  mifareUltralight(new Builder( "MIFARE Ultralight").setHighFrequencyMask(0x80)),
  mifarePlus(new Builder( "MIFARE Plus").setHighFrequencyMask(0x80)),
  iso14443B(new Builder( "ISO14443B").setHighFrequencyMask(0x81)),
  iso15693(new Builder( "ISO15693").setHighFrequencyMask(0x82)),
  legic(new Builder( "LEGIC").setHighFrequencyMask(0x83)),
  hidIclass(new Builder( "HID iCLASS").setHighFrequencyMask(0x44)),
  feliCa(new Builder( "FeliCa").setHighFrequencyMask(0x85)),
  srx(new Builder( "SRX").setHighFrequencyMask(0x86)),
  nfcP2P(new Builder( "NFC Peer-to-Peer").setHighFrequencyMask(0x87)),
  casiRusco(new Builder( "EM4x02/CASI-RUSCO").setLowFrequencyMask(0x40)),
  hiTag1(new Builder( "HITAG 1/HITAG S").setLowFrequencyMask(0x41)),
  hiTag2(new Builder( "HITAG 2").setLowFrequencyMask(0x42)),
  em4x50(new Builder( "EM4x50").setLowFrequencyMask(0x43)),
  t55x7(new Builder( "T55x7").setLowFrequencyMask(0x44)),
  fdxB(new Builder( "ISO FDX-B").setLowFrequencyMask(0x45)),
  em4026(new Builder( "EM4026").setLowFrequencyMask(0x46)),
  hitagu(new Builder( "HITAGU").setLowFrequencyMask(0x47)),
  em4305(new Builder( "EM4305").setLowFrequencyMask(0x48)),
  hidProx(new Builder( "HID Prox").setLowFrequencyMask(0x49)),
  hdxTiris(new Builder( "ISO HDX/TIRIS").setLowFrequencyMask(0x4A)),
  coTag(new Builder( "Cotag").setLowFrequencyMask(0x4b)),
  ioProx(new Builder( "ioProx").setLowFrequencyMask(0x4c)),
  indala(new Builder( "Indala").setLowFrequencyMask(0x4d)),
  nexWatch(new Builder( "NexWatch").setLowFrequencyMask(0x4e)),
  awid(new Builder( "AWID").setLowFrequencyMask(0x4f)),
  gProx(new Builder( "G-Prox").setLowFrequencyMask(0x50)),
  pyramid(new Builder( "Pyramid").setLowFrequencyMask(0x51)),
  keri(new Builder( "Keri").setLowFrequencyMask(0x52)),
  deister(new Builder( "Deister").setLowFrequencyMask(0x53)),
  ;
  
  private static final Log LOG = Log.makeLog();
  
  public static final int DEFAULT_EXCLUDES_MASK = 0;

  public final String name;
  public final int highFrequencyMask;
  public final int lowFrequencyMask;

  /**
   * Optional turns an unset boxed mask into 0, the value RfidMaskUtil filters out as not belonging
   * to that band.
   */
  RfidTagType(Builder builder)
  {
    this.name = builder.name;
    this.highFrequencyMask = Optional.ofNullable(builder.highFrequencyMask).orElse(0);
    this.lowFrequencyMask = Optional.ofNullable(builder.lowFrequencyMask).orElse(0);
  }

  /**
   * Boxed Integer fields let the constructor tell an unset mask (null) from one that was set.
   */
  private static class Builder
  {
    private final String name;
    private Integer highFrequencyMask;
    private Integer lowFrequencyMask;

    public Builder(String name)
    {
      this.name = name;
    }

    public Builder setHighFrequencyMask(int highFrequencyMask)
    {
      this.highFrequencyMask = highFrequencyMask;
      return this;
    }

    public Builder setLowFrequencyMask(int lowFrequencyMask)
    {
      this.lowFrequencyMask = lowFrequencyMask;
      return this;
    }

  }

  @Override
  public String toString()
  {
    return this.name;
  }

  public static RfidTagType parseTagType(String raw)
  {
    try
    {
      // Characters 4 and 5 form one hex byte; a null raw string, one shorter than six characters
      // or non-hex digits throws, and the catch logs it and returns unknown.
      int type = Integer.parseInt(raw.substring(4, 6), 16);
      RfidTagType rfidType = tagTypeFromTypeInt(type);
      LOG.info("Parsed tag type " + rfidType);
      
      return rfidType;
    }
    catch (Exception e)
    {
      LOG.error("failed to parse tag type", e);
      return unknown;
    }
  }

  /**
   * Codes the switch does not list give unknown; 0x80 always yields mifare and never the other
   * constants that share that mask.
   */
  public static RfidTagType tagTypeFromTypeInt(int tagType)
  {
    final RfidTagType result;
    switch (tagType)
    {
      case 0x80 ->
        result = mifare;
      case 0x81 ->
        result = iso14443B;
      case 0x82 ->
        result = iso15693;
      case 0x83 ->
        result = legic;
      case 0x84 ->
        result = hidIclass;
      case 0x85 ->
        result = feliCa;
      case 0x86 ->
        result = srx;
      case 0x87 ->
        result = nfcP2P;
      case 0x40 ->
        result = casiRusco;
      case 0x41 ->
        result = hiTag1;
      case 0x42 ->
        result = hiTag2;
      case 0x43 ->
        result = em4x50;
      case 0x44 ->
        result = t55x7;
      case 0x45 ->
        result = fdxB;
      case 0x46 ->
        result = em4026;
      case 0x47 ->
        result = hitagu;
      case 0x48 ->
        result = em4305;
      case 0x49 ->
        result = hidProx;
      case 0x4A ->
        result = hdxTiris;
      case 0x4b ->
        result = coTag;
      case 0x4c ->
        result = ioProx;
      case 0x4d ->
        result = indala;
      case 0x4e ->
        result = nexWatch;
      case 0x4f ->
        result = awid;
      case 0x50 ->
        result = gProx;
      case 0x51 ->
        result = pyramid;
      case 0x52 ->
        result = keri;
      case 0x53 ->
        result = deister;
      default ->
        result = unknown;
    }
    return result;
  }

}
