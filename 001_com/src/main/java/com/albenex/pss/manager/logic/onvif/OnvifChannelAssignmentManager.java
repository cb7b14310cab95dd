/*
 * Keeps an in-memory list of channel blocks that mirrors the RTSP outputs and output IPs stored in
 * settings, and hands the placing of devices or operators in those blocks to an assignment driver
 * chosen by the assignment mode. initialise has to run first: it creates the driver, loads the
 * per-block and device-mode values, rebuilds the blocks from settings and starts two background
 * tasks. Device updates, operator updates, synchronisation and the hourly cleanup all change
 * blocks under changeLock and only raise a dirty flag. Every five seconds the save task checks
 * that flag, copies the blocks under the lock and writes settings outside it. New blocks are
 * created on demand according to the multi-device and fill modes, bounded by maxBlocks.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.model.AuditSession;
import com.albenex.pss.manager.model.Device;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.model.SettingsController;
import com.albenex.pss.manager.model.monitor.OnvifAutoChannelAssignmentSpaceWarning;
import com.albenex.pss.manager.model.monitor.OnvifAutoChannelAssignmentStartupFailedWarning;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.util.Log;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.ThreadUtil;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.TimerTask;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.stream.Collectors;

/**
 * This class is responsible for assigning ONVIF channels to devices or PSS operators.
 * It will also clean up devices[operators] on a fixed interval such that the ONVIF outputs are locked for sometime before
 * ultimately allowing their reuse.
 * <p>
 * It basically manages a List of {@link OnvifAssignedChannelBlock} which contain RTSP Output Channels corresponding
 * to either a device or operator.
 * <p>
 * This class is only active/used when {@link Settings#isRtspAutoChannelAssignmentEnabled()} is true - otherwise it
 * does nothing.
 */
public class OnvifChannelAssignmentManager implements PssServerListener.DeviceListener {
    private static final Log LOG = Log.makeLog();
    private Logic logic;
    private Settings.RtspChannelAssignmentMode assignmentMode;
    private Settings.RtspMultiDeviceMode deviceMode;
    private Settings.RtspBlockExpansionMode expansionMode;
    private Settings.RtspBlockFillMode fillMode;
    private int maxChannelsPerBlock;  // configured max
    private int rtspDelayedDeassignLimitDays; // how many days to lock the unassigned channels before re-using
    /**
     * Total output limit from settings; in OFF device mode it sizes the single block and its IP
     * channel range.
     */
    private int maxChannelsLimit;
    /**
     * Zero means no block limit, so checks against it must treat zero as unbounded.
     */
    private int maxBlocks;
    private List<OnvifAssignedChannelBlock> managedBlocks; // stored configuration
    private AssignmentDriver assignmentDriver;
    /**
     * Guards managedBlocks, every driver call that changes them and needsToSaveConfiguration.
     */
    private final Object changeLock = new Object();
    /**
     * Serialises settings writes so that two saves never update settings at the same time.
     */
    private final Object saveLock = new Object();
    /**
     * The most recent no-space warning, kept so that it can be cleared before a new one is issued
     * or when initialise runs again.
     */
    private OnvifAutoChannelAssignmentSpaceWarning spaceWarning;
    private ScheduledExecutorService saveExecutorService;
    private ScheduledExecutorService channelCleanupExecutorService;
    /**
     * Dirty flag, only written under changeLock; checkSaveConfiguration reads it and resets it.
     */
    private boolean needsToSaveConfiguration;

    /**
     * The lock period and the fill, expansion and assignment modes are read once here and are
     * fixed for the life of this instance. A block limit of zero or less means no limit and is
     * stored as zero.
     */
    public OnvifChannelAssignmentManager(Logic logic) {
        this.logic = logic;
        int blockLimit = logic.getSettings().getRtspMaxBlockLimit();
        // A configured limit of -3, for example, becomes 0, meaning no limit.
        this.maxBlocks = blockLimit > 0 ? blockLimit : 0;
        managedBlocks = new ArrayList<>();
        fillMode = logic.getSettings().getRtspBlockFillMode();
        expansionMode = logic.getSettings().getRtspBlockExpansionMode();
        assignmentMode = logic.getSettings().getRtspChannelAssignmentMode();
        rtspDelayedDeassignLimitDays = logic.getSettings().getRtspDelayedDeassignLimitDays();
    }

    /**
     * The driver is built from deviceMode and maxChannelsPerBlock as they are at the moment of the
     * call. initialise loads those fields from settings before its first call.
     */
    AssignmentDriver getAssignmentDriver() {
        AssignmentDriver driver = null;
        switch (assignmentMode) {
            case ASSIGNED_OPERATOR:
                driver = new OperatorAssignmentDriver(this, assignmentMode, deviceMode, maxChannelsPerBlock);
                break;
            case VISIBLE_DEVICE:
            case CONNECTED_VISIBLE_DEVICE:
                driver = new DeviceAssignmentDriver(this, assignmentMode, deviceMode, maxChannelsPerBlock);
                break;
        }
        // Null if the assignment mode matches none of the three cases.
        return driver;
    }

    Settings.RtspChannelAssignmentMode getAssignmentMode() {
        return assignmentMode;
    }

    Settings.RtspMultiDeviceMode getDeviceMode() {
        return deviceMode;
    }

    /**
     * Stops both background tasks at once and nulls them so a later initialiseExecutors call can
     * create them again.
     */
    public void shutdown() {
        if (saveExecutorService != null) {
            saveExecutorService.shutdownNow();
            saveExecutorService = null;
        }
        if (channelCleanupExecutorService != null) {
            channelCleanupExecutorService.shutdownNow();
            channelCleanupExecutorService = null;
        }
    }

    /**
     * Initialise the IP/channel associations based on the existing settings.
     */
    public boolean initialise() {
        boolean modifiedConfiguration = false;
        // The driver is created only on the first call and later calls reuse it, so it keeps the
        // device mode and channel count read at that time.
        if (assignmentDriver == null) {
            maxChannelsPerBlock = logic.getInitSettings().getRtspOutputsPerIp();
            deviceMode = logic.getSettings().getRtspMultiDeviceMode();
            assignmentDriver = getAssignmentDriver();
        }
        // Clears blocks, driver state and any old space warning before the enabled check, so a
        // disabled setting leaves nothing managed.
        managedBlocks.clear();
        assignmentDriver.clear();
        if (spaceWarning != null) {
            logic.clearWarning(spaceWarning);
        }
        if (!logic.getSettings().isRtspAutoChannelAssignmentEnabled()) {
            // don't manage anything
            return false;
        }
        // Preallocation needs a finite number of blocks; with no limit the startup-failed warning
        // is raised and nothing is managed.
        if (expansionMode == Settings.RtspBlockExpansionMode.PREALLOCATE && maxBlocks == 0) {
            issueStartupFailedWarning();
            return false;
        }

        // The background tasks start only once auto-assignment is known to be enabled; repeat
        // calls leave the running tasks in place.
        initialiseExecutors();

        // building local copies to prevent changes while looking at multiple properties
        Settings settings = logic.getSettings().get();
        maxChannelsPerBlock = settings.getRtspOutputsPerIp();
        deviceMode = settings.getRtspMultiDeviceMode();
        maxChannelsLimit = settings.getMaxRtspOutputs();
        List<RtspOutput> outputs = new ArrayList<>(settings.getRtspOutputs());
        List<RtspOutputIp> outputIps = new ArrayList<>(settings.getRtspOutputIps());
        // Example: 4 blocks of 8 channels gives 32 slots; with 20 stored outputs, count is 12 and
        // the loop appends 12 nulls (count 11 down to 0).
        if (expansionMode == Settings.RtspBlockExpansionMode.PREALLOCATE &&
            outputs.size() < maxBlocks * maxChannelsPerBlock &&
            deviceMode != Settings.RtspMultiDeviceMode.OFF) {
            int count = maxBlocks * maxChannelsPerBlock - outputs.size();
            // pad with empty entries up to the preallocated size
            while (--count >= 0) {
                outputs.add(null);
            }
        }

        // OFF builds its one block here; every other mode hands the padded outputs to the
        // multi-mode initialiser.
        switch (deviceMode) {
            case OFF:
                initialiseOutputsForMultiModeOff(settings, outputs);
                break;
            default:
                OnvifManagedMultiModeInitialiser initialiser = getMultiModeInitialiser();
                modifiedConfiguration = initialiser.initialise(modifiedConfiguration, settings, outputs, outputIps);
        }
        // True only when the multi-mode initialiser reports a change that needs saving; the OFF
        // path always returns false.
        return modifiedConfiguration;
    }

    /**
     * A new initialiser each call, given this manager's own block list and driver so it fills them
     * in place.
     */
    OnvifManagedMultiModeInitialiser getMultiModeInitialiser(){
        return new OnvifManagedMultiModeInitialiser(logic, this, assignmentDriver, managedBlocks, maxBlocks, maxChannelsPerBlock);
    }

    /**
     * Saving runs with a fixed delay, starting after five seconds, so a slow save pushes back the
     * next check. Cleanup runs hourly at a fixed rate, starting at once. The null checks make
     * repeat calls harmless.
     */
    void initialiseExecutors(){
        if (saveExecutorService == null){
            saveExecutorService = ThreadUtil.newSingleThreadScheduledExecutor("onvif-channel-save", 0, true, false);
            saveExecutorService.scheduleWithFixedDelay(new TimerTask() {
                @Override
                public void run() {
                    checkSaveConfiguration();
                }
            }, 5, 5, TimeUnit.SECONDS);
        }
        if (channelCleanupExecutorService == null){
            channelCleanupExecutorService = ThreadUtil.newSingleThreadScheduledExecutor("onvif-channel-assignment", 0, true, false);
            channelCleanupExecutorService.scheduleAtFixedRate(new TimerTask() {
                @Override
                public void run() {
                    checkUnassignmentsForRemoval();
                }
            }, 0, 1, TimeUnit.HOURS);
        }
    }

    /**
     * Loads every stored output into one block in stored order so that channel positions are kept.
     */
    void initialiseOutputsForMultiModeOff(Settings settings, List<RtspOutput> outputs){
        // An empty list creates no block here; getNextChannelBlock creates it later when needed.
        if (outputs.size() > 0) {
            // add one big block
            OnvifAssignedChannelBlock block = getNewOnvifChannelBlock();
            managedBlocks.add(block);
            for (RtspOutput output : outputs) {
                if (output != null) {
                    // clear down assignments not used by the assignment mode
                    switch (assignmentMode) {
                        case ASSIGNED_OPERATOR:
                            output.setDevice(null);
                            break;
                        case VISIBLE_DEVICE:
                        case CONNECTED_VISIBLE_DEVICE:
                            output.setOperator(null);
                            break;
                    }
                }
                // Nulls and outputs with neither a device nor an operator stay as empty slots,
                // keeping the later outputs at their channel positions.
                block.addOutput((output != null && (output.isDeviceOutput() || output.isOperatorOutput())) ?
                    output : null);

                if (output != null) {
                    // The output is already in the block when the driver reports no room; outputs
                    // after it are not loaded and the space warning is raised.
                    boolean fits = assignmentDriver.initAddOutput(output);
                    if (!fits) {
                        issueNoSpaceWarning();
                        // stop adding further outputs
                        break;
                    }
                }
            }

            // add ip always so can determine public IP easily.
            block.outputIp = new RtspOutputIp(settings.getPublicWebUri().orElse(""), "", 0, outputs.size() - 1, "");
        }
    }

    /**
     * Checks if there has been any changes  made, and saves the configuration if so.
     */
    void checkSaveConfiguration() {
        List<RtspOutput> outputs = null;
        List<RtspOutputIp> outputIps = null;
        boolean save;
        synchronized (changeLock) {
            // The flag is read and reset and the snapshot is taken together under changeLock, so
            // any change after the copy raises the flag again and is saved on the next run. The
            // slower settings write happens outside that lock.
            save = needsToSaveConfiguration;
            needsToSaveConfiguration = false;
            if (save) {
                outputs = new ArrayList<>();
                outputIps = new ArrayList<>();
                copyConfiguration(outputs, outputIps);
            }
        } // changeLock
        if (save) {
            saveConfiguration(outputs, outputIps);
        }
    }

    /**
     * Re-processes devices/operators whose outputs have been unassigned for longer than the lock period so that
     * their outputs can be re-used.
     */
    void checkUnassignmentsForRemoval() {
        // Throwable is caught because an exception escaping a scheduleAtFixedRate task would stop
        // all its later runs.
        try {
            // zero indicates no cleanup required
            if (rtspDelayedDeassignLimitDays == 0) {
                return;
            }

            synchronized (changeLock) {
                List<RtspOutput> outputs = new ArrayList<>();
                List<RtspOutputIp> outputIps = new ArrayList<>();
                // Iterates over copies, so driver updates that change the blocks cannot disturb
                // the loop.
                copyConfiguration(outputs, outputIps);
                boolean save = false;
                for (RtspOutput output : outputs) {
                    if (output == null) {
                        continue;
                    }
                    // if the output is not unassigned, nothing to do.
                    if (output.getLockedTimeStamp() == null) {
                        continue;
                    }
                    // only un-assigned output if need to
                    if (!output.isLocked(rtspDelayedDeassignLimitDays)) {
                        continue;
                    }
                    // Re-runs the driver's update for the owner of the output; any true result
                    // marks the configuration for saving.
                    if (output.isOperatorOutput()) {
                        save |= assignmentDriver.operatorUpdated(output.getOperator());
                    } else {
                        save |= assignmentDriver.deviceUpdated(output.getDevice());
                    }
                }
                needsToSaveConfiguration |= save;
            } // changeLock
        } catch (Throwable ex) {
            LOG.error(ex, "Error processing channels for cleanup.");
        }
    }

    void issueNoSpaceWarning() {
        // Replaces the existing warning rather than adding a second one.
        if (spaceWarning != null) {
            logic.clearWarning(spaceWarning);
        }
        spaceWarning = new OnvifAutoChannelAssignmentSpaceWarning();
        logic.addWarning(spaceWarning);
    }

    void issueStartupFailedWarning() {
        // This warning is not kept in a field, so initialise does not clear it.
        OnvifAutoChannelAssignmentStartupFailedWarning warning = new OnvifAutoChannelAssignmentStartupFailedWarning();
        logic.addWarning(warning);
    }

    /**
     * Called to keep the state in sync with the current statuses of the devices/operators
     */
    public void synchroniseWithDevices(boolean modifiedConfiguration) {
        // build ordered device list as per the assignment mode
        List<DeviceController> allDevices = logic.deviceLogic().getAllDevices();
        // Device modes order the devices as assigned-operator devices first, then connected ones,
        // then the rest. Because addFirst is used, each of the first two groups comes out
        // reversed: connected A then B gives B, A.
        LinkedList<Device> orderedDevices = new LinkedList<>();
        LinkedList<Device> assignedDevices = new LinkedList<>();
        for (final DeviceController dc : allDevices) {
            switch (assignmentMode) {
                case ASSIGNED_OPERATOR:
                    orderedDevices.addLast(dc.getDevice());
                    break;
                case VISIBLE_DEVICE:
                case CONNECTED_VISIBLE_DEVICE:
                    if (dc.getAssignedOperator() != null) {
                        assignedDevices.add(dc.getDevice());
                    } else if (dc.getDevice().getConnectedState().isConnected()){
                        orderedDevices.addFirst(dc.getDevice());
                    } else {
                        orderedDevices.addLast(dc.getDevice());
                    }
                    break;
            }
        }

        // move devices with an assigned operator to the top:
        if (!assignedDevices.isEmpty()) {
            assignedDevices.forEach(d -> {
                orderedDevices.addFirst(d);
            });
        }

        // get users/operators when assigning by operator
        List<PssUserOrGroup> operators = new ArrayList<>();
        // Operators are loaded only when assigning by operator; in the other modes the driver
        // receives an empty list.
        if (assignmentMode == Settings.RtspChannelAssignmentMode.ASSIGNED_OPERATOR) {
            // The read-only context is closed by try-with-resources even if the query throws.
            try (PssHibernateThreadContext ctxt = logic.getReadOnlyContext()) {
                operators = ctxt.db.pssUsersAndGroups.getPssUsersOrGroups(PssUserOrGroup.PssUserType.USER, true,
                    false, false,
                    PssUserOrGroup.SortBy.USERNAME, false);
            }
        }

        synchronized (changeLock) {
            // The caller's flag, for example initialise's result, is merged with the driver's own
            // result.
            modifiedConfiguration |= assignmentDriver.synchronize(orderedDevices, operators);
        }

        if (modifiedConfiguration) {
            synchronized (changeLock) {
                needsToSaveConfiguration = true;
            }
        }
    }

    /**
     * Stops at the first block that reports a state other than NONE; returns NONE if no block
     * holds the device. The block records any change in modified.
     */
    AssignmentDriver.AssignmentState removeOrLockDevice(Device device, AtomicBoolean modified) {
        AssignmentDriver.AssignmentState state = AssignmentDriver.AssignmentState.NONE;
        for (OnvifAssignedChannelBlock block : managedBlocks) {
            state = block.removeOrLockOutput(null, device, modified);
            if (state != AssignmentDriver.AssignmentState.NONE) {
                break;
            }
        }
        return state;
    }

    /**
     * Unlocks the output assigned to the device.
     */
    AssignmentDriver.AssignmentState unlockDevice(Device device) {
        AssignmentDriver.AssignmentState state = AssignmentDriver.AssignmentState.NONE;
        for (OnvifAssignedChannelBlock block : managedBlocks) {
            state = block.unlockOutput(null, device);
            if (state != AssignmentDriver.AssignmentState.NONE) {
                break;
            }
        }
        return state;
    }

    /**
     * Same first-match search, matching by operator only.
     */
    AssignmentDriver.AssignmentState unlockOperator(PssUserOrGroup operator) {
        AssignmentDriver.AssignmentState state = AssignmentDriver.AssignmentState.NONE;
        for (OnvifAssignedChannelBlock block : managedBlocks) {
            state = block.unlockOutput(operator, null);
            if (state != AssignmentDriver.AssignmentState.NONE) {
                break;
            }
        }
        return state;
    }

    /**
     * Removes or locks the output assigned to the operator.
     */
    public AssignmentDriver.AssignmentState removeOrLockOperator(PssUserOrGroup operator, AtomicBoolean modified) {
        AssignmentDriver.AssignmentState state = AssignmentDriver.AssignmentState.NONE;
        for (OnvifAssignedChannelBlock block : managedBlocks) {
            state = block.removeOrLockOutput(operator, null, modified);
            if (state != AssignmentDriver.AssignmentState.NONE) {
                break;
            }
        }
        return state;
    }

    /**
     * Flattens the blocks in order and keeps nulls as empty channels. Each copy holds only the
     * current mode's owner and the lock timestamp. Output IPs are copied only outside OFF mode,
     * because there the single IP is built from the public URI.
     */
    void copyConfiguration(List<RtspOutput> outputs, List<RtspOutputIp> outputIps) {
        managedBlocks.forEach(block -> {
            block.blockOutputs.forEach(output -> {
                if (output == null) {
                    outputs.add(null);
                } else {
                    switch (assignmentMode) {
                        case ASSIGNED_OPERATOR:
                            outputs.add(new RtspOutput(output.getOperator(), null, null, output.getLockedTimeStamp()));
                            break;
                        case VISIBLE_DEVICE:
                        case CONNECTED_VISIBLE_DEVICE:
                            outputs.add(new RtspOutput(null, output.getDevice(), null, output.getLockedTimeStamp()));
                            break;
                    }
                }
            });
            if (deviceMode != Settings.RtspMultiDeviceMode.OFF) {
                // A clone, so the saved settings do not share the block's IP object.
                outputIps.add(block.outputIp.clone());
            }
        });
    }

    /**
     * Settings are replaced with the full snapshot and recorded under the system audit session;
     * the settings lock is released by try-with-resources.
     */
    void saveConfiguration(List<RtspOutput> outputs, List<RtspOutputIp> outputIps) {
        synchronized (saveLock) {
            try (SettingsController.SettingsUpdateLock lockedSettings = logic.getSettings().lockForUpdate()) {
                Settings settings = lockedSettings.getNew();
                settings.setRtspOutputs(outputs);
                settings.setRtspOutputIps(outputIps);
                logic.settingsLogic().updateSettings(lockedSettings, AuditSession.SYSTEM);
            } // lock
        }
    }

    /**
     * The block number is the zero-based index of the new block and picks its channel range on the
     * preferred network interface.
     */
    RtspOutputIp buildDomainRtspOutputIp(int blockNo) throws Exception {
        RtspNetworkInterface networkInterface =
            OnvifRtspUtil.getRtspNetworkInterface(NetworkUtil.getPreferredBaseAddress());
        RtspOutputIpAdto outputIp =
            OnvifRtspUtil.buildRtspOutputIpAdto(networkInterface, maxChannelsPerBlock, blockNo);
        return new RtspOutputIp(outputIp.address, outputIp.mac, outputIp.assignedStart, outputIp.assignedEnd,
            outputIp.parentMac);
    }

    /**
     * Add a device/operator to the end of the block list if there is enough space, returns success.
     */
    boolean tryToAddOutput(Device device, PssUserOrGroup operator) {
        LOG.trace("Wants to add device : %s", device);

        OnvifAssignedChannelBlock nextBlock = getNextChannelBlock();
        try {
            // With no free block, OFF mode cannot grow and fails. Other modes create a block
            // unless the limit is reached; for example, maxBlocks 3 with 3 blocks gives false.
            if (nextBlock == null) {
                if (deviceMode == Settings.RtspMultiDeviceMode.OFF) {
                    // no space to add blindly
                    return false;
                }
                if (maxBlocks != 0 && managedBlocks.size() >= maxBlocks) {
                    // maximum number of blocks (e.g. domains) reached
                    return false;
                }
                nextBlock = createOnvifChannelBlock();
            }
            // With both arguments null, the call only makes sure a free block exists and reports
            // true.
            if (device != null || operator != null) {
                return assignmentDriver.tryToAdd(nextBlock, device, operator);
            }
            // not flagged to add, done.
            return true;
        } catch (Exception ex) {
            LOG.error(ex, "Problem adding device to streaming block");
            return false;
        }
    }

    /**
     * The IP is set up before the block is appended, so a failed creation leaves managedBlocks
     * unchanged.
     */
    OnvifAssignedChannelBlock createOnvifChannelBlock() throws Exception {
        // create new block
        OnvifAssignedChannelBlock block = getNewOnvifChannelBlock();

        switch (deviceMode) {
            case MULTI_DOMAIN:
                block.outputIp = buildDomainRtspOutputIp(managedBlocks.size());
                break;
            case MULTI_IP:
                // Passes the channel count including the new block's first channel; for example, 2
                // blocks of 8 give 17.
                block.outputIp = buildMultIpRtspOutputIp((managedBlocks.size() * maxChannelsPerBlock) + 1);
                if (block.outputIp == null) {
                    throw new Exception("No further output ip available.");
                }
                break;
        }
        // fill the block with nulls that we will add devices/operators over
        for (int i = 0; i < maxChannelsPerBlock; i++) {
            block.addOutput(null);
        }
        managedBlocks.add(block);
        return block;
    }

    /**
     * Asks the utility for the full IP list given the current blocks. A list no longer than the
     * current one means no new IP is available, and null is returned.
     */
    private RtspOutputIp buildMultIpRtspOutputIp(int channelCount) {
        Settings settings = logic.getSettings().get();
        List<RtspOutputIpAdto> current =
            managedBlocks.stream().map(block -> new RtspOutputIpAdto(block.outputIp)).collect(Collectors.toList());
        try {
            List<RtspOutputIpAdto> latest = OnvifRtspUtil.getRtspLatestOutputIps(0, settings, channelCount,
                current, logic.getInitSettings().getRtspOutputsPerIp(),
                logic.getInitSettings().getRtspIpMappings());
            if (latest.size() <= current.size()) {
                return null;
            }
            // we only need the new ip.
            RtspOutputIpAdto adto = latest.get(current.size());
            return new RtspOutputIp(adto.address,
                adto.mac, adto.assignedStart, adto.assignedEnd, adto.parentMac);
        } catch (Exception e) {
            LOG.error(e, "Problem determining output ip.");
            return null;
        }
    }

    /**
     * Returns null when no block has free channels, which tells tryToAddOutput to try creating
     * one.
     */
    OnvifAssignedChannelBlock getNextChannelBlock() {
        if (deviceMode == Settings.RtspMultiDeviceMode.OFF) {
            // OFF mode uses one block, created on first use and sized to the total output limit.
            if (managedBlocks.isEmpty()) {
                // lazy create initial block
                OnvifAssignedChannelBlock block = getNewOnvifChannelBlock();
                block.unallocatedChannels = maxChannelsLimit;
                block.outputIp = new RtspOutputIp(logic.getSettings().getPublicWebUri().orElse(""),
                    "", 0, maxChannelsLimit - 1, "");
                managedBlocks.add(block);
                return block;
            } else {
                OnvifAssignedChannelBlock block = managedBlocks.get(0);
                if (block.unallocatedChannels > 0) {
                    return block;
                }
            }
            return null;
        }
        switch (fillMode) {
            case FILL:
                // find first block with channels left on it.
                for (OnvifAssignedChannelBlock block : managedBlocks) {
                    if (block.unallocatedChannels > 0) {
                        return block;
                    }
                }
                break;
            // Strict comparison means ties go to the earliest block and full blocks are never
            // picked; free counts of 2, 5 and 5 select the second block.
            case BALANCED: {
                // find block with most unallocated channels
                OnvifAssignedChannelBlock mostUnallocatedBlock = null;
                int mostUnallocated = 0;
                for (OnvifAssignedChannelBlock block : managedBlocks) {
                    if (mostUnallocated < block.unallocatedChannels) {
                        mostUnallocatedBlock = block;
                        mostUnallocated = block.unallocatedChannels;
                    }
                }
                if (mostUnallocatedBlock != null) {
                    return mostUnallocatedBlock;
                }
            }
            break;
        }
        // Fill modes other than FILL and BALANCED also fall through to null.
        return null;
    }

    List<OnvifAssignedChannelBlock> getManagedBlocks() {
        // Returns the live list, so callers change this manager's blocks directly.
        return managedBlocks;
    }

    @Override
    public void deviceUpdated(DeviceController controller) {
        synchronized (changeLock) {
            // Ensuring access to values to be updated is always synchronised for consistency to the synchronising value
            // from these methods.
            Device device = controller.getDevice();
            needsToSaveConfiguration |= assignmentDriver.deviceUpdated(device);
        }
    }

    public void operatorsUpdated(List<PssUserOrGroup> operators) {
        // All operators are processed under one hold of changeLock, and any true result marks the
        // configuration for saving.
        synchronized (changeLock) {
            for (PssUserOrGroup operator : operators) {
                needsToSaveConfiguration |= assignmentDriver.operatorUpdated(operator);
            }
        }
    }

    OnvifAssignedChannelBlock getNewOnvifChannelBlock() {
        // Uses the current field values, so it gives correct blocks only after initialise has
        // loaded maxChannelsLimit and deviceMode.
        return new OnvifAssignedChannelBlock(maxChannelsLimit, rtspDelayedDeassignLimitDays, deviceMode);
    }
}
