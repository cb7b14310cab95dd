/*
 * Decides which UI actions the logged-in user may take on a device by combining the user's
 * permissions from UserPermissionProvider with the device state reported by DeviceController. The
 * constructor works out once whether the user owns or supervises the assigned operator and whether
 * the device is visible to them. Most allow* checks then require that visibility plus a
 * permission, and the matching can* check adds device-state conditions read from dc. With a null
 * controller, or through getAllPossible, the device conditions are skipped and the answer
 * over-authorises. asString packs every result into a letter code for the UI.
 */
package com.albenex.pss.manager.logic.device;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.auth.PssPermission;
import com.albenex.pss.manager.auth.PssPermissions;
import com.albenex.pss.manager.logic.UserPermissionProvider;
import com.albenex.pss.manager.logic.vds.VdsSiteController;
import com.albenex.pss.manager.model.AuditDeviceType;
import com.albenex.pss.manager.model.DeviceAssignmentMode;
import com.albenex.pss.manager.model.OwnedItemVisibility;
import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.util.EnumSet;

import static com.albenex.pss.manager.auth.PssPermission.*;
import static com.albenex.pss.manager.logic.SpecificActionPermission.ActionType.LIVE_VIEW;
import static com.albenex.pss.manager.logic.SpecificActionPermission.ActionType.VISIBLE;
import static com.albenex.pss.manager.logic.SpecificActionPermission.ObjectType.DEVICE;
import static com.albenex.pss.manager.model.AuditDeviceType.M500;
import static com.albenex.pss.manager.model.AuditDeviceType.M500E;
import static com.albenex.pss.manager.model.AuditDeviceType.SVX;
import static com.albenex.pss.manager.model.AuditDeviceType.V700;
import static com.albenex.pss.manager.model.DeviceStatus.SimpleWebStatus.UnconfiguredDevice;
import static com.albenex.pss.util.StringUtil.isEmpty;

/**
 * Class which wraps device permission logic.
 * Could be used to get a basic (over authorising) list of actions that the current user
 * could perform in the UI for a device - by passing a null device.
 * Or get an accurate list of permitted devices and valid actions for a specific device
 */
public class DeviceAllowedActions {
  /**
   * Device types in this set get the WatchGuard-only actions: auto-upgrade image selection, config
   * download, state capture and RATF. They are also barred from static IP editing, and their
   * remote recording also depends on a preview setting.
   */
  private static final EnumSet<AuditDeviceType> WATCHGUARD_DEVICES = EnumSet.of(M500, M500E, V700, SVX);
  /**
   * May be null; every device-state condition below either treats null as "no device constraint"
   * or returns false, method by method.
   */
  DeviceController dc;
  /**
   * Cached from the controller at construction along with isProductionMode, isVehicle and
   * deviceType, so later checks see the values as they were when this object was built.
   */
  PssUserOrGroup assignedOperator;
  UserPermissionProvider visit;
  boolean owner, superviser, visible, isProductionMode, isVehicle;
  AuditDeviceType deviceType;

  /**
   * Same as the three-argument form with isBootstrapDevice false.
   */
  public DeviceAllowedActions(DeviceController dc, UserPermissionProvider visit) {
    this(dc, visit, false);
  }

  /**
   * With a null dc, production mode and isVehicle are false and assignedOperator and deviceType
   * are null. Visibility then comes from the unassigned-view permission, and the silo filter is
   * skipped.
   */
  public DeviceAllowedActions(DeviceController dc, UserPermissionProvider visit, boolean isBootstrapDevice) {
    this.dc = dc;
    this.isProductionMode = (dc != null && dc.getLogic().productionMode());
    this.assignedOperator = (dc == null) ? null : dc.getAssignedOperator();
    this.isVehicle = dc != null && dc.isVehicle();
    this.deviceType = dc == null ? null : dc.getAuditDeviceType();
    this.visit = visit;
    // visit is dereferenced here, so it must not be null even when dc is.
    int userRelationship = OwnedItemVisibility.getRelationshipToUser(visit.getLoggedInUser(), assignedOperator);
    // relationship bit flags: 1 = owned, 8 = supervised
    owner = (userRelationship & 1) != 0;
    // Example: a relationship value of 9 sets both owner and superviser; a value of 8 sets only
    // superviser.
    superviser = (userRelationship & 8) != 0;
    // A controller that reports itself as a bootstrap device wins over every other rule and, being
    // outside the else branch, also skips the silo filter below.
    if (dc != null && dc.isBootstrapDevice()) {
      visible = true; //bootstrap devices are always visible
    } else {
      if (isBootstrapDevice) {
        // The caller's bootstrap flag applies only when the controller is absent or not itself a
        // bootstrap device; then RECORDER_PRE_ASSIGN alone decides visibility, before the silo
        // filter.
        visible = hasPerm(RECORDER_PRE_ASSIGN);
      } else {
        // A per-device VISIBLE grant overrides the role permissions, but it needs a device id, so
        // devices without an id fall through to the rules below.
        if (dc != null && dc.getId() != null &&
                visit.hasSpecificPermission(DEVICE, dc.getId(), VISIBLE)) {
          visible = true;
        } else if (isVehicle) {
          // Vehicles are tested before the assignment rules, so VEHICLE_VIEW decides visibility
          // whether or not an operator is assigned.
          visible = hasPerm(VEHICLE_VIEW);
        } else if (assignedOperator == null) {
          visible = hasPerm(RECORDER_VIEW_UNASSIGNED);
        } else {
          // An assigned device is visible with view-all, or with view-own when the user owns the
          // operator, or view-supervised when the user supervises them.
          visible = hasPerm(RECORDER_VIEW_ALL_ASSIGNED)
                  || (owner && hasPerm(RECORDER_VIEW_OWN))
                  || (superviser && hasPerm(RECORDER_VIEW_SUPERVISED));
        }
      }
      // The silo check can only turn visible off; it runs after all the non-bootstrap rules above.
      visible &= (dc == null || visit.isSiloVisible(dc.getSilo()));
    }
  }

  /**
   * Device-less form behind getAllPossible: dc, deviceType and assignedOperator stay null and
   * isVehicle stays false. Visible is true if the user holds any recorder or vehicle view
   * permission; RECORDER_PRE_ASSIGN is not among them.
   */
  private DeviceAllowedActions(UserPermissionProvider visit, boolean isProductionMode) {
    this.visit = visit;
    this.isProductionMode = isProductionMode;
    owner = true;
    superviser = true;
    visible = hasPerm(RECORDER_VIEW_UNASSIGNED)
            || hasPerm(RECORDER_VIEW_ALL_ASSIGNED)
            || hasPerm(RECORDER_VIEW_OWN)
            || hasPerm(RECORDER_VIEW_SUPERVISED)
            || hasPerm(VEHICLE_VIEW);
  }

  /**
   * Return an DeviceAllowedActions which has all permitted actions for the logged in user
   * enabled - could be used for graying out buttons just dependant on a devices status
   */
  public static DeviceAllowedActions getAllPossible(UserPermissionProvider visit, boolean isProductionMode) {
    return new DeviceAllowedActions(visit, isProductionMode);
  }

  /**
   * Scoped permissions are combined with the owner and superviser flags at each call site, not
   * inside this helper.
   */
  private boolean hasPerm(PssPermission perm) { return PssPermissions.has(visit, perm); }

  public boolean isVisible() { return visible; }

  /**
   * Naming pattern throughout: allow* reflects permissions only, while can* also requires the
   * device to be in a suitable state, accepting any state when dc is null.
   */
  public boolean allowUpgrade() { return visible && hasPerm(RECORDER_UPGRADE_FIRMWARE); }

  public boolean canUpgrade() { return allowUpgrade() && (dc == null || dc.isUpgradable()); }

  /**
   * Needs at least one assignment scope and at least one manual assignment mode. The scope is not
   * matched against the owner or superviser flags here; allowAssignOperator does that per target
   * operator.
   */
  public boolean allowAssign() {
    return visible && (hasPerm(RECORDER_ASSIGN_ALL)
            || hasPerm(RECORDER_ASSIGN_OWN)
            || hasPerm(RECORDER_ASSIGN_SUPERVISED)
          ) && (hasPerm(RECORDER_MANUAL_ASSIGN_SINGLE)
            || hasPerm(RECORDER_MANUAL_ASSIGN_PERMANENT)
            || hasPerm(RECORDER_MANUAL_ASSIGN_ALLOCATE));
  }

  public boolean canDelete() {
    return allowDelete() && (dc == null || dc.isDeletable());
  }

  public boolean allowDelete() {
    return visible && hasPerm((isVehicle) ? VEHICLE_DELETE : RECORDER_DELETE);
  }

  public boolean allowAssignOperator(PssUserOrGroup operator) {
    // The target operator is checked through the logged-in user's owns/supervises; with no
    // logged-in user, only RECORDER_ASSIGN_ALL can satisfy the scope part.
    return visible && (hasPerm(RECORDER_ASSIGN_ALL)
      || (hasPerm(RECORDER_ASSIGN_OWN) && visit.getLoggedInUser() != null && visit.getLoggedInUser().owns(operator))
      || (hasPerm(RECORDER_ASSIGN_SUPERVISED) && visit.getLoggedInUser() != null && visit.getLoggedInUser().supervises(operator))
    ) && (hasPerm(RECORDER_MANUAL_ASSIGN_SINGLE)
            || hasPerm(RECORDER_MANUAL_ASSIGN_PERMANENT)
            || hasPerm(RECORDER_MANUAL_ASSIGN_ALLOCATE));
  }

  public boolean allowSelectDeviceProfile() {
    return visible && hasPerm(RECORDER_SELECT_DEVICE_PROFILE);
  }

  /**
   * Uses the same RECORDER_SELECT_DEVICE_PROFILE permission as device profile selection.
   */
  public boolean allowSelectWifiProfile() { return visible && hasPerm(RECORDER_SELECT_DEVICE_PROFILE); }

  public boolean canAssign() {
    // isAssignable is called with null, and a device flagged for service or maintenance cannot be
    // assigned even when it is otherwise assignable.
    return allowAssign() && (dc == null
            || (dc.isAssignable(null) && !dc.isServiceRequired() && !dc.isMaintenanceRequired()));
  }

  public boolean allowReturn() {
    return visible && (hasPerm(RECORDER_RETURN_ALL)
            || (owner && hasPerm(RECORDER_RETURN_OWN))
            || (superviser && hasPerm(RECORDER_RETURN_SUPERVISED))
    );
  }

  public boolean canReturn() { return allowReturn() && (dc == null || dc.isReturnable()); }

  /**
   * Cancelling a pre-assignment is governed by the return permissions; canCancelPreAssign adds the
   * isPreAssigned state.
   */
  public boolean allowCancelPreAssign() { return allowReturn(); }

  public boolean canCancelPreAssign() { return allowCancelPreAssign() && (dc == null || dc.isPreAssigned()); }

  /**
   * No permission is needed to resolve an issue, only visibility.
   */
  public boolean allowResolveIssue() { return visible; }

  public boolean canResolveIssue() {
    return allowResolveIssue()
      && (dc == null || dc.hasIssue());
  }

  public boolean canConfigure() {
    // Any one of the eight configure permissions is enough, and dc.isVisible(), the controller's
    // own flag, is checked separately from this object's visible field.
    return visible && (hasPerm(RECORDER_CONFIGURE_NAME)
            || hasPerm(RECORDER_CONFIGURE_CUSTOM_STATUS)
            || hasPerm(RECORDER_SET_SERVICE_REQUIRED)
            || hasPerm(RECORDER_CLEAR_SERVICE_REQUIRED)
            || hasPerm(RECORDER_CONFIGURE_AUTO_UPGRADE)
            || hasPerm(RECORDER_CONFIGURE_IP)
            || hasPerm(RECORDER_CONFIGURE_TOUCH_ASSIGN)
            || hasPerm(RECORDER_CONFIGURE_FORCE_UNASSIGN))
            && (dc == null || dc.isVisible());
  }

  public boolean allowAssignKey() { return canConfigure(); }

  public boolean canAssignKey() {
    // Key assignment needs production mode and a device whose simple web status is
    // UnconfiguredDevice. For getAllPossible the production mode comes from the caller.
    return isProductionMode
            && allowAssignKey()
            && (dc == null || dc.getStatus().getSimpleWebStatus() == UnconfiguredDevice);
  }

  public boolean allowFactoryReset() { return visible && hasPerm(RECORDER_RESET); }

  public boolean canFactoryReset() {
    return allowFactoryReset() &&
            (dc == null || dc.isFactoryResettable());
  }

  public boolean allowForceOffloadFromUnverifiedDevice() {
    return visible && hasPerm(RECORDER_OFFLOAD_FROM_UNVERIFIED_DEVICE);
  }

  public boolean canForceOffloadFromUnverifiedDevice() {
    // Unlike most can* checks, a null dc gives false here, because pending media and the trust
    // state can only be read from a real device.
    return allowForceOffloadFromUnverifiedDevice() &&
            dc != null && dc.isMediaFilesPending() && !dc.isTrustedBySecurity();
  }

  /**
   * Depends only on the device type, with no visibility or permission check; a null dc leaves
   * deviceType null and so gives false.
   */
  public boolean canResetESim() { return deviceType == AuditDeviceType.V500; }

  public boolean canViewAuditLog() {
    return visible && hasPerm(AUDIT_VIEW_ALL)
      && (dc == null || dc.getId() != null); // Can't view audit log of devices without an id
  }

  public boolean allowClearAssignedOperator() {
    // Requires configure rights plus both RECORDER_DELETE and RECORDER_CONFIGURE_FORCE_UNASSIGN,
    // even for vehicles, which canClearAssignedOperator then excludes.
    return canConfigure() && hasPerm(RECORDER_DELETE) && hasPerm(RECORDER_CONFIGURE_FORCE_UNASSIGN);
  }

  public boolean canClearAssignedOperator(boolean onlyIfAssigned) {
    // With onlyIfAssigned false, an unassigned device also passes; asString passes true, so 'o'
    // appears only when an operator is assigned. Docked devices and vehicles are always refused.
    return allowClearAssignedOperator() && (!onlyIfAssigned || assignedOperator != null)
            && !isVehicle && (dc == null || !dc.isDocked());
  }

  public boolean canDownloadAuditLogs() {
    // No visibility check; the permission is chosen by vehicle versus recorder.
    return hasPerm(isVehicle ? VEHICLE_AUDIT_LOGS_DOWNLOAD : DEVICE_AUDIT_LOGS_DOWNLOAD);
  }

  public boolean allowViewLive() {
    // CVM passthrough sessions never get live view. A per-device LIVE_VIEW grant allows it
    // regardless of the owner and superviser flags.
    return visible && !visit.isCvmPassthroughAuth()
            && (hasPerm(RECORDER_VIEW_LIVE_ALL)
            || (owner && hasPerm(RECORDER_VIEW_LIVE_OWNED))
            || (superviser && hasPerm(RECORDER_VIEW_LIVE_SUPERVISED))
            || (dc != null && dc.getId() != null &&
                visit.hasSpecificPermission(DEVICE, dc.getId(), LIVE_VIEW))
          );
  }

  public boolean allowTwoWayAudio() {
    return visible && !visit.isCvmPassthroughAuth()
            && (hasPerm(RECORDER_VIEW_LIVE_TWO_WAY_AUDIO_ALL)
            || (owner && hasPerm(RECORDER_VIEW_LIVE_TWO_WAY_AUDIO_OWNED))
            || (superviser && hasPerm(RECORDER_VIEW_LIVE_TWO_WAY_AUDIO_SUPERVISED))
    );
  }

  public boolean allowViewLiveNowOrEver() {
    // Ignores the owner and superviser flags. For example, a user holding only
    // RECORDER_VIEW_LIVE_OWNED who views someone else's device gets false from allowViewLive but
    // true here.
    final boolean hasAtLeastOneRequiredPermission= visit.hasPermission(RECORDER_VIEW_LIVE_ALL)
            || visit.hasPermission(RECORDER_VIEW_LIVE_OWNED)
            || visit.hasPermission(RECORDER_VIEW_LIVE_SUPERVISED)
            || (dc != null && dc.getId() != null &&
              visit.hasSpecificPermission(DEVICE, dc.getId(), LIVE_VIEW));
    return visible && !visit.isCvmPassthroughAuth() && hasAtLeastOneRequiredPermission;
  }


  public boolean canViewLive() {
    // Needs a real controller, so the getAllPossible form never yields 'v'.
    return allowViewLive() && dc != null && dc.canLiveStream();
  }

  public boolean canUseTwoWayAudio() {
    // Both the two-way-audio and live-view permission checks must pass, and the device must report
    // the capability.
    return allowTwoWayAudio()
            && allowViewLive()
            && dc != null
            && dc.getCapabilities().supportsTwoWayAudio();
  }

  public boolean allowTwoWayAudioAcousticEchoCancellation() {
    return allowTwoWayAudio() && allowViewLive()
            && dc != null && dc.getCapabilities().supportsTwoWayAudioAcousticEchoCancellation();
  }

  public boolean canRecordLive() {
    // Gated first by the licence feature; unlike allowViewLive it has no passthrough or per-device
    // grant check.
    return PssOptionalFeature.hasRecordLiveStream() && visible && (hasPerm(RECORDER_VIEW_LIVE_ALL)
            || (owner && hasPerm(RECORDER_VIEW_LIVE_OWNED))
            || (superviser && hasPerm(RECORDER_VIEW_LIVE_SUPERVISED))
    );
  }

  private boolean allowRemoteControlRecording() {
    return visible && (visit.hasPermission(RECORDER_REMOTE_RECORD_ALL)
            || (owner && visit.hasPermission(RECORDER_REMOTE_RECORD_OWNED))
            || (superviser && visit.hasPermission(RECORDER_REMOTE_RECORD_SUPERVISED))
    );
  }

  public boolean canRemoteControlRecording() {
    // With a device it must be connected, undocked and capable. A WatchGuard device also needs the
    // enableWgRemoteRecord preview setting from the device logic's settings.
    return allowRemoteControlRecording()
            && (dc == null || (dc.isConnected() && !dc.isDocked()
            && dc.getCapabilities().canRemoteControlRecording()
            && (!isWatchGuard() || dc.getLogic().getSettings().getPreviewFeaturesSettings().enableWgRemoteRecord)));
  }

  public boolean canEditDeviceName() {
    // Name editing is never offered for vehicles, even with RECORDER_CONFIGURE_NAME.
    return visible && hasPerm(RECORDER_CONFIGURE_NAME) && !isVehicle;
  }

  public boolean canEditDeviceNotes() {
    return visible && hasPerm(RECORDER_CONFIGURE_CUSTOM_STATUS);
  }

  public boolean canSetServiceRequiredStatus() {
    return visible && hasPerm(RECORDER_SET_SERVICE_REQUIRED)
            && (dc == null || dc.getCapabilities().hasServiceRequired());
  }

  public boolean canClearServiceRequiredStatus() {
    return visible && hasPerm(RECORDER_CLEAR_SERVICE_REQUIRED)
            && (dc == null || dc.getCapabilities().hasServiceRequired());
  }

  public boolean canEditTouchAssign() {
    return visible && hasPerm(RECORDER_CONFIGURE_TOUCH_ASSIGN)
            && (dc == null || dc.getCapabilities().hasTouchAssign());
  }

  public boolean canViewTouchAssign() {
    // Viewing touch assign needs only visibility and, with a device, the capability.
    return visible && (dc == null || dc.getCapabilities().hasTouchAssign());
  }

  public boolean canEditAutoUpgrade() {
    return visible && hasPerm(RECORDER_CONFIGURE_AUTO_UPGRADE)
            && (dc == null || dc.getCapabilities().hasAutoUpgrade());
  }

  public boolean canSelectAutoUpgradeImage() {
    // EnumSet.contains(null) is false, so a null dc or device type never allows image selection.
    return canEditAutoUpgrade() && WATCHGUARD_DEVICES.contains(deviceType);
  }

  public boolean canEditSilo() {
    // Offered only when the permission provider reports no silo of its own.
    return canConfigure()
            && visit.getSilo() == null
            && !isVehicle; // Can't change vehicle silo.
  }

  public boolean canEditStaticIP() {
    // Needs a real controller and the IP permission, with no visibility check; WatchGuard types
    // are excluded before the per-type list below.
    if (dc == null
            || !hasPerm(RECORDER_CONFIGURE_IP)
            || WATCHGUARD_DEVICES.contains(deviceType))
      return false;

    switch (dc.getAuditDeviceType()) {
      case VT_50: case VT_100: case BW500: case BW510: case BW520: case BW5xx: case BW600: case BW6xx:
        return false;
      default:
        return true;
    }
  }

  public boolean canViewRemoteDevice() {
    // Show Remote Device option ONLY if the device's remote site is synced and the user has VDS related permissions
    if (!visible || dc == null) return false;

    if (!visit.hasPermission(VDS_SITE_LIST) || !visit.hasPermission(VDS_SITE_ACCESS)) return false;

    final VdsSiteController site = dc.getRemoteSiteController();
    return site != null && site.checkSynced();
  }

  public boolean canDownloadConfig() {
    // Testing the device type first keeps dc.isVisible() from running with a null dc, because a
    // null deviceType fails the set lookup.
    if (!visible || !WATCHGUARD_DEVICES.contains(deviceType) || !dc.isVisible())
      return false;
    return hasPerm(isVehicle ? VEHICLE_CONFIG_DOWNLOAD : DEVICE_CONFIG_DOWNLOAD);
  }

  /**
   * Same result as canDownloadConfig; asString emits it as 'O' while canDownloadConfig emits 'V'.
   */
  public boolean downloadConfigEnabled() { return canDownloadConfig(); }

  public boolean allowAssignMode(DeviceAssignmentMode assignmentMode) {
    // A null mode is refused; any mode not listed in the switch is allowed once the device is
    // visible.
    if (!visible || assignmentMode == null)
      return false;
    switch (assignmentMode) {
      case SINGLE: return hasPerm(RECORDER_MANUAL_ASSIGN_SINGLE);
      case PERMANENT: return hasPerm(RECORDER_MANUAL_ASSIGN_PERMANENT);
      case ALLOCATED: return hasPerm(RECORDER_MANUAL_ASSIGN_ALLOCATE);
      default: return true;
    }
  }

  public boolean canConfigureAssignment() {
    if (!visible)
      return false;
    // Vehicle-only: needs a real vehicle controller that reports itself visible and VEHICLE_EDIT.
    return dc != null && isVehicle && dc.isVisible() && hasPerm(VEHICLE_EDIT);
  }

  public boolean canClearSerial() {
    if (!visible)
      return false;
    // Like canConfigureAssignment, but the vehicle must also have a non-empty serial number to
    // clear.
    return dc != null && isVehicle && dc.isVisible() && !isEmpty(dc.getSerialNumber())
            && hasPerm(VEHICLE_EDIT);
  }

  public boolean allowRequestStateCapture() {
    if (!visible)
      return false;
    // The type check precedes dc != null; a null dc has a null deviceType, so it stops there.
    return WATCHGUARD_DEVICES.contains(deviceType) && dc != null
            && dc.isVisible() && dc.getCapabilities().supportStateCapture()
            && hasPerm(isVehicle ? VEHICLE_REQUEST_STATE_CAPTURE : DEVICE_REQUEST_STATE_CAPTURE);
  }

  public boolean canRequestStateCapture() {
    // Safe to call dc here without a null check because allowRequestStateCapture is false for a
    // null dc; remote devices are excluded.
    return allowRequestStateCapture() && dc.isConnected() && !dc.isRemote();
  }

  public boolean allowRatf() {
    if (!visible)
      return false;
    return WATCHGUARD_DEVICES.contains(deviceType) && dc != null
            && dc.isVisible() && hasRatfPermission();
  }

  private boolean hasRatfPermission() {
    // Vehicles have only the ALL variant, so the owner and superviser flags play no part for them.
    if (isVehicle)
      return hasPerm(VEHICLE_REQUEST_RATF_ALL);

    return hasPerm(RECORDER_REQUEST_RATF_ALL)
            || (owner && hasPerm(RECORDER_REQUEST_RATF_OWN))
            || (superviser && hasPerm(RECORDER_REQUEST_RATF_SUPERVISED));
  }

  public boolean canRatf() {
    // Relies on allowRatf being false for a null dc. Vehicles need not be docked, while other
    // devices must be.
    return allowRatf() && dc.isConnected() && dc.getCapabilities().supportRatf()
              && (dc.isVehicle() || dc.isDocked()) && dc.isRatfEnabled();
  }

  public boolean allowEsimProvision() {
    if (!visible)
      return false;
    return hasPerm(ESIM_PROVISION);
  }

  public boolean canEsimProvision() {
    // Make sure the device can handle the command.
    return allowEsimProvision() && dc != null && dc.isVisible() && dc.isDocked() && !dc.isRemote() && dc.canProvisionEsim();
  }

  private boolean isWatchGuard() {
    return WATCHGUARD_DEVICES.contains(deviceType);
  }

  /**
   * Return a compact representation of the allowed actions of the selected controller object
   * All of the following letters key may be present for the corresponding permission/condition
   * If a letter is present, the corresponding action is allowed
   * If a letter is missing, the corresponding action is not possible or is not allowed
   * l = viewable audit Log
   * a = assignable
   * r = returnable
   * s = assignable Single
   * d = deletable
   * f = factory Resettable
   * o = clear Operator (configure-force unassign)
   * p = pre-assignment cancellable
   * i = issue resolvable
   * B = setServiceRequired
   * C = clearServiceRequired
   * c = configurable
   * D = Deviceconfigurable (Name Only)
   * S = Silo Configurable
   * N = Notes setable
   * k = key configurable
   * u = upgradable
   * v = liveview-able
   * R = remote device viewable
   * w = two way audio view-able
   * y = two way audio Acoustic Echo Cancellation
   * e = remote RATF allowed
   * E = remote RATF possible now
   * O = remotely Download Config able
   * n = touch Assign Visibility
   * T = touch Assign Configurable
   * U = auto-Upgrade Configurable
   * I = auto-Upgrade Image Configurable (Watchguard Only)
   * Z = recordLivestream available but not active
   * z = recordLivestream active
   * K = assignment Configurable (vehicles only)
   * b = serial number clearable (vehicles only)
   * V = config Download
   * h = changeable IP settings (not Watchguard)
   * t = state capture requestable
   * F = reset eSIM Profile (V500 Only)
   * m = provision eSIM Profile
   * Y = offload media files from Unverified Devices
   * P = assignable Permanently
   * A = assignable Allocated
   * Q = downloadable audit log files
   * X = remote control recording available, not recording
   * x = remotely recording
   * Xx = remote control recording status unknown
   */
  public String asString() {
    // Initial capacity only; the builder grows as letters are added.
    final StringBuilder sb = new StringBuilder(4);
    // Mode letters appear only when assignment is possible, each before 'a'. For example, a user
    // with the single and allocate modes on an assignable device gets "sAa".
    if (canAssign()) {
      if (allowAssignMode(DeviceAssignmentMode.SINGLE)) sb.append('s');
      if (allowAssignMode(DeviceAssignmentMode.PERMANENT)) sb.append('P');
      if (allowAssignMode(DeviceAssignmentMode.ALLOCATED)) sb.append('A');
      sb.append('a');
    }
    if (canReturn()) sb.append('r');
    if (canCancelPreAssign()) sb.append('p');
    if (canResolveIssue()) sb.append('i');
    if (canConfigure()) sb.append('c');
    if (canAssignKey()) sb.append('k');
    if (canFactoryReset()) sb.append('f');
    if (canUpgrade()) sb.append('u');
    if (canViewAuditLog()) sb.append('l');
    if (canDelete()) sb.append('d');
    if (canClearAssignedOperator(true)) sb.append('o');
    if (canDownloadAuditLogs()) sb.append('Q');
    if (canViewLive()) sb.append('v');
    if (canEditSilo()) sb.append('S');
    if (canEditStaticIP()) sb.append('h');
    if (canViewRemoteDevice()) sb.append('R');
    // Without a device the live-recording state is unknown, so both 'Z' and 'z' are emitted;
    // otherwise 'z' means recording live now.
    if (canRecordLive()) sb.append(dc == null ? "Zz" : dc.isRecordingLive() ? "z" : "Z");
    // Same scheme for remote-control recording: "Xx" with no device, otherwise 'x' while recording
    // and 'X' when not.
    if (canRemoteControlRecording()) sb.append(dc == null ? "Xx" : dc.isRecording() ? "x" : "X");
    if (canEditDeviceName()) sb.append('D');
    if (canEditDeviceNotes()) sb.append('N');
    if (canSetServiceRequiredStatus()) sb.append('B');
    if (canClearServiceRequiredStatus()) sb.append('C');
    if (canViewTouchAssign()) sb.append('n');
    if (canEditTouchAssign()) sb.append('T');
    if (canEditAutoUpgrade()) sb.append('U');
    if (canSelectAutoUpgradeImage()) sb.append('I');
    if (canDownloadConfig()) sb.append('V');
    if (canConfigureAssignment()) sb.append('K');
    if (canClearSerial()) sb.append('b');
    if (canRequestStateCapture()) sb.append('t');
    if (allowRatf()) sb.append('e');
    if (canRatf()) sb.append('E');
    if (downloadConfigEnabled()) sb.append('O');
    if (canResetESim()) sb.append('F');
    if (canEsimProvision()) sb.append('m');
    if (canUseTwoWayAudio()) sb.append('w');
    if (allowTwoWayAudioAcousticEchoCancellation()) sb.append('y');
    if (canForceOffloadFromUnverifiedDevice())sb.append('Y');
    return sb.toString();
  }
}
