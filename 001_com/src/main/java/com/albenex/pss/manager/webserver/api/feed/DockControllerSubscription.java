/*
 * Feeds dock controller status as a list subscription. Every dock controller is fetched, checked
 * against the status filter and turned into a DockControllerAdto. Each Adto carries the allowed
 * actions, bandwidth rule, RFID reader source and offload defaults for the visit. Status changes
 * arrive through dockControllerStatusChanged and go through objChanged as deltas. Detailed mode
 * reports only the first controller plus whether anything was removed.
 */
package com.albenex.pss.manager.webserver.api.feed;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.DockControllerResource;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.CustomFieldAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

public class DockControllerSubscription extends FeedLogicListSubscription<String, DockControllerController, DockControllerAdto>
        implements PssServerListener.DockControllerListener {

	private final Logic logic;
	private final boolean detailed;
	private final DockControllerStatusFilter filter;
	private final PssVisit visit;

	public DockControllerSubscription(FeedController feed, boolean detailed, DockControllerStatusFilter filter,
	        PssVisit visit, Logic logic, boolean frozen) {
		super(feed, frozen);
		this.detailed = detailed;
		this.filter = filter;
		this.visit = visit;
		this.logic = logic;
	}

	@Override
	protected List<DockControllerController> getList() {
		// The list is not narrowed here, so every dock controller is returned and matchesFilter
		// alone selects them.
		return logic.dockControllerLogic()
		        .getAllDockControllers();
	}

	@Override
	protected String getId(DockControllerController controller) {
		return controller.getDid();
	}

	@Override
	protected String getIdFromAdto(DockControllerAdto adto) {
		return adto.id;
	}

	@Override
	protected boolean matchesFilter(DockControllerController controller) {
		return filter.matches(controller);
	}

	@Override
	protected DockControllerAdto createAdto(DockControllerController controller) {
		// createAdto runs both on requery and on every change. The fresh Adto is compared with
		// equals against the stored one to decide whether a change event is raised.
		VdsSiteBandwidthRule bandwidthRule = controller.getBandwidthRule();
		// This instance feeds the offload defaults, while getAllowedActions builds a second one
		// for the actions string.
		DockControllerAllowedActions allowedActions = new DockControllerAllowedActions(controller, visit);
		// A controller without a bandwidth rule gets a null rule Adto.
		BandwidthRuleAdto bandwidthRuleAdto = bandwidthRule != null ? new BandwidthRuleAdto(bandwidthRule, false) : null;
		String getRfidReaderFrom = controller.getRfidReaderFromShortId();
		List<CustomFieldAdto> offloadDefaultsAdto =
		        DockControllerResource.createOffloadDefaultsAdtos(controller, allowedActions, logic, visit);
		return new DockControllerAdto(controller, getAllowedActions(controller), bandwidthRuleAdto, getRfidReaderFrom,
		        visit.getClientBundle(), offloadDefaultsAdto);
	}

	@Override
	protected FeedEventAdto storeUpdatesInEvent(List<DockControllerAdto> statuses, List<String> removedIds) {
		if (detailed) {
			// The detailed event holds the first status, or null when there is none, plus a flag
			// that is true when any id was removed.
			return new FeedEventAdto.DetailedDockController(statuses.isEmpty() ? null : statuses.get(0),
			        removedIds.size() > 0);
		}
		else {
			return new FeedEventAdto.DockControllers(statuses, removedIds);
		}
	}

	@Override
	public void dockControllerStatusChanged(DockControllerController dc) {
		objChanged(dc);
	}

	private String getAllowedActions(DockControllerController dc) {
		DockControllerAllowedActions allowedActions = new DockControllerAllowedActions(dc, visit);
		return allowedActions.asString();
	}

}
