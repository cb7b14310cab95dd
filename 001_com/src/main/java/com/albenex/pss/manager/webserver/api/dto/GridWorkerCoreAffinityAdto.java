package com.albenex.pss.manager.webserver.api.dto;

import com.albenex.pss.manager.model.GridCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

/**
 * One entry per grid core, telling whether a worker prefers that core and whether it is the core
 * the worker is connected to now.
 */
public class GridWorkerCoreAffinityAdto {

    public long coreId;
    public String coreName;

    /**
     * If the worker's affinity is to use the core. This is independent of active, so it may be
     * false when active == true.
     */
    public boolean affinity;

    /**
     * If the worker is currently connected to this core.
     */
    public boolean active;

    /**
     * Gives one entry per element of allCores, in the same order; cores only in affinityCores are
     * left out.
     */
    public static List<GridWorkerCoreAffinityAdto> generate(
            List<GridCore> allCores, Set<GridCore> affinityCores, long myCoreId) {

        ArrayList<GridWorkerCoreAffinityAdto> adtos = new ArrayList<>();
        for (GridCore core : allCores) {
            GridWorkerCoreAffinityAdto adto = new GridWorkerCoreAffinityAdto();

            adto.coreId = core.getId();
            adto.coreName = core.getName();
            // Matching uses GridCore's equals/hashCode, so affinityCores must hold objects that
            // compare equal to those in allCores.
            adto.affinity = affinityCores.contains(core);
            // Compared by id rather than by object, so only one entry can be active; a myCoreId
            // that matches no core leaves all of them inactive.
            adto.active = myCoreId == core.getId();

            adtos.add(adto);
        }
        return adtos;
    }
}
