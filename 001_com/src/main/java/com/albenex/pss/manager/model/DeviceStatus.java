/*
 * Holds the status of one device as the basestation manager sees it, and turns that status into
 * localised UI text and into the web API's SimpleWebStatus. The setters change the raw fields
 * under the shared sync lock and then call the private update(). update() recomputes statusType in
 * a fixed priority: a legacy upgrade that is shown and still Busy comes first, then a session
 * status, then a remote web status, and otherwise the disconnected reason. After recomputing,
 * update() optionally notifies the Listener and stamps lastUpdate. resetIfExpired later compares
 * lastUpdate against an expiry instant. The text and web-status methods switch on statusType and
 * then read only the field that type selects.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.i18n.UiBundle.Accessor;
import com.albenex.pss.i18n.UiBundle.Key;
import com.albenex.pss.manager.logic.device.BuildConfigurationException.ConfigurationError;
import com.albenex.pss.manager.logic.download.DownloadStatus;
import com.albenex.pss.manager.model.deviceImages.ImageType;
import com.albenex.pss.manager.webserver.api.external_agent.dto.UpgradeState;
import com.albenex.pss.util.DateUtil;

import java.io.Serializable;
import java.time.Instant;

/**
 * Every mutator and most readers lock on the sync object passed to the constructor, so the owner
 * of that object can hold the same lock around several calls. Java monitors are re-entrant, so the
 * nested calls made here from inside another synchronised block do not deadlock.
 */
public class DeviceStatus implements Serializable
{
  private static final long serialVersionUID = 1840419435671270423L;

  /**
   * Grace period in milliseconds. updateDisconnectedStatus keeps a session status this long after
   * the first report of no session, and only then falls back to the disconnected reason.
   */
  private static final long SESSION_STATE_TIMEOUT_MS = 10000;

  /**
   * Fired by update() only when it is called with updateUi true. It carries no arguments, so the
   * receiver must read back whatever state it needs.
   */
  public interface Listener
  {
    void deviceStatusChanged();
  }

  /**
   * Selects which of the four sources drives the text and the web status. It is set by the
   * constructor, by copyFrom and by update(), never directly by callers.
   */
  private enum StatusType
  {
    Disconnected, Session, LegacyUpgrade, Remote,
  }

  /**
   * Reasons a device is known but has no live session. The text and web mappings consult it only
   * while statusType is Disconnected.
   */
  public enum Disconnected
  {
    WrongBasestation, WrongKey, NotAssociated, Unconfigured, InUse, DiscoveredWithoutData, Deleted, FactoryResetRequested, NewFirmwareBoot, New, EsimProvisioning, RestartRequested, Locked,
  }

  /**
   * Steps and results of a live session with the device. Download, SendingUpgradeImage, Upgrading
   * and ManagedByAnotherBasestation are paired with extra data that their dedicated setters store
   * after setting the session.
   */
  public enum Session
  {
    Connecting,

    Authenticating,

    Starting,

    Disconnecting,

    AuthenticationFailure,

    FactoryResetRequest,

    FactoryResetRequestFailed,

    FactoryResetRequested,

    ShareableKeyRequest,

    ShareableKeyError,

    ShareableKeySet,

    AwaitingDeviceStartUp,

    ReadyForUse, // Device connected and ready to receive commands

    AwaitingOperatorAssignment, // Device is awaiting manual operator assignment before it can be logged on to

    ReassigningOperator, // Device is switching to a different operator

    Error, // Unspecified 'generic' error from the device

    LockFailed,

    RequestAtBaseState,

    RequestInFieldState,

    // Processing with Associate
    Associating,

    AssociateError,

    // Associate has completed
    Associated,

    NewFirmwareBoot,

    // Device responded with unknown status
    UnknownDeviceState,

    DeviceShuttingDown,

    FindingFiles,

    FindingFilesError,

    OutOfSpace,

    OutOfSpaceSelfService,

    BrokenFileSpace,

    DownloadsFailed,

    DownloadsFailedSelfService,

    GeneratingCryptoKey,

    SendingCryptoKey,

    SendingCodecSettings,

    SendingAssignedOperator,

    SendingShortId,

    ReadingSdCardIds,

    SendingTimeZone,

    // Polling for completed downloads
    Download,

    SynchronisingClock,

    SteppingClock,

    Recovery,

    UpgradeQueued,

    UpgradeRequested,

    UpgradeRequestFailed,

    SendingUpgradeImage,

    UpgradeImageSent,

    // Device is busy upgrading itself
    Upgrading,

    UpgradeComplete, // Upgrade has completed

    ProcessingCompletedDownloads, // Basestation is processing uploads of completed downloads

    Saving, // Basestation is waiting for device to confirm that config value has been saved

    ManagedByAnotherBasestation,

    CannotConnectTunnel, // A tunnel connection to the device could not be made

    AwaitingTunnelPort, // A tunnel connection is being established, awaiting port information from External Agent
                        // Link

    InUseConnected, // Device is in use by an operator while connected

    CompletingDownloads, // Recording has ended, completed downloads are being processed

    Streaming, // Device is streaming media, but no downloads are in progress

    AllocatedUnassigned, // The sim card is allocated to the planet, but the device is not assigned or is assigned to

                         // an unavailable operator

    IncompatibleVersion,

    BookmarkedRecordingInProgress,

    AwaitingRecordingCompletion, // Ready to complete the file, just waiting for incomming data to finish

    ServiceRequired,

    RoamingOffloadOnlyIsolated,

    RoamingOffloadOnlyIncompatible,

    EsimProvisioning, // Provisioning / reprovisioning of the esim is in progress

    EsimProvisioningSuccess, // Esim provisioning has succeeded

    EsimProvisioningFailure, // Esim provisioning has failed

    RestartRequest, RestartRequestFailed, RestartRequested,

    MaintenanceRequired,

    Untrusted,

    ;

    /**
     * True for the states in or around a firmware upgrade, including a failed request and
     * Recovery. UpgradeComplete, SendingUpgradeImage and UpgradeImageSent are not counted.
     */
    public boolean isUpgrading()
    {
      switch (this)
      {
        case Upgrading:
        case UpgradeRequested:
        case UpgradeQueued:
        case NewFirmwareBoot:
        case Recovery:
        case UpgradeRequestFailed:
          return true;
        default:
          return false;
      }
    }

    /**
     * Only IncompatibleVersion has a session counterpart; any other error throws
     * IllegalArgumentException. A new ConfigurationError therefore needs a case here before it can
     * be passed in.
     */
    public static Session fromConfigurationError(ConfigurationError error)
    {
      switch (error)
      {
        case IncompatibleVersion:
          return IncompatibleVersion;
        default:
          throw new IllegalArgumentException("Unexpected configuration error : " + error.name());
      }
    }
  }

  // Status in the webserver API's format
  public enum SimpleWebStatus
  {
    Unknown, InUse, InUseConnected, Busy, Downloading, Unassigned, Ready, Error, Unavailable, UpgradeComplete, UnconfiguredDevice, Deleted, Allocated, ServiceRequired, New, OffloadRoaming, EsimProvisioning,
    EsimProvisioningConnected, EsimProvisioningSuccess, EsimProvisioningFail, MaintenanceRequired;

    /**
     * Returns false for Unknown, InUse, Deleted, Error and Unavailable. Every other value returns
     * true, including any constant added to the enum later without a case here.
     */
    public boolean canHaveChargeStatus()
    {
      switch (this)
      {
        case Unknown:
        case InUse:
        case Deleted:
        case Error:
        case Unavailable:
          return false;
        default:
          return true;
      }
    }
  }

  /**
   * Names the firmware image being sent and, optionally, its version. It is held while the session
   * status is SendingUpgradeImage.
   */
  public static class DeviceImageDescription implements Serializable
  {
    private static final long serialVersionUID = -8727378795595025581L;

    private ImageType type;
    private String version;

    /**
     * Leaves type and version null. type must be set before deviceSendingStatusString is called,
     * because switching on a null enum throws NullPointerException.
     */
    protected DeviceImageDescription()
    {
    }

    public DeviceImageDescription(ImageType type, String version)
    {
      this.type = type;
      this.version = version;
    }

    /**
     * Picks the message by image type and uses the versioned form, with the version as its
     * argument, whenever version is non-null. For example, a filesystem image with version "2.1"
     * gives DeviceStatusSendingVersionedFilesystemImage formatted with "2.1". An ImageType without
     * a case here yields a '!'-prefixed diagnostic string that is not localised.
     */
    public String deviceSendingStatusString(Accessor ui)
    {
      switch (type)
      {
        case legacy:
          if (version != null)
            return ui.formatString(Key.DeviceStatusSendingVersionedLegacyImage, version);
          else
            return ui.getString(Key.DeviceStatusSendingLegacyImage);

        case recovery:
          if (version != null)
            return ui.formatString(Key.DeviceStatusSendingVersionedRecoveryImage, version);
          else
            return ui.getString(Key.DeviceStatusSendingRecoveryImage);

        case filesystem:
          if (version != null)
            return ui.formatString(Key.DeviceStatusSendingVersionedFilesystemImage, version);
          else
            return ui.getString(Key.DeviceStatusSendingFilesystemImage);

        case bootstrap:
          if (version != null)
            return ui.formatString(Key.DeviceStatusSendingVersionedBootstrapImage, version);
          else
            return ui.getString(Key.DeviceStatusSendingBootstrapImage);

        default:
          return "!Unexpected image type " + type;
      }
    }
  }

  /**
   * Progress stored for the Upgrading session state: an UpgradeState and a percentage. How the
   * percentage is shown is left to the state's own formatter.
   */
  public static class UpgradeStatus implements Serializable
  {
    private static final long serialVersionUID = 2393928219163364644L;

    private UpgradeState state;
    private int percent; // Percentage done, but exact meaning depends on state

    protected UpgradeStatus()
    {
    }

    public UpgradeStatus(UpgradeState state, int percent)
    {
      this.state = state;
      this.percent = percent;
    }

    /**
     * Returns only the state name, without the percentage.
     */
    @Override
    public String toString()
    {
      return state.name();
    }

    /**
     * Passes percent and the accessor to UpgradeState, which decides the wording.
     */
    public String toString(Accessor ui)
    {
      return state.toString(percent, ui);
    }

  }

  public enum AutoUpgradeStatus
  {
    Upgraded, Upgrading, ReadyForUpgrade, ReadyForSelfUpgrade, AwaitingUpgrade, UpgradeFailed,

    Disabled, DisabledGlobally, Unknown, NotEligible, NotDowngrading,

    AwaitingImage, IncompatibleImage;
  }

  private transient Listener listener; // The listener is not saved to the offline cache
  /**
   * Lock shared with the owner of this status. The no-argument constructor leaves it null, and a
   * synchronized block on null throws NullPointerException.
   */
  private Object sync;

  private StatusType statusType; // Computed every update to avoid issues
                                 // solely working out correct status from tree
                                 // of extra info wrappers
  private DeviceStatus.Disconnected disconnectedStatus;
  /**
   * A non-null value outranks remoteSimpleWebStatus and disconnectedStatus when update() chooses
   * statusType.
   */
  private Session sessionStatus;
  /**
   * Host shown in the ManagedByAnotherBasestation text. The private setSessionStatus clears it, so
   * it must be stored after that call.
   */
  private String basestationHost;
  /**
   * Tracked independently of the session. It takes over the display only when
   * showLegacyUpgradingStatus is also true and this value is Busy.
   */
  private LegacyUpgradeStatus legacyUpgradeStatus;
  private boolean showLegacyUpgradingStatus;
  /**
   * downloadStatus, deviceImageDescription and upgradeStatus are the detail for Download,
   * SendingUpgradeImage and Upgrading. Each is cleared by the private setSessionStatus and then
   * set again by its own public setter.
   */
  private DownloadStatus downloadStatus;
  private DeviceImageDescription deviceImageDescription;
  private UpgradeStatus upgradeStatus;
  /**
   * Epoch-millisecond deadline after which a lingering session status is dropped. Zero means no
   * countdown is running.
   */
  private long clearSessionStatusTime;
  private SimpleWebStatus remoteSimpleWebStatus; // The above status represent the
                                                 // combination of information the
                                                 // local basestation knows about
                                                 // the device. This is the status
                                                 // from classic, used only if the
                                                 // basestation knows nothing from
                                                 // the device. It is set by the API
                                                 // update system, it is in the API's
                                                 // format and is not converted to
                                                 // the above storage. It only exists
                                                 // to help the offline mode.

  // This is updated on every update. It is used to time-out retained statuses from devices to avoid presenting
  // out-dated information when we were offline/connection failed.
  private java.time.Instant lastUpdate = DateUtil.getInstantMs();

  protected DeviceStatus()
  {
  }

  /**
   * The status starts as Disconnected with a null reason, which the text methods render as unknown
   * and getSimpleWebStatus reports as Unknown.
   */
  public DeviceStatus(Object sync, Listener listener)
  {
    this.sync = sync;
    this.listener = listener;
    this.statusType = StatusType.Disconnected;
  }

  /**
   * Copies the status fields only. sync, listener, clearSessionStatusTime and lastUpdate keep
   * their current values, no lock is taken and the listener is not notified. The nested detail
   * objects are shared by reference.
   */
  public void copyFrom(DeviceStatus from)
  {
    this.statusType = from.statusType;
    this.disconnectedStatus = from.disconnectedStatus;
    this.sessionStatus = from.sessionStatus;
    this.basestationHost = from.basestationHost;
    this.legacyUpgradeStatus = from.legacyUpgradeStatus;
    this.showLegacyUpgradingStatus = from.showLegacyUpgradingStatus;
    this.downloadStatus = from.downloadStatus;
    this.deviceImageDescription = from.deviceImageDescription;
    this.upgradeStatus = from.upgradeStatus;
    this.remoteSimpleWebStatus = from.remoteSimpleWebStatus;
  }

  /**
   * Returns whether the value changed; updateDisconnectedStatus uses that to decide whether to
   * fall back at once. It neither recomputes statusType nor notifies, so a later update path, such
   * as restoreDisconnectedStatus, must follow.
   */
  public boolean setDisconnectedStatus(DeviceStatus.Disconnected disconnectedStatus)
  {
    synchronized (sync)
    {
      if (this.disconnectedStatus == disconnectedStatus)
        return false;

      this.disconnectedStatus = disconnectedStatus;
    }
    return true;
  }

  /**
   * Clears the session and all its detail, hides the legacy upgrade and clears the remote status.
   * With those gone, every branch of update() except the last is false, so statusType always
   * settles on Disconnected.
   */
  public void restoreDisconnectedStatus(boolean updateUi)
  {
    synchronized (sync)
    {
      clearSessionStatusTime = 0;
      setSessionStatus(null);
      setShowLegacyUpgradingStatus(false);
      remoteSimpleWebStatus = null;
      update(updateUi);
    }
  }

  /**
   * The fields are rewritten only when the type is not already Remote or the value differs.
   * update(true) runs on every call, so a repeated value still fires the listener and refreshes
   * lastUpdate. Passing null clears the remote status, and with no session the type falls back to
   * Disconnected.
   */
  public void setRemoteStatus(SimpleWebStatus sws)
  {
    synchronized (sync)
    {
      if (statusType != StatusType.Remote || remoteSimpleWebStatus != sws)
      {
        showLegacyUpgradingStatus = false;
        remoteSimpleWebStatus = sws;
        sessionStatus = null; // Clear any internal state retained. This must be
                              // ordered after we set remoteSimpleWebStatus
      }

      update(true);
    }
  }

  public DeviceStatus.Disconnected getDisconnectedStatus()
  {
    return disconnectedStatus;
  }

  /**
   * Decides whether a new disconnected reason replaces what is shown. It falls back at once when
   * the reason changed and there is no session to protect (none held, or noSession is true), or
   * when the device is not present. Otherwise, with a session held and noSession true, the first
   * call starts the grace countdown and a later call after the deadline falls back. In all other
   * cases disconnectedStatus may have changed while statusType stays the same and nobody is
   * notified.
   */
  public void updateDisconnectedStatus(DeviceStatus.Disconnected disconnectedStatus, boolean noSession, boolean devicePresent, boolean updateUi)
  {
    synchronized (sync)
    {
      boolean changed = this.setDisconnectedStatus(disconnectedStatus);
      if ((this.sessionStatus == null || noSession) && changed)
      {
        this.restoreDisconnectedStatus(updateUi);
      }
      else if (!devicePresent)
      {
        // An absent device drops any session status even when the reason is unchanged.
        this.restoreDisconnectedStatus(updateUi);
      }
      else if (this.sessionStatus != null)
      {
        // When noSession is false the session is left alone, and a countdown that is already
        // running is not cancelled. Only the private setSessionStatus or restoreDisconnectedStatus
        // reset the countdown.
        if (noSession)
        {
          // Example: a first call at now=1000 stores a deadline of 11000. Calls at or before 11000
          // keep the session, and the first call after 11000 restores the disconnected status.
          long now = System.currentTimeMillis();

          // Keep the session status for a grace period before falling back to the disconnected status
          if (this.clearSessionStatusTime == 0)
          {
            this.clearSessionStatusTime = now + SESSION_STATE_TIMEOUT_MS;
          }
          else if (now > this.clearSessionStatusTime)
          {
            this.restoreDisconnectedStatus(updateUi);
          }
        }
      }
    }
  }

  public Session getSessionStatus()
  {
    return sessionStatus;
  }

  /**
   * Switches the session and wipes everything tied to the previous one, including the remote
   * status and the grace deadline, without locking or notifying. Public setters call this first
   * and then store their own detail; storing the detail first would erase it.
   */
  private void setSessionStatus(Session sessionStatus)
  {
    this.sessionStatus = sessionStatus;

    basestationHost = null;
    downloadStatus = null;
    deviceImageDescription = null;
    upgradeStatus = null;
    remoteSimpleWebStatus = null;
    clearSessionStatusTime = 0;
  }

  /**
   * Does nothing when the type is already Session with the same value and the same legacy flag.
   * Repeated identical reports therefore keep the download or upgrade detail and do not fire the
   * listener.
   */
  public void setSessionStatus(Session sessionStatus, boolean showUpgradingStatus)
  {
    synchronized (sync)
    {
      if (showUpgradingStatus != this.showLegacyUpgradingStatus || statusType != StatusType.Session || this.sessionStatus != sessionStatus)
      {
        this.setSessionStatus(sessionStatus);
        this.setShowLegacyUpgradingStatus(showUpgradingStatus);
        this.update(true);
      }
    }
  }

  /**
   * The host is stored after the private reset, which would otherwise clear it. A null host makes
   * the text fall back to the wrong-basestation message.
   */
  public void setManagedByAnotherBasestationStatus(String basestationHost)
  {
    synchronized (sync)
    {
      this.setSessionStatus(Session.ManagedByAnotherBasestation);
      this.basestationHost = basestationHost;
      this.update(true);
    }
  }

  /**
   * Unlike the two-argument setSessionStatus, this always resets and notifies, even if the session
   * was already Download. The stored detail feeds both the UI text and getSimpleWebStatus.
   */
  public void setDownloadStatus(DownloadStatus downloadStatus)
  {
    synchronized (sync)
    {
      this.setSessionStatus(Session.Download);
      this.downloadStatus = downloadStatus;
      this.update(true);
    }
  }

  /**
   * Always resets the session to SendingUpgradeImage and notifies. A null image makes the text
   * fall back to the '!'-prefixed diagnostic.
   */
  public void setSendingImageStatus(DeviceImageDescription image)
  {
    synchronized (sync)
    {
      this.setSessionStatus(Session.SendingUpgradeImage);
      this.deviceImageDescription = image;
      this.update(true);
    }
  }

  /**
   * Always resets the session to Upgrading and notifies. A null argument makes the text fall back
   * to the '!'-prefixed diagnostic, while the web status still reports Busy.
   */
  public void setUpgradeStatus(UpgradeStatus upgrade)
  {
    synchronized (sync)
    {
      this.setSessionStatus(Session.Upgrading);
      this.upgradeStatus = upgrade;
      this.update(true);
    }
  }

  public LegacyUpgradeStatus getLegacyUpgradeStatus()
  {
    return legacyUpgradeStatus;
  }

  /**
   * Stores the value without recomputing statusType. checkForLegacyUpgradeComplete or another
   * update path must run before the display follows it.
   */
  public void setLegacyUpgradeStatus(LegacyUpgradeStatus upgradeStatus)
  {
    synchronized (sync)
    {
      this.legacyUpgradeStatus = upgradeStatus;
    }
  }

  /**
   * Only LegacyUpgradeStatus.Busy counts as in progress.
   */
  public boolean isLegacyUpgradeInProgress()
  {
    return this.legacyUpgradeStatus == LegacyUpgradeStatus.Busy;
  }

  /**
   * Only sets the flag. As with setLegacyUpgradeStatus, statusType changes on the next update.
   */
  public void setShowLegacyUpgradingStatus(boolean showLegacyUpgradingStatus)
  {
    synchronized (sync)
    {
      this.showLegacyUpgradingStatus = showLegacyUpgradingStatus;
    }
  }

  /**
   * Refreshes the display once a legacy upgrade that had taken over the whole status stops being
   * Busy. update() then picks Session, Remote or Disconnected from the remaining fields; the show
   * flag itself is left set.
   */
  public void checkForLegacyUpgradeComplete()
  {
    synchronized (sync)
    {
      if (statusType == StatusType.LegacyUpgrade)
      {
        if (!isLegacyUpgradeInProgress())
        {
          // Legacy upgrade has finished, status must now come only from the
          // session info
          this.update(true);
        }
      }
    }
  }

  /**
   * Counts a device as present unless its status places it elsewhere. That means a null reason or
   * an InUse, Deleted, FactoryResetRequested, NewFirmwareBoot or RestartRequested reason, or a
   * remote status of Unknown, InUse, Deleted or InUseConnected. The Session and LegacyUpgrade
   * types always count as present.
   */
  public boolean isDevicePresent()
  {
    synchronized (sync)
    {
      switch (statusType)
      {
        case Disconnected:
          if (disconnectedStatus == null)
          {
            return false;
          }

          switch (disconnectedStatus)
          {
            case InUse:
            case Deleted:
            case FactoryResetRequested:
            case NewFirmwareBoot:
            case RestartRequested:
              return false;

            default:
              return true;
          }

        case LegacyUpgrade:
        case Session:
          return true;

        case Remote:
          switch (remoteSimpleWebStatus)
          {
            case Unknown:
            case InUse:
            case Deleted:
            case InUseConnected:
              return false;

            default:
              return true;
          }

        default:
          return true;
      }
    }
  }

  /**
   * The order of the branches matters: a legacy upgrade flagged for display overrides a live
   * session, and a remote status applies only when no session exists. lastUpdate is stamped on
   * every call, after the optional notification, whether or not the UI is told.
   */
  private void update(boolean updateUi)
  {
    synchronized (sync)
    {
      // Handle the special case which the legacy upgrade status can take over the whole status
      if (showLegacyUpgradingStatus && isLegacyUpgradeInProgress())
      {
        statusType = StatusType.LegacyUpgrade;
      }
      else if (sessionStatus != null)
      {
        statusType = StatusType.Session;
      }
      else if (remoteSimpleWebStatus != null)
      {
        statusType = StatusType.Remote;
      }
      else
      {
        statusType = StatusType.Disconnected;
      }

      // If no-one is interested in this status change, skip UI update
      if (updateUi)
      {
        update();
      }

      lastUpdate = DateUtil.getInstantMs();
    }
  }

  /**
   * A null listener, as in a deserialised copy whose transient listener was not restored, makes
   * any change that asks for a UI update throw UnsupportedOperationException.
   */
  private void update()
  {
    if (listener == null)
    {
      throw new UnsupportedOperationException("Device status change API called from UI!");
    }
    else
    {
      listener.deviceStatusChanged();
    }
  }

  /**
   * Debug form that joins the raw fields with '/' and does not hide fields that statusType
   * ignores. For example, a Session type with reason InUse and session Download, and no legacy or
   * upgrade data, prints Session/InUse/Download/null/null.
   */
  @Override
  public String toString()
  {
    synchronized (sync)
    {
      return statusType + "/" + disconnectedStatus + "/" + sessionStatus + "/" + legacyUpgradeStatus + "/" + upgradeStatus;
    }
  }

  /**
   * Builds the text in layers: the base text for the current statusType, then the recording, notes
   * and service-required formats in that order, so the service-required wrapper is outermost. For
   * example, with recording true and notes "x", the result is
   * DeviceStatusWithNotes(DeviceStatusRecording(base), "x").
   */
  private String toString(Accessor ui, boolean recording, String notes, String operator, boolean serviceRequired)
  {
    synchronized (sync)
    {
      String str = null;

      switch (statusType)
      {
        case Disconnected:
          str = disconnectedStatusString(ui, operator);
          break;
        case Remote:
          str = remoteSimpleStatusString(ui, operator);
          break;
        case Session:
          str = sessionStatusString(ui, operator);
          break;
        case LegacyUpgrade:
          str = ui.getString(Key.DeviceStatusUpgrading);
          break;
      }

      if (recording)
      {
        str = ui.formatString(Key.DeviceStatusRecording, str);
      }

      if (notes != null)
      {
        str = ui.formatString(Key.DeviceStatusWithNotes, str, notes);
      }

      if (serviceRequired)
      {
        str = ui.formatString(Key.DeviceServiceRequiredEnabled, str);
      }

      assert str != null;

      return str;
    }
  }

  /**
   * Every current reason has a case. A null reason, or a constant added to Disconnected later
   * without a case here, falls through to the unknown-status text. The operator is used only for
   * InUse, and a null operator selects the unknown-operator wording.
   */
  private String disconnectedStatusString(Accessor ui, String operator)
  {
    if (disconnectedStatus != null)
    {
      switch (disconnectedStatus)
      {
        case WrongBasestation:
          return ui.getString(Key.DeviceStatusWrongBasestation);

        case WrongKey:
          return ui.getString(Key.DeviceStatusWrongKey);

        case NotAssociated:
          return ui.getString(Key.DeviceStatusNotAssociated);

        case Unconfigured:
          return ui.getString(Key.DeviceStatusUnconfigured);

        case InUse:
          if (operator == null)
          {
            return ui.getString(Key.DeviceStatusInUseUnknown);
          }
          else
          {
            return ui.formatString(Key.DeviceStatusInUse, DeviceOperatorNames.toString(operator, ui));
          }

        case DiscoveredWithoutData:
          return ui.getString(Key.DeviceStatusAttached);

        case Deleted:
          return ui.getString(Key.DeviceStatusDeleted);

        case FactoryResetRequested:
          return ui.getString(Key.DeviceStatusFactoryResetRequested);

        case NewFirmwareBoot:
          return ui.getString(Key.DeviceStatusNewFirmwareBoot);

        case RestartRequested:
          return ui.getString(Key.DeviceStatusRestartRequested);

        case New:
          return ui.getString(Key.DeviceStatusNew);

        case EsimProvisioning:
          return ui.getString(Key.DeviceStatusEsimProvisioning);

        case Locked:
          return ui.getString(Key.DeviceStatusLocked);

        default:
      }
    }

    return ui.getString(Key.DeviceStatusUnknown);
  }

  private String sessionStatusString(Accessor ui, String operator)
  {
    switch (sessionStatus)
    {
      case Connecting:
        return ui.getString(Key.DeviceStatusConnecting);
      case Authenticating:
        return ui.getString(Key.DeviceStatusAuthenticating);
      case Starting:
        return ui.getString(Key.DeviceStatusStarting);
      case Disconnecting:
        return ui.getString(Key.DeviceStatusDisconnecting);
      case AuthenticationFailure:
        return ui.getString(Key.DeviceStatusAuthenticationFailure);
      case FactoryResetRequest:
        return ui.getString(Key.DeviceStatusFactoryResetRequest);
      case FactoryResetRequestFailed:
        return ui.getString(Key.DeviceStatusFactoryResetRequestFailed);
      case FactoryResetRequested:
        return ui.getString(Key.DeviceStatusFactoryResetRequested);
      case ShareableKeyRequest:
        return ui.getString(Key.DeviceStatusShareableKeyRequest);
      case ShareableKeyError:
        return ui.getString(Key.DeviceStatusShareableKeyError);
      case ShareableKeySet:
        return ui.getString(Key.DeviceStatusShareableKeySet);
      case AwaitingDeviceStartUp:
        return ui.getString(Key.DeviceStatusAwaitingStartUp);
      case ReadyForUse:
        return readyForUseString(ui, operator);
      case AwaitingOperatorAssignment:
        return ui.getString(Key.DeviceStatusAwaitingOperatorAssignment);
      case ReassigningOperator:
        if (operator == null)
        {
          return ui.formatString(Key.DeviceStatusReassigningOperatorUnknown);
        }
        else
        {
          return ui.formatString(Key.DeviceStatusReassingingOperator, DeviceOperatorNames.toString(operator, ui));
        }
      case Error:
        return ui.getString(Key.DeviceStatusSessionError);
      case IncompatibleVersion:
        return ui.getString(Key.DeviceStatusSessionIncompatibleVersion);
      case LockFailed:
        // LockFailed reuses the wrong-basestation message rather than having its own key.
        return ui.getString(Key.DeviceStatusWrongBasestation);
      case RequestAtBaseState:
        return ui.getString(Key.DeviceStatusRequestAtBaseState);
      case RequestInFieldState:
        return ui.getString(Key.DeviceStatusRequestInFieldState);
      case Associating:
        return ui.getString(Key.DeviceStatusAssociating);
      case AssociateError:
        return ui.getString(Key.DeviceStatusAssociateError);
      case Associated:
        return ui.getString(Key.DeviceStatusAssociated);
      case UnknownDeviceState:
        return ui.getString(Key.DeviceStatusUnknownDeviceState);
      case DeviceShuttingDown:
        return ui.getString(Key.DeviceStatusDeviceShuttingDown);
      case FindingFiles:
        return ui.getString(Key.DeviceStatusFindingFiles);
      case FindingFilesError:
        return ui.getString(Key.DeviceStatusFindingFilesError);
      case OutOfSpace:
        return ui.getString(Key.DeviceStatusOutOfSpace);
      case OutOfSpaceSelfService:
        return ui.getString(Key.DeviceStatusOutOfSpaceSelfService);
      case BrokenFileSpace:
        return ui.getString(Key.DeviceStatusBrokenFileSpace);
      case DownloadsFailed:
        return ui.getString(Key.DeviceStatusDownloadsFailed);
      case DownloadsFailedSelfService:
        return ui.getString(Key.DeviceStatusDownloadsFailedSelfService);
      case GeneratingCryptoKey:
        return ui.getString(Key.DeviceStatusGeneratingCryptoKey);
      case SendingCryptoKey:
        return ui.getString(Key.DeviceStatusSendingCryptoKey);
      case SendingCodecSettings:
        return ui.getString(Key.DeviceStatusSendingCodecSettings);
      case SendingAssignedOperator:
        return ui.getString(Key.DeviceStatusSendingAssignedOperator);
      case SendingShortId:
        return ui.getString(Key.DeviceStatusSendingShortId);
      case ReadingSdCardIds:
        return ui.getString(Key.DeviceStatusReadingSdCardIds);
      case SendingTimeZone:
        return ui.getString(Key.DeviceStatusSendingTimeZone);
      // For Download, SendingUpgradeImage and Upgrading, a null detail object breaks out of the
      // switch, and the method then returns the diagnostic string below.
      case Download:
        if (downloadStatus != null)
          return downloadStatus.deviceStatusString(ui);
        break;
      case SynchronisingClock:
        return ui.getString(Key.DeviceStatusSynchronisingClock);
      case SteppingClock:
        return ui.getString(Key.DeviceStatusSteppingClock);
      case SendingUpgradeImage:
        if (deviceImageDescription != null)
          return deviceImageDescription.deviceSendingStatusString(ui);
        break;
      case UpgradeImageSent:
        return ui.getString(Key.DeviceStatusUpgradeImageSent);
      case Upgrading:
        if (upgradeStatus != null)
          return upgradeStatus.toString(ui);
        break;
      case UpgradeRequested:
        return ui.getString(Key.DeviceStatusUpgradeRequested);
      case UpgradeQueued:
        return ui.getString(Key.DeviceStatusUpgradeQueued);
      case NewFirmwareBoot:
        return ui.getString(Key.DeviceStatusNewFirmwareBoot);
      case UpgradeComplete:
        return ui.getString(Key.DeviceStatusUpgradeComplete);
      case ProcessingCompletedDownloads:
        return ui.getString(Key.DeviceStatusProcessingCompletedDownloads);
      case Saving:
        return ui.getString(Key.DeviceStatusSaving);
      case Recovery:
        return ui.getString(Key.DeviceStatusRecovery);
      case UpgradeRequestFailed:
        return ui.getString(Key.DeviceStatusUpgradeRequestFailed);
      case ManagedByAnotherBasestation:
        if (this.basestationHost == null)
          return ui.getString(Key.DeviceStatusWrongBasestation);
        else
          return ui.formatString(Key.DeviceStatusManagedByBasestation, this.basestationHost);
      case CannotConnectTunnel:
        return ui.getString(Key.DeviceStatusCannotConnectTunnel);
      case AwaitingTunnelPort:
        return ui.getString(Key.DeviceStatusAwaitingTunnelPort);
      case InUseConnected:
        if (operator == null)
          return ui.getString(Key.DeviceStatusIdleInUseUnknown);
        else
          return ui.formatString(Key.DeviceStatusIdleInUse, DeviceOperatorNames.toString(operator, ui));
      case AwaitingRecordingCompletion:
        return ui.getString(Key.DeviceStatusAwaitingRecordingCompletion);
      case BookmarkedRecordingInProgress:
        return ui.getString(Key.DeviceStatusBookmarkedRecordingInProgress);
      case CompletingDownloads:
        return ui.getString(Key.DeviceStatusCompletingDownloads);
      case Streaming:
        return ui.getString(Key.DeviceStatusStreaming);
      case AllocatedUnassigned:
        return ui.formatString(Key.DeviceStatusAllocatedUnassigned, DeviceOperatorNames.toString(operator, ui));
      case ServiceRequired:
        return ui.getString(Key.DeviceServiceRequiredStatus);
      case RoamingOffloadOnlyIncompatible:
        return ui.getString(Key.DeviceStatusOffloadRoamingIncompatible);
      case RoamingOffloadOnlyIsolated:
        return ui.getString(Key.DeviceStatusOffloadRoamingIsolated);
      case EsimProvisioning:
        return ui.getString(Key.DeviceStatusEsimProvisioning);
      case EsimProvisioningSuccess:
        return ui.getString(Key.DeviceStatusEsimProvisioningSuccess);
      case EsimProvisioningFailure:
        return ui.getString(Key.DeviceStatusEsimProvisioningFail);
      case RestartRequest:
        return ui.getString(Key.DeviceStatusRestartRequest);
      case RestartRequestFailed:
        return ui.getString(Key.DeviceStatusRestartRequestFailed);
      case RestartRequested:
        return ui.getString(Key.DeviceStatusRestartRequested);
      case MaintenanceRequired:
        return ui.getString(Key.DeviceMaintenanceRequiredStatus);
      case Untrusted:
        return ui.getString(Key.DeviceStatusUntrusted);
    }

    // Embeds this object's debug toString, so the raw field values appear in the UI text.
    return "!Unexpected status " + this;
  }

  /**
   * Public, so callers can render a remote status even when statusType is not Remote. InUse and
   * InUseConnected share the same wording. New, OffloadRoaming and the four Esim values have no
   * case and, like a null status, fall through to the unknown text.
   */
  public String remoteSimpleStatusString(Accessor ui, String operator)
  {
    if (remoteSimpleWebStatus != null)
    {
      switch (remoteSimpleWebStatus)
      {
        case Unknown:
          return ui.getString(Key.DeviceStatusUnknown);
        case InUse:
          if (operator == null)
            return ui.getString(Key.DeviceStatusInUseUnknown);
          else
            return ui.formatString(Key.DeviceStatusInUse, DeviceOperatorNames.toString(operator, ui));
        case InUseConnected:
          if (operator == null)
            return ui.getString(Key.DeviceStatusInUseUnknown);
          else
            return ui.formatString(Key.DeviceStatusInUse, DeviceOperatorNames.toString(operator, ui));
        case Unassigned:
          return ui.getString(Key.DeviceStatusAwaitingOperatorAssignment);
        case Ready:
          return readyForUseString(ui, operator);
        case Error:
          return ui.getString(Key.DeviceStatusError);
        case Unavailable:
          return ui.getString(Key.DeviceStatusUnavailable);
        case UpgradeComplete:
          return ui.getString(Key.DeviceStatusUpgradeComplete);
        case UnconfiguredDevice:
          return ui.getString(Key.DeviceStatusUnconfigured);
        case Downloading:
          return ui.getString(Key.DeviceStatusDownloading);
        case Deleted:
          return ui.getString(Key.DeviceStatusDeleted);
        case Busy:
          return ui.getString(Key.DeviceStatusBusy);
        case Allocated:
          return ui.getString(Key.DeviceStatusAllocated);
        case ServiceRequired:
          return ui.getString(Key.DeviceServiceRequiredStatus);
        case MaintenanceRequired:
          return ui.getString(Key.DeviceMaintenanceRequiredStatus);
      }
    }

    return ui.getString(Key.DeviceStatusUnknown);
  }

  /**
   * Maps the internal status to the web API's form. In Remote mode the stored value is returned as
   * is. The LegacyUpgrade type has no case and reports Error.
   */
  public SimpleWebStatus getSimpleWebStatus()
  {
    synchronized (sync)
    {
      switch (statusType)
      {
        case Disconnected:
          if (disconnectedStatus == null)
          {
            return SimpleWebStatus.Unknown;
          }

          switch (disconnectedStatus)
          {
            case WrongBasestation:
            case WrongKey:
            case Locked:
              return SimpleWebStatus.Unavailable;

            case InUse:
              return SimpleWebStatus.InUse;

            case Deleted:
              return SimpleWebStatus.Deleted;

            case Unconfigured:
              return SimpleWebStatus.UnconfiguredDevice;

            case DiscoveredWithoutData:
            case FactoryResetRequested:
            case NewFirmwareBoot:
            case RestartRequested:
              return SimpleWebStatus.Busy; // Even though it's off-line, show a busy state. Once it returns as "not
                                           // associated", the UI will show it's actual state

            case New:
              return SimpleWebStatus.New;

            case EsimProvisioning:
              return SimpleWebStatus.EsimProvisioning;

            // NotAssociated is the only current reason without its own case, so it maps to Error
            // here.
            default:
              return SimpleWebStatus.Error;
          }

        case Remote:
          return remoteSimpleWebStatus;

        case Session:
          if (sessionStatus == null)
          {
            return SimpleWebStatus.Unknown;
          }

          // Session states without a case, such as AuthenticationFailure, OutOfSpace, Recovery,
          // DeviceShuttingDown or IncompatibleVersion, map to Error.
          switch (sessionStatus)
          {
            case Connecting:
            case Authenticating:
            case Starting:
            case Disconnecting:
            case SendingUpgradeImage:
            case UpgradeImageSent:
            case FindingFiles:
            case GeneratingCryptoKey:
            case SendingCryptoKey:
            case SendingCodecSettings:
            case SendingAssignedOperator:
            case SendingShortId:
            case ReadingSdCardIds:
            case SendingTimeZone:
            case SynchronisingClock:
            case SteppingClock:
            case FactoryResetRequest:
            case FactoryResetRequested:
            case ReassigningOperator:
            case Saving:
            case ProcessingCompletedDownloads:
            case RequestAtBaseState:
            case RequestInFieldState:
            case ShareableKeyRequest:
            case ShareableKeySet:
            case AwaitingDeviceStartUp:
            case Associating:
            case Associated:
            case UnknownDeviceState:
            case CompletingDownloads:
            case AwaitingTunnelPort:
            case RestartRequest:
            case RestartRequested:
              return SimpleWebStatus.Busy;

            case ReadyForUse:
              return SimpleWebStatus.Ready;

            case AwaitingOperatorAssignment:
              return SimpleWebStatus.Unassigned;

            case Upgrading:
            case UpgradeQueued:
            case UpgradeRequested:
            case NewFirmwareBoot:
              return SimpleWebStatus.Busy;

            // Download takes its web value from the DownloadStatus detail and falls back to Busy
            // when none is stored.
            case Download:
              if (downloadStatus != null)
                return downloadStatus.getSimpleWebStatus();
              else
                return SimpleWebStatus.Busy;

            case ManagedByAnotherBasestation:
            case LockFailed:
            case Untrusted:
              return SimpleWebStatus.Unavailable;

            case BookmarkedRecordingInProgress:
            case AwaitingRecordingCompletion:
            case InUseConnected:
            case Streaming:
              return SimpleWebStatus.InUseConnected;

            case UpgradeComplete:
              return SimpleWebStatus.UpgradeComplete;

            case AllocatedUnassigned:
              return SimpleWebStatus.Allocated;

            case ServiceRequired:
              return SimpleWebStatus.ServiceRequired;

            case RoamingOffloadOnlyIsolated:
            case RoamingOffloadOnlyIncompatible:
              return SimpleWebStatus.OffloadRoaming;

            case EsimProvisioning:
              return SimpleWebStatus.EsimProvisioningConnected;

            case EsimProvisioningSuccess:
              return SimpleWebStatus.EsimProvisioningSuccess;

            case EsimProvisioningFailure:
              return SimpleWebStatus.EsimProvisioningFail;

            case MaintenanceRequired:
              return SimpleWebStatus.MaintenanceRequired;

            default:
              return SimpleWebStatus.Error;
          }

        default:
          return SimpleWebStatus.Error;
      }
    }
  }

  /**
   * Replaces the download detail only while one is already held; otherwise it returns false and
   * changes nothing. The replacement goes through setDownloadStatus, so the session is reset to
   * Download and the listener fires.
   */
  public boolean amendDownloadStatus(DownloadStatus newDownloadStatus)
  {
    synchronized (sync)
    {
      if (downloadStatus != null)
      {
        this.setDownloadStatus(newDownloadStatus);
        return true;
      }
    }

    return false;
  }

  /**
   * Returns null when no download detail is held, so callers must handle a missing percentage.
   */
  public Integer getTotalPercentDownloaded()
  {
    synchronized (sync)
    {
      if (downloadStatus != null)
      {
        return downloadStatus.getTotalPercentDone();
      }
    }

    return null;
  }

  /**
   * Shared by the ReadyForUse session state and the Ready remote status so that both read the same
   * way.
   */
  private String readyForUseString(Accessor ui, String operator)
  {
    if (operator == null)
    {
      return ui.getString(Key.DeviceStatusReadyForUseUnknown);
    }
    else
    {
      return ui.formatString(Key.DeviceStatusReadyForUse, DeviceOperatorNames.toString(operator, ui));
    }
  }

  /**
   * Accepts a null status and returns the unknown text for it, without the recording, notes or
   * service-required wrappers.
   */
  public static String toString(DeviceStatus status, boolean recording, String notes, String operator, Accessor ui, boolean serviceRequired)
  {
    if (status == null)
    {
      return ui.getString(Key.DeviceStatusUnknown);
    }
    else
    {
      return status.toString(ui, recording, notes, operator, serviceRequired);
    }
  }

  /**
   * Clears a stale status left from before a connection loss. Only statuses that report the device
   * absent are considered, and of those, Unknown, InUse, InUseConnected and Deleted are kept.
   * Checked case by case, the only statuses that can reach the reset are the disconnected reasons
   * FactoryResetRequested, NewFirmwareBoot and RestartRequested, which all map to Busy.
   */
  public void resetIfExpired(java.time.Instant expiry)
  {
    if (!isDevicePresent())
    {
      switch (getSimpleWebStatus())
      {
        case Unknown:
        case InUse:
        case InUseConnected:
        case Deleted:
          return; // Device is in a known, non-transient state

        default:
          // isBefore is strict: a status stamped even one millisecond before expiry is reset,
          // while one stamped exactly at expiry is kept. The reset passes a null reason with
          // noSession true and devicePresent false, which always reaches restoreDisconnectedStatus
          // and notifies, so the web status becomes Unknown.
          if (lastUpdate.isBefore(expiry))
          {
            // Reset this status to Unknown
            updateDisconnectedStatus(null, true, false, true);
          }
          break;
      }
    }
  }
}
