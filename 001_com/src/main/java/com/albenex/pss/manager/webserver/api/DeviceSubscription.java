/*
 * Streams device status to a client through the list-subscription base class, which calls getList,
 * keeps the items matchesFilter accepts, builds DTOs with createAdto and passes changes to
 * storeUpdatesInEvent. A device update sends one controller through objChanged to be compared with
 * its visible DTO. A status change of the filter's dock controller, a VDS status update or a VDS
 * shutdown instead forces a full requery. When listenToVdsStatus is set, the constructor registers
 * with the VDS status monitor and close removes that listener.
 */
package com.albenex.pss.manager.webserver.api;

import com.albenex.pss.i18n.UiBundle;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.device.DeviceAllowedActions;
import com.albenex.pss.manager.logic.device.DeviceController;
import com.albenex.pss.manager.logic.dockcontroller.DockControllerController;
import com.albenex.pss.manager.model.DeviceStatusFilter;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.monitor.VdsFailWarning;
import com.albenex.pss.manager.model.users.Silo;
import com.albenex.pss.manager.model.vds.VdsListener;
import com.albenex.pss.manager.model.vds.VdsStatus;
import com.albenex.pss.manager.webserver.api.dto.DeviceAdto;
import com.albenex.pss.manager.webserver.api.dto.FeedEventAdto;
import com.albenex.pss.manager.webserver.auth.PssVisit;
import com.albenex.pss.util.CollectionUtil;

import java.util.List;

class DeviceSubscription extends FeedLogicListSubscription<String, DeviceController, DeviceAdto>
		implements PssServerListener.DeviceListener, PssServerListener.DockControllerListener, VdsListener
{
	private final Logic logic;
	private final boolean detailed;
	private final DeviceStatusFilter filter;
	private final Silo restrictToSilo;
	private final PssVisit visit;
	private final UiBundle.Accessor uiResources;
	private final boolean listenToVdsStatus;

	public DeviceSubscription(final FeedController feed, final boolean detailed,
			final DeviceStatusFilter filter, final Silo restrictToSilo, final boolean frozen,
			final PssVisit visit, final Logic logic, final UiBundle.Accessor uiResources,
			final boolean listenToVdsStatus)
	{
		super(feed, frozen);
		this.detailed = detailed;
		this.filter = filter;
		if (restrictToSilo != null)
		{
			// Writes into the caller's filter, so its silo test matches the restriction.
			filter.silo = restrictToSilo;
		}
		this.restrictToSilo = restrictToSilo;
		this.visit = visit;
		this.logic = logic;
		this.uiResources = uiResources;
		this.listenToVdsStatus = listenToVdsStatus;

		if (listenToVdsStatus)
		{
			logic.getVdsClient().getVdsStatusMonitor().addListener(this);
		}
	}

	@Override
	protected List<DeviceController> getList()
	{
		// A single device takes precedence over a dock controller, which takes precedence over all
		// devices; a filter naming both a device and a dock yields only that device.
		if (filter.device != null)
		{
			return CollectionUtil.singletonListOrEmpty(filter.device);
		}
		return filter.dockController != null
			? filter.dockController.getAttachedDevices()
			: logic.deviceLogic().getAllDevices();
	}

	@Override
	protected String getId(DeviceController controller)
	{
		return controller.getDid();
	}

	@Override
	protected String getIdFromAdto(DeviceAdto adto)
	{
		return adto.id;
	}

	@Override
	protected boolean matchesFilter(DeviceController controller)
	{
		return filter.matches(controller);
	}

	@Override
	protected DeviceAdto createAdto(DeviceController controller)
	{
		// Devices in a silo that is not visible still appear, through the reduced forWrongSilo
		// DTO; the stream URL is looked up only when the filter asks for it.
		if (Silo.isSiloVisible(controller.getSilo(), restrictToSilo))
		{
			String anonLink = filter.includeAnonLink
				? logic.streamingLogic().getStreamUrl(controller)
				: null;
			return DeviceAdto.create(controller, detailed, restrictToSilo == null, uiResources,
					getAllowedActions(controller), anonLink);
		}
		return DeviceAdto.forWrongSilo(controller, detailed);
	}

	@Override
	protected FeedEventAdto storeUpdatesInEvent(List<DeviceAdto> statuses, List<String> removedIds)
	{
		if (detailed)
		{
			if (statuses.size() > 0)
			{
				// Detailed mode reports only the first status and drops removedIds, so a removal
				// alone returns null and no data is added once the first event has been sent.
				return new FeedEventAdto.DetailedDevice(statuses.get(0));
			}
			else
			{
				return null;
			}
		}
		else
		{
			return new FeedEventAdto.Devices(statuses, removedIds);
		}
	}

	@Override
	public void deviceUpdated(final DeviceController controller)
	{
		objChanged(controller);
	}

	@Override
	public void dockControllerStatusChanged(final DockControllerController s)
	{
		// Reference comparison, so only the exact dock controller in the filter causes a requery
		// of its attached devices.
		if (filter.dockController != null && filter.dockController == s)
		{
			triggerRequery();
		}
	}

	private String getAllowedActions(DeviceController controller)
	{
		return new DeviceAllowedActions(controller, visit).asString();
	}

	@Override
	public void vdsStatusUpdated(final VdsStatus newStatus, final VdsFailWarning warning)
	{
		// VDS state can change every device's DTO, so the whole list is requeried rather than
		// compared item by item.
		triggerRequery();
	}

	@Override
	public void vdsShutdown()
	{
		triggerRequery();
	}

	@Override
	public void close()
	{
		super.close();

		if (listenToVdsStatus)
		{
			logic.getVdsClient().getVdsStatusMonitor().removeListener(this);
		}
	}
}
