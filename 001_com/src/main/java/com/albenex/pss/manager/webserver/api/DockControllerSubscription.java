/*
 * Streams dock controller status with the same list-subscription base: each query takes all dock
 * controllers and lets the filter decide which are visible. Each status change goes through
 * objChanged, so an event is triggered only when the rebuilt DTO differs from the one already
 * visible. Each DTO carries the actions the visit allows, the optional bandwidth rule, the RFID
 * reader and the visit's client bundle.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DockControllerAllowedActions;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DockControllerStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.vds.VdsSiteBandwidthRule;
import com.albenex.pss.manager.webserver.api.dto.BandwidthRuleAdto;
import com.albenex.pss.manager.webserver.api.dto.DockControllerAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;

import java.util.List;

class DockControllerSubscription
		extends FeedLogicListSubscription<String, DockControllerController, DockControllerAdto>
		implements PssServerListener.DockControllerListener
{
	private final Logic logic;
	private final boolean detailed;
	private final DockControllerStatusFilter filter;
	private final PssVisit visit;

	public DockControllerSubscription(final FeedController feed, final boolean detailed,
			final DockControllerStatusFilter filter, final PssVisit visit, final Logic logic,
			final boolean frozen)
	{
		super(feed, frozen);
		this.detailed = detailed;
		this.filter = filter;
		this.visit = visit;
		this.logic = logic;
	}

	@Override
	protected List<DockControllerController> getList()
	{
		return logic.dockControllerLogic().getAllDockControllers();
	}

	@Override
	protected String getId(final DockControllerController controller)
	{
		return controller.getDid();
	}

	@Override
	protected String getIdFromAdto(final DockControllerAdto adto)
	{
		return adto.id;
	}

	@Override
	protected boolean matchesFilter(final DockControllerController controller)
	{
		return filter.matches(controller);
	}

	@Override
	protected DockControllerAdto createAdto(final DockControllerController controller)
	{
		final BandwidthRuleAdto bandwidthRuleAdto;
		final VdsSiteBandwidthRule bandwidthRule = controller.getBandwidthRule();
		// A controller without a bandwidth rule gets a null rule field rather than an empty DTO.
		if (bandwidthRule != null)
		{
			bandwidthRuleAdto = new BandwidthRuleAdto(bandwidthRule, false);
		}
		else
		{
			bandwidthRuleAdto = null;
		}

		final String rfidReader = controller.getRfidReaderFromShortId();

		return new DockControllerAdto(controller, getAllowedActions(controller),
				bandwidthRuleAdto, rfidReader, visit.getClientBundle());
	}

	@Override
	protected FeedEventAdto storeUpdatesInEvent(final List<DockControllerAdto> statuses,
			final List<String> removedIds)
	{
		if (detailed)
		{
			// A removal can be reported without a status: a controller that drops out of the
			// filter gives empty statuses and removedIds holding its id, so the event is
			// DetailedDockController(null, true).
			return new FeedEventAdto.DetailedDockController(statuses.isEmpty()
				? null
				: statuses.get(0), removedIds.size() > 0);
		}
		return new FeedEventAdto.DockControllers(statuses, removedIds);
	}

	@Override
	public void dockControllerStatusChanged(final DockControllerController dc)
	{
		// No filter test happens here; the base class's processChangedObjs compares the new DTO
		// with the visible one by equals, so an unchanged controller triggers nothing.
		objChanged(dc);
	}

	private String getAllowedActions(final DockControllerController dc)
	{
		final DockControllerAllowedActions allowedActions =
				new DockControllerAllowedActions(dc, visit);
		return allowedActions.asString();
	}
}
