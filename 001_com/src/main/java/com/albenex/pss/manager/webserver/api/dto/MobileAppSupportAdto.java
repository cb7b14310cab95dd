/*
 * Records, for each device profile family, which mobile apps it supports and, for each app, the
 * allowed connection methods, authentication modes and default mode. Instances are built with the
 * static of method from a nested map, queried with get, getSafe, containsApp and containsAuthMode,
 * and trimmed with removeApp. The outer and inner maps are EnumMaps, so iteration follows enum
 * order, and equals compares the whole nested structure.
 */
package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.DeviceProfileFamily;
import com.albenex.pss.manager.model.deviceprofile.CompanionAppConnectionMethod;
import com.albenex.pss.manager.model.deviceprofile.MobileAppAuthMode;
import com.albenex.pss.manager.model.deviceprofile.MobileAppType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class MobileAppSupportAdto {

  /**
   * The outer key is the family and the inner key is the app; removeApp keeps this map free of
   * families with no apps left.
   */
  private final Map<DeviceProfileFamily, Map<MobileAppType, MobileAppDeviceAppOptionsAdto>> devices = new EnumMap<>(DeviceProfileFamily.class);

  public static class MobileAppDeviceAppOptionsAdto {

    private final List<CompanionAppConnectionMethod> connectionMethods;

    private MobileAppAuthMode defaultAuthMode;

    private final List<MobileAppAuthMode> authModes;

    public MobileAppDeviceAppOptionsAdto(List<CompanionAppConnectionMethod> connectionMethods, MobileAppAuthMode defaultAuthMode, List<MobileAppAuthMode> authModes) {
      this.connectionMethods = connectionMethods;
      this.defaultAuthMode = defaultAuthMode;
      this.authModes = authModes;
    }

    /**
     * Copies both lists and takes the first auth mode as the default, e.g. modes [A, B] give
     * default A; an empty list gives a null default.
     */
    public static MobileAppDeviceAppOptionsAdto of(List<CompanionAppConnectionMethod> connectionMethods, List<MobileAppAuthMode> authModes) {
      return new MobileAppDeviceAppOptionsAdto(
              new ArrayList<>(connectionMethods),
              (authModes.isEmpty()) ? null : authModes.get(0),
              new ArrayList<>(authModes)
      );
    }

    public MobileAppAuthMode getDefaultAuthMode() {
      return defaultAuthMode;
    }

    /**
     * Accepts only a mode already in authModes and throws IllegalArgumentException otherwise, so a
     * default set here is always one of the allowed modes.
     */
    public void setDefaultAuthMode(MobileAppAuthMode authMode) {
      if(hasAuthMode(authMode)){
        defaultAuthMode = authMode;
      } else {
        throw new IllegalArgumentException("Invalid auth mode");
      }
    }

    public boolean hasAuthMode(MobileAppAuthMode authMode) {
      return authModes.contains(authMode);
    }

    public boolean hasConnectionMethod(CompanionAppConnectionMethod method) {
      return connectionMethods.contains(method);
    }

    @Override
    public int hashCode() {
      return Objects.hash(connectionMethods, defaultAuthMode, authModes);
    }

    @Override
    public boolean equals(Object o) {
      if (this == o) return true;
      if (o == null || getClass() != o.getClass()) return false;
      MobileAppDeviceAppOptionsAdto that = (MobileAppDeviceAppOptionsAdto) o;
      return Objects.equals(connectionMethods, that.connectionMethods) && Objects.equals(authModes, that.authModes) && defaultAuthMode == that.defaultAuthMode;
    }

    @Override
    public String toString() {
      return String.format("MobileAppSupportAdto{ connectionMethods=%s, authModes=%s, defaultAuthMode=%s}", Arrays.toString(connectionMethods.toArray()), Arrays.toString(authModes.toArray()), defaultAuthMode);
    }
  }

  /**
   * Copies the outer map and each inner map, but the option objects are shared with src. An empty
   * inner map that is not itself an EnumMap makes the EnumMap copy constructor throw
   * IllegalArgumentException.
   */
  public static MobileAppSupportAdto of(Map<DeviceProfileFamily, Map<MobileAppType, MobileAppDeviceAppOptionsAdto>> src) {
    final MobileAppSupportAdto support = new MobileAppSupportAdto();
    src.forEach((family, appOptionsMap) -> support.devices.put(family, new EnumMap<>(appOptionsMap)));
    return support;
  }

  public Map<MobileAppType, MobileAppDeviceAppOptionsAdto> get(DeviceProfileFamily device) {
    return devices.get(device);
  }

  /**
   * An absent family gets a new empty map that is not stored, so entries put into it are lost.
   */
  public Map<MobileAppType, MobileAppDeviceAppOptionsAdto> getSafe(DeviceProfileFamily device) {
    return devices.getOrDefault(device, new EnumMap<>(MobileAppType.class));
  }

  /**
   * Returns the live map, so changes made by the caller alter this object.
   */
  public Map<DeviceProfileFamily, Map<MobileAppType, MobileAppDeviceAppOptionsAdto>> getDevices() {
    return devices;
  }

  public boolean containsApp(MobileAppType app) {
    return devices.values().stream().anyMatch(device -> device.containsKey(app));
  }

  /**
   * True if any family lists the app with that auth mode; families without the app are skipped.
   */
  public boolean containsAuthMode(MobileAppType app, MobileAppAuthMode authMode) {
    return devices.values().stream().anyMatch(
            device -> {
              final MobileAppDeviceAppOptionsAdto appOptions = device.get(app);
              return (appOptions != null && appOptions.authModes.contains(authMode));
            }
    );
  }

  /**
   * Removes the app from every family first, then drops the families left with no apps. Swapping
   * the two steps would leave empty inner maps behind.
   */
  public void removeApp(MobileAppType app) {
    devices.values().forEach(deviceAppOptionsMap -> deviceAppOptionsMap.remove(app));
    devices.values().removeIf(Map::isEmpty);
  }

  @Override
  public int hashCode() {
    return Objects.hash(devices);
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    MobileAppSupportAdto that = (MobileAppSupportAdto) o;
    return Objects.equals(devices, that.devices);
  }

  @Override
  public String toString() {
    return String.format("MobileAppSupportAdto{ %s }", devices);
  }
}
