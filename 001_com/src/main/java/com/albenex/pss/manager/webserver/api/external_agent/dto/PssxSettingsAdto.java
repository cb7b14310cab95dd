/*
 * Top-level Pssx settings payload with one section object per feature area. It shares the AV, GPS
 * and charger section types with PssSettingsAdto.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

public class PssxSettingsAdto {

  public PreRecordAdto prerecord;
  public GpsAdto gps;
  public PssxAvSettingsAdto av;
  public DeviceUiSettingsAdto ui;
  public StorageSettingsAdto storage;
  public BleSettingsAdto ble;
  public BluetoothSettingsAdto bluetooth;
  public CompanionAppServerSettingsAdto companion_app;
  public ChargerAdto charger;
  public PssxUsbAdto usb;
  public PssxDockAdto dock;
  public AutoRecordAdto auto_record;
  public RoutineRecordingAdto routine_record;
  
}
