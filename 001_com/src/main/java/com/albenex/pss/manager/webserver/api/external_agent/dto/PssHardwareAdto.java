/*
 * Hardware identity a device reports: ids, serial, MAC, revisions, battery, SD cards, chassis, UI
 * layout, upload speed, external id and network interfaces. equals and hashCode cover every field,
 * so two reports are equal only when all of them match.
 */
package com.albenex.pss.manager.webserver.api.external_agent.dto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class PssHardwareAdto {
  
  @Schema(description = "The unique device identifier")
  public String did;
  
  @Schema(description = "The serial number of the device")
  public String serial;
  
  @Schema(description = "The MAC address of the device")
  public String macAddress;
  
  @Schema(description = "The hardware revision of the device")
  public String hardwareRevision;
  
  @Schema(description = "Additional hardware identifiers")
  public String hardwareIds;
  
  @Schema(description = "The identifier of the battery attached to this device")
  public String batteryId;
  
  /**
   * Held as an array, which is why equals and hashCode handle it separately through Arrays rather
   * than Objects.
   */
  @Schema(description = "Identifiers of any SD cards present in the device")
  public SdCardIdAdto[] sdCardIds;
  
  @Schema(description = "The type of chassis the device is housed within")
  public String chassisType;
  
  @Schema(description = "The required UI layout for this device")
  public String uiLayout;
  
  /**
   * Boxed Long, so null means the device did not report a speed, as distinct from zero.
   */
  @Schema(description = "The maximum speed that this device can upload at in bits per second")
  public Long maxUploadSpeed_bps;
  
  @Schema(description = "The external identifier of this device, if it has one", requiredMode = Schema.RequiredMode.NOT_REQUIRED)
  public String externalId;
  
  @Schema(description = "The list of network interfaces attached to this device")
  public List<HardwareInterfaceAdto> interfaces;
  
  /**
   * A subclass instance never equals a base instance, because the class check is exact.
   */
  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    PssHardwareAdto that = (PssHardwareAdto) o;
    return Objects.equals(did, that.did) &&
            Objects.equals(serial, that.serial) &&
            Objects.equals(hardwareRevision, that.hardwareRevision) &&
            Objects.equals(hardwareIds, that.hardwareIds) &&
            Objects.equals(batteryId, that.batteryId) &&
            Arrays.equals(sdCardIds, that.sdCardIds) &&
            Objects.equals(chassisType, that.chassisType) &&
            Objects.equals(uiLayout, that.uiLayout) &&
            Objects.equals(maxUploadSpeed_bps, that.maxUploadSpeed_bps) &&
            Objects.equals(externalId, that.externalId) &&
            Objects.equals(macAddress, that.macAddress) &&
            Objects.equals(interfaces, that.interfaces);
  }
  
  @Override
  public int hashCode() {
    // Hashes the eleven non-array fields together, then folds in the SD card array's content hash
    // with multiplier 31. Arrays.hashCode gives 0 for a null array.
    int result = Objects.hash(did, serial, hardwareRevision, hardwareIds, batteryId, chassisType, uiLayout, maxUploadSpeed_bps, externalId, macAddress, interfaces);
    result = 31 * result + Arrays.hashCode(sdCardIds);
    return result;
  }
}
