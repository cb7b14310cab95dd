/*
 * Mirrors local device, dock controller and basestation state to the vault server on a thread the
 * constructor starts. The inner Replicator gets change callbacks, collects changed controllers in
 * dirty sets and wakes the thread. The thread then waits five seconds to batch further changes,
 * and sends only entries whose state differs from the last copy it sent. The first pass, and every
 * pass after a failure, sends a full snapshot of all objects instead. shutdown() unregisters the
 * listener and interrupts the thread, which ends it.
 */
package com.albenex.pss.manager.logic.vds;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.metadata.BasestationStateMetadata;
import com.albenex.pss.manager.metadata.DeviceStateMetadata;
import com.albenex.pss.manager.metadata.DockControllerStateMetadata;
import com.albenex.pss.manager.metadata.EstateStateMetadata;
import com.albenex.pss.manager.metadata.MetadataBuilder;
import com.albenex.pss.manager.model.Basestation;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsResponse;
import com.albenex.pss.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;

public class VdsEstateStateReplicator
{
    private static final Log LOG    = Log.makeLog();

    private Logic       logic;
    private Replicator  replicator;
    private Thread      thread = new Thread();

    public VdsEstateStateReplicator(Logic logic)
    {
        this.logic = logic;
        replicator = new Replicator();
        logic.addServerListener(replicator);
        thread = new Thread(replicator, "estate-replicator");
        thread.start();
    }

    public void shutdown()
    {
        logic.removeServerListener(replicator);
        replicator.kill();
        thread.interrupt();
    }

    private class Replicator implements Runnable, PssServerListener.DeviceListener, PssServerListener.DockControllerListener, PssServerListener.BasestationListener
    {
        /**
         * True for the first pass and after any error. The next pass then skips waiting, clears
         * the sent caches and sends everything.
         */
        private boolean                                         initial = true;
        /**
         * Set by change callbacks and cleared after the batching delay; guarded by the
         * Replicator's monitor.
         */
        private boolean                                         dirty;
        private boolean                                         killed;

        /**
         * Each object kind has a dirty set, filled by callbacks under the lock and swapped out by
         * the replicator thread. Each also has a cache of the last state sent, which only the
         * replicator thread touches.
         */
        private HashSet<DeviceController>                       dirtyDevices        = new HashSet<DeviceController>();
        private HashMap<DeviceController, DeviceStateMetadata>  sentDeviceInfo      = new HashMap<DeviceController, DeviceStateMetadata>();

        private HashSet<DockControllerController>                       dirtyDockControllers        = new HashSet<DockControllerController>();
        private HashMap<DockControllerController, DockControllerStateMetadata>  sentDockControllerInfo      = new HashMap<DockControllerController, DockControllerStateMetadata>();

        private HashSet<BasestationController>                         dirtyBasestations     = new HashSet<BasestationController>();
        private HashMap<BasestationController, BasestationStateMetadata>  sentBasestationInfo  = new HashMap<BasestationController, BasestationStateMetadata>();

        public void kill()
        {
            killed = true;
        }

        /**
         * Building and sending the message, and the 20 s error pause, happen outside the lock, so
         * callbacks never wait on the network.
         */
        public void run()
        {
            LOG.info("Starting estate replicator thread");

            while(true)
            {
                boolean error = false;
                try
                {
                    if(!initial)
                    {
                        waitForWakeup();
                    }
                    if(killed)
                    {
                        return;
                    }

                    // A message reporting itself empty is not sent and does not count as an error.
                    EstateStateMetadata message = buildReplicationMessage();
                    if(!message.isEmpty())
                    {
                        LOG.info("Sending estate replication message init:%s, dev:%s, dc:%s, bs:%s",
                                 initial,
                                 message.devices == null      ? 0 : message.devices.size(),
                                 message.dcs == null          ? 0 : message.dcs.size(),
                                 message.basestations == null ? 0 : message.basestations.size());
                        VdsResponse r = logic.getVdsClient().sendEstateState(message);
                        if(!r.isOk())
                        {
                            LOG.info("Error replicating estate state %s", r);
                        }
                        error = !r.isOk();
                    }
                    initial = false;
                }
                catch(InterruptedException e)
                {
                    LOG.info("Stopped estate replicator thread");
                    return;
                }
                catch(Throwable t)
                {
                    LOG.error(t, "Error creating estate replication");
                    error = true;
                }
                // Any failure, whether a rejected send or a thrown error, forces a full resend
                // after a 20 s pause. The sent caches were updated before sending, so a failed
                // send would otherwise lose those changes.
                if(error)
                {
                    initial = true;
                    try
                    {
                        Thread.sleep(20000);
                    }
                    catch(Throwable t)
                    {
                        LOG.info("Stopped estate replicator thread");
                        return;
                    }
                }
            }
        }

        private EstateStateMetadata buildReplicationMessage()
        {
            EstateStateMetadata message = new EstateStateMetadata();
            // full is true only for snapshot passes and left null for deltas; version is fixed at
            // 1.
            message.full = initial ? true : null;
            message.version = 1;

            MetadataBuilder builder = new MetadataBuilder();

            processDirtyDevices(message, builder);
            processDirtyDockControllers(message, builder);
            processDirtyBasestations(message, builder);

            return message;
        }

        private void processDirtyDevices(EstateStateMetadata msg, MetadataBuilder builder)
        {
            Collection<DeviceController> devices;
            // The lock is the same monitor as the synchronized callbacks, so a callback lands
            // either in the set taken now or in the fresh set for the next pass. In a snapshot
            // pass the dirty set is left in place: those devices are checked again next pass, and
            // the comparison drops any that are unchanged.
            synchronized(this)
            {
                if(initial)
                {
                    sentDeviceInfo.clear();
                    devices = new ArrayList<DeviceController>(logic.deviceLogic().getAllDevices());
                }
                else
                {
                    if(dirtyDevices.isEmpty())
                    {
                        // Returning here leaves msg.devices null; run()'s log line counts that as
                        // zero.
                        return;
                    }
                    devices = dirtyDevices;
                    dirtyDevices = new HashSet<DeviceController>();
                }
            }

            msg.devices = new ArrayList<DeviceStateMetadata>();

            for(DeviceController device : devices)
            {
                // Devices elsewhere are not sent and are dropped from the cache, so if one comes
                // back it has no old state and is sent again.
                if(device.isElsewhere())
                {
                    sentDeviceInfo.remove(device);
                    continue;
                }

                DeviceStateMetadata newState = new DeviceStateMetadata(device, builder);
                DeviceStateMetadata oldState = sentDeviceInfo.get(device);

                // Only changed states go out: a device that reports an update but matches its last
                // sent copy is left out of the message.
                if(!newState.isSameAs(oldState))
                {
                    msg.devices.add(newState);
                    sentDeviceInfo.put(device, newState);
                }
            }
        }

        private void processDirtyDockControllers(EstateStateMetadata msg, MetadataBuilder builder)
        {
            Collection<DockControllerController> dcs;
            // Same snapshot-or-swap step as for devices.
            synchronized(this)
            {
                if(initial)
                {
                    sentDockControllerInfo.clear();
                    dcs = new ArrayList<DockControllerController>(logic.dockControllerLogic().getAllDockControllers());
                }
                else
                {
                    if(dirtyDockControllers.isEmpty())
                    {
                        return;
                    }
                    dcs = dirtyDockControllers;
                    dirtyDockControllers = new HashSet<DockControllerController>();
                }
            }

            msg.dcs = new ArrayList<DockControllerStateMetadata>();

            for(DockControllerController dc : dcs)
            {
                if(dc.isElsewhere())
                {
                    sentDockControllerInfo.remove(dc);
                    continue;
                }

                DockControllerStateMetadata newState = new DockControllerStateMetadata(dc, builder);
                DockControllerStateMetadata oldState = sentDockControllerInfo.get(dc);

                if(!newState.isSameAs(oldState))
                {
                    msg.dcs.add(newState);
                    sentDockControllerInfo.put(dc, newState);
                }
            }
        }

        private void processDirtyBasestations(EstateStateMetadata msg, MetadataBuilder builder)
        {
            Collection<BasestationController> bses;
            synchronized(this)
            {
                if(initial)
                {
                    sentBasestationInfo.clear();
                    // Unlike the other kinds, the snapshot iterates the collection from the site
                    // manager directly rather than a copy.
                    bses  = logic.vdsLogic().getSiteManager().getAllBasestations();
                }
                else
                {
                    if(dirtyBasestations.isEmpty())
                    {
                        return;
                    }
                    bses = dirtyBasestations;
                    dirtyBasestations = new HashSet<BasestationController>();
                }
            }

            msg.basestations = new ArrayList<BasestationStateMetadata>();

            for(BasestationController bs : bses)
            {
                Basestation b = bs.getBasestation();
                if(b.isLocal() || b.isWrongUuid())
                {
                    // we don't replicate origin/local basestations, or wrong-uuid ones
                    continue;
                }

                BasestationStateMetadata newState = new BasestationStateMetadata(bs, builder);
                BasestationStateMetadata oldState = sentBasestationInfo.get(bs);

                // Skipped basestations keep whatever cache entry they had; the others are sent
                // only when changed.
                if(!newState.isSameAs(oldState))
                {
                    msg.basestations.add(newState);
                    sentBasestationInfo.put(bs, newState);
                }
            }
        }

        /**
         * Blocks until a callback marks the state dirty, then sleeps 5 s outside the lock so more
         * changes can pile up. dirty is cleared only after the sleep. A change that arrives before
         * the sets are swapped is sent in this pass, and one after the swap sets dirty again for
         * the next pass. An interrupt during the wait or sleep propagates and ends run().
         */
        private void waitForWakeup() throws InterruptedException
        {
            synchronized(this)
            {
                while(!dirty)
                {
                    wait();
                }
            }

            Thread.sleep(5000);

            synchronized(this)
            {
                dirty = false;
            }
        }

        /**
         * Called from the synchronized callbacks, which already hold this monitor; notifyAll wakes
         * the replicator thread in waitForWakeup.
         */
        private void triggerSendData()
        {
            synchronized(this)
            {
                dirty = true;
                notifyAll();
            }
        }

        /**
         * Callbacks only record and signal; the replicator thread builds and sends the message.
         */
        @Override
        public synchronized void deviceUpdated(DeviceController controller)
        {
            dirtyDevices.add(controller);
            triggerSendData();
        }

        @Override
        public synchronized void dockControllerStatusChanged(DockControllerController controller)
        {
            dirtyDockControllers.add(controller);
            triggerSendData();
        }

        @Override
        public synchronized void basestationChanged(BasestationController controller)
        {
            dirtyBasestations.add(controller);
            triggerSendData();
        }
    }
}
