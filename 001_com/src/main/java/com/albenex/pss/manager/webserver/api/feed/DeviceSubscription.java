/*
 * Feeds device status to a client as a list subscription. The list comes from the filter's single
 * device, from a dock controller's attached devices, or from every device, and each matching
 * controller becomes a DeviceAdto. Device updates arrive through objChanged as deltas. A status
 * change on the filtered dock controller and any VDS status event force a full requery instead. In
 * detailed mode only the first status is sent. When listenToVdsStatus is set, the constructor
 * registers with the VDS status monitor and close removes that registration.
 */
package com.albenex.pss.manager.webserver.api.feed;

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

public class DeviceSubscription extends FeedLogicListSubscription<String, DeviceController, DeviceAdto> implements
        PssServerListener.DeviceListener, PssServerListener.DockControllerListener, VdsListener {

	private final Logic logic;
	private final boolean detailed;
	private final DeviceStatusFilter filter;
	private final Silo restrictToSilo;
	private final PssVisit visit;
	private final UiBundle.Accessor uiResources;
	private final boolean listenToVdsStatus;

	public DeviceSubscription(FeedController feed, boolean detailed, DeviceStatusFilter filter,
	        Silo restrictToSilo, boolean frozen, PssVisit visit, Logic logic, UiBundle.Accessor uiResources,
	        boolean listenToVdsStatus) {
		super(feed, frozen);
		this.detailed = detailed;
		this.filter = filter;
		// The silo restriction is written into the passed-in filter object, so filter.matches
		// applies it too.
		if (restrictToSilo != null) {
			filter.silo = restrictToSilo;
		}
		this.restrictToSilo = restrictToSilo;
		this.visit = visit;
		this.logic = logic;
		this.uiResources = uiResources;
		this.listenToVdsStatus = listenToVdsStatus;
		if (listenToVdsStatus) {
			logic.getVdsClient()
			        .getVdsStatusMonitor()
			        .addListener(this);
		}
	}

	@Override
	protected List<DeviceController> getList() {
		// filter.device takes precedence over filter.dockController. With neither set, every
		// device is listed and matchesFilter narrows the list later.
		if (filter.device != null) {
			return CollectionUtil.singletonListOrEmpty(filter.device);
		}
		else if (filter.dockController != null) {
			return filter.dockController.getAttachedDevices();
		}
		return logic.deviceLogic()
		        .getAllDevices();
	}

	@Override
	protected String getId(DeviceController controller) {
		return controller.getDid();
	}

	@Override
	protected String getIdFromAdto(DeviceAdto adto) {
		return adto.id;
	}

	@Override
	protected boolean matchesFilter(DeviceController controller) {
		return filter.matches(controller);
	}

	@Override
	protected DeviceAdto createAdto(DeviceController controller) {
		// A device outside the restricted silo still yields an entry, but one built by
		// forWrongSilo instead of the full status.
		if (Silo.isSiloVisible(controller.getSilo(), restrictToSilo)) {
			// The streaming URL is looked up only when the filter sets includeAnonLink; otherwise
			// null is passed.
			String anonLink = filter.includeAnonLink ? logic.streamingLogic()
			        .getStreamUrl(controller) : null;
			return DeviceAdto.create(controller, detailed, restrictToSilo == null, uiResources,
			        getAllowedActions(controller), anonLink);
		}
		else {
			return DeviceAdto.forWrongSilo(controller, detailed);
		}
	}

	@Override
	protected FeedEventAdto storeUpdatesInEvent(List<DeviceAdto> statuses, List<String> removedIds) {
		// Detailed mode reports one device: only statuses.get(0) is sent and removedIds are
		// dropped. An update that only removes items therefore returns null.
		if (detailed) {
			if (statuses.size() > 0) {
				return new FeedEventAdto.DetailedDevice(statuses.get(0));
			}
			return null;
		}
		else {
			return new FeedEventAdto.Devices(statuses, removedIds);
		}
	}

	@Override
	public void deviceUpdated(DeviceController controller) {
		objChanged(controller);
	}

	@Override
	public void dockControllerStatusChanged(DockControllerController controller) {
		// Only the dock controller the filter is bound to triggers a requery, since getList reads
		// that controller's attached devices.
		if (filter.dockController != null && filter.dockController == controller) {
			triggerRequery();
		}
	}

	private String getAllowedActions(DeviceController controller) {
		DeviceAllowedActions allowedActions = new DeviceAllowedActions(controller, visit);
		return allowedActions.asString();
	}

	@Override
	public void vdsStatusUpdated(VdsStatus newStatus, VdsFailWarning failWarning) {
		// The VDS callbacks carry no device, so the whole list is requeried.
		triggerRequery();
	}

	@Override
	public void vdsShutdown() {
		triggerRequery();
	}

	@Override
	public void close() {
		// super.close unregisters the server listener. The VDS listener is removed separately, and
		// only when the constructor added it.
		super.close();
		if (listenToVdsStatus) {
			logic.getVdsClient()
			        .getVdsStatusMonitor()
			        .removeListener(this);
		}
	}
}
