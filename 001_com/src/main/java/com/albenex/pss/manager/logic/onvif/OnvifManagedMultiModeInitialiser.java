/*
 * Places RTSP outputs into channel blocks, each covering a contiguous range of output indices
 * taken from an output IP entry, and reports whether the saved configuration must be rewritten.
 * initialise first lets isConfigurationModified rebuild the output IP list when the first entry's
 * range size differs from maxChannelsPerBlock. assignOutputsToBlocks then fills one block per IP
 * entry. Outputs left outside every range are offered through the assignment driver to new blocks
 * from the manager. managedBlocks is the caller's list and is appended to in place. A maxBlocks of
 * zero means no block limit.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.RtspOutput;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.util.Log;

import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.stream.Collectors;

public class OnvifManagedMultiModeInitialiser {
    
    private static final Log LOG = Log.makeLog();

    private final Logic logic;
    private final OnvifChannelAssignmentManager manager;
    private final AssignmentDriver assignmentDriver;
    /**
     * Appended to by assignOutputsToBlocks. Its size is compared with maxBlocks to decide whether
     * more blocks may be made.
     */
    private final List<OnvifAssignedChannelBlock> managedBlocks;
    private final int maxBlocks;
    private final int maxChannelsPerBlock;
    private final int rtspOutputsPerIp;
    private final Map<String, String> mappings;

    public OnvifManagedMultiModeInitialiser(Logic logic, OnvifChannelAssignmentManager manager, AssignmentDriver assignmentDriver, 
            List<OnvifAssignedChannelBlock> managedBlocks, int maxBlocks, int maxChannelsPerBlock) {
        this.logic = logic;
        this.manager = manager;
        this.assignmentDriver = assignmentDriver;
        this.managedBlocks = managedBlocks;
        this.maxBlocks = maxBlocks;
        this.maxChannelsPerBlock = maxChannelsPerBlock;
        // Read once here, so later changes to the init settings are not seen by this instance.
        this.rtspOutputsPerIp = logic.getInitSettings().getRtspOutputsPerIp();
        this.mappings = logic.getInitSettings().getRtspIpMappings();
    }
    
    /**
     * Assign the outputs to blocks, creating new blocks for outputs that do not fit the existing ones
     * @param modifiedConfiguration
     * @param settings
     * @param outputs
     * @param outputIps
     * @return true if the configuration was modified
     */
    public boolean initialise(boolean modifiedConfiguration, Settings settings, List<RtspOutput>outputs, List<RtspOutputIp> outputIps) {

        int count = 0;  // number of channels assigned
        // isConfigurationModified only ever turns the flag on, so a true passed in by the caller
        // stays true.
        modifiedConfiguration = isConfigurationModified(modifiedConfiguration, settings, outputs, outputIps);
        
        // With more IP entries than allowed blocks, some entries get no block, so the
        // configuration must change.
        if (maxBlocks > 0 && maxBlocks < outputIps.size()) {
            modifiedConfiguration = true;
        }
        
        AtomicInteger blockOutputCount = new AtomicInteger(); // The number of outputs in a block.
        // Both count and blockOutputCount end equal to the number of range indices visited,
        // including slots past the end of outputs that were filled with empty entries.
        count = assignOutputsToBlocks(outputs, outputIps, blockOutputCount);
        
        // Adjust incoming block list with assigned channels - attempt to add more outputs
        if (count < outputs.size() && (maxBlocks == 0 || managedBlocks.size() < maxBlocks)) {
            // i is the number of outputs still to place. channels counts additions to the current
            // new block beyond its first.
            int i = outputs.size()-count, channels = 0;
            OnvifAssignedChannelBlock block = null;
            try {
                block = manager.createOnvifChannelBlock();
                modifiedConfiguration = true;
            }
            catch (Exception e) {
                LOG.error(e, "Problem creating new block.");
                return modifiedConfiguration;
            }
            while (i-- > 0) {
                boolean ok = false;
                // The next output index continues from where the range-based assignment stopped.
                RtspOutput output = outputs.get(blockOutputCount.intValue());
                if (output != null) {
                    ok = assignmentDriver.tryToAdd(block, output.getDevice(), output.getOperator());
                }
                else {
                    // A null output still asks for a slot, with no device or operator.
                    ok = assignmentDriver.tryToAdd(block, null, null);
                }
                if (ok) {
                    blockOutputCount.incrementAndGet();
                    // A split is considered only while outputs remain, so no empty trailing block
                    // is created.
                    if (i > 0) {
                        // Split outputs across blocks if required
                        if (channels+1 >= maxChannelsPerBlock) {
                            // At the block limit, the remaining outputs stay unplaced and are
                            // reported by the warning below.
                            if (maxBlocks > 0 && managedBlocks.size() == maxBlocks) {
                                break;
                            }
                            else {
                                channels = 0;
                                try {
                                    block = manager.createOnvifChannelBlock();
                                    modifiedConfiguration = true;
                                }
                                catch (Exception e) {
                                    LOG.error(e, "Problem creating new block.");
                                    return modifiedConfiguration;
                                }
                            }
                        }
                        else {
                            channels++;
                        }
                    }
                }
                else {
                    // If the driver refuses an output, placement stops and the rest count as
                    // unplaced.
                    break;
                }
            }
        }
        
        // After the warning the counter is set to outputs.size(), so a shortfall alone does not
        // mark the configuration modified below.
        if (blockOutputCount.intValue() < outputs.size()) {
            // Could not assign all outputs
            manager.issueNoSpaceWarning();
            blockOutputCount.set(outputs.size());
        }
        // True only when the ranges covered more slots than there are outputs. For example, 10
        // outputs in ranges 0..11 gives 12.
        modifiedConfiguration |= (blockOutputCount.intValue() != outputs.size());
        
        return modifiedConfiguration;
    }
    
    /**
     * Makes one block per IP entry, in list order, until maxBlocks is reached. Each block is given
     * the entry and the outputs at its inclusive range of indices. Returns the number of indices
     * visited.
     */
    int assignOutputsToBlocks(List<RtspOutput>outputs, List<RtspOutputIp> outputIps, AtomicInteger blockOutputCount) {
        int count = 0;  // number of channels assigned
        // Assign the outputs according to the hardware limits
        for (RtspOutputIp rtspOutputIp : outputIps) {
            if (maxBlocks > 0 && managedBlocks.size() == maxBlocks) {
                break;
            }
            OnvifAssignedChannelBlock block = manager.getNewOnvifChannelBlock();
            managedBlocks.add(block);
            block.outputIp = rtspOutputIp;
            for (int i = rtspOutputIp.getAssignedStart(); i <= rtspOutputIp.getAssignedEnd(); i++) {
                count++;
                if (i < outputs.size()) {
                    RtspOutput output = outputs.get(i);
                    if (output != null) {
                        // Clear the field not used by the assignment mode
                        switch (manager.getAssignmentMode()) {
                        case ASSIGNED_OPERATOR:
                            output.setDevice(null);
                            break;
                        case VISIBLE_DEVICE:
                        case CONNECTED_VISIBLE_DEVICE:
                            output.setOperator(null);
                            break;
                        default:
                            break;
                        }
                    }
                    // Outputs that are neither device nor operator outputs are stored as null but
                    // still take their slot, and initAddOutput is still called for them.
                    block.addOutput((output == null || (output.isDeviceOutput() || output.isOperatorOutput())) ? output : null);
                    blockOutputCount.incrementAndGet();
                    if (output != null) {
                        assignmentDriver.initAddOutput(output);
                    }
                }
                else {
                    // This block should be the last, empty output block
                    block.addOutput(null);
                    blockOutputCount.incrementAndGet();
                }
            }
        }
        return count;
    }
    
    /**
     * Check if the list of output IPs is out of date in the current saved configuration
     * @param modifiedConfiguration
     * @param settings
     * @param outputs
     * @param outputIps
     * @return true if the configuration was modified
     */
    boolean isConfigurationModified(boolean modifiedConfiguration, Settings settings, List<RtspOutput>outputs, List<RtspOutputIp> outputIps) {
        // Perform some block size checks based on external usage
        if (outputIps.size() > 0) {
            RtspOutputIp outputIp = outputIps.get(0);
            // Example: a range 0..7 gives 8 channels. Against a maxChannelsPerBlock of 4 this
            // marks the configuration modified, even if the rebuild below fails.
            int channelsInBlock = outputIp.getAssignedEnd()-outputIp.getAssignedStart()+1;
            if (channelsInBlock != maxChannelsPerBlock) {
                // Try to work out if reconfiguration will make a difference
                modifiedConfiguration = true;
                try {
                    List<RtspOutputIpAdto> currentOutputIps = null;
                    // MULTI_IP builds entries from local interface addresses, reusing current
                    // entries. The other mode builds numbered entries from the base interface's
                    // MAC.
                    if (manager.getDeviceMode() == Settings.RtspMultiDeviceMode.MULTI_IP) {
                        currentOutputIps = OnvifRtspUtil.getRtspLatestOutputIps(0, settings, outputs.size(), 
                                outputIps.stream().map(x -> new RtspOutputIpAdto(x)).collect(Collectors.toList()),
                                rtspOutputsPerIp, mappings);
                    }
                    else {
                        currentOutputIps = OnvifRtspUtil.getRtspLatestOutputDomains(0, settings, outputs.size(),
                                logic.getInitSettings().getRtspOutputsPerIp());
                    }
                    // The caller's list is replaced in place, so initialise works on the rebuilt
                    // ranges. If building throws, the clear is not reached and the old entries
                    // remain.
                    outputIps.clear();
                    outputIps.addAll(currentOutputIps.stream().map(
                            o -> new RtspOutputIp(o.address, o.mac, o.assignedStart, o.assignedEnd, o.parentMac)).collect(Collectors.toList()));
                }
                catch (Exception e) {
                    // The error is logged and not rethrown, and the method still returns true.
                    LOG.error(e, "Problem constructing output ip list");
                }
            }
        }
        return modifiedConfiguration;
    }
    
}
