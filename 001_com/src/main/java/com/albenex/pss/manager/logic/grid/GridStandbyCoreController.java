/*
 * Tracks one standby core connected over a GridCoreWebSocket, from its hello message through
 * acceptance to release. The constructor sets the state to STANDBY or WRONG_VERSION by comparing
 * reported versions. accept() then loads or creates the GridCore entity, registers a licence
 * listener and sends STANDBY_ACCEPT. release() marks the core OFFLINE, unregisters the listener
 * and closes the socket. Until accept() sets the entity, the accessors answer from the hello
 * message.
 */
package com.albenex.pss.manager.logic.grid;

import com.albenex.pss.licence.auth.PssOptionalFeature;
import com.albenex.pss.manager.Version;
import com.albenex.pss.manager.clientserver.PssServerListener;
import com.albenex.pss.manager.logic.grid.dto.CorePropertiesUpdateMsg;
import com.albenex.pss.manager.logic.grid.dto.GridMessageType;
import com.albenex.pss.manager.logic.grid.dto.StandbyAcceptMsg;
import com.albenex.pss.manager.logic.grid.dto.StandbyHelloMsg;
import com.albenex.pss.manager.model.GridCore;
import com.albenex.pss.manager.model.Logic;
import com.albenex.pss.manager.model.PssHibernateThreadContext;
import com.albenex.pss.manager.webserver.api.dto.GridCoreStatusAdto;
import com.albenex.pss.util.DateUtil;
import com.albenex.pss.util.StringUtil;

public class GridStandbyCoreController {

	private final GridCoreWebSocket socket;
	private final StandbyHelloMsg helloMsg;
	private final Logic logic;
	private final GridLogic gridLogic;
	private GridCore entity;
	private GridCoreState state;
	/**
	 * release() checks and sets released under this lock, so only its first call unregisters and
	 * closes.
	 */
	private final Object stateMutex = new Object();
	private final PssServerListener.DynamicLicenceStateListener licenceChangeListener;
	private boolean released;

	public GridStandbyCoreController(Logic logic, GridLogic gridLogic, GridCoreWebSocket socket, StandbyHelloMsg hello) {
		this.logic = logic;
		this.gridLogic = gridLogic;
		this.socket = socket;
		this.helloMsg = hello;
		if (StringUtil.areEqual(helloMsg.version, Version.getVdsReportedVersion())) {
			state = GridCoreState.STANDBY;
		} else {
			state = GridCoreState.WRONG_VERSION;
		}

		// Built here but registered only in accept(); release() removes it either way.
		licenceChangeListener = new GridLicenceStateListener(logic.licenceLogic(), socket);
	}

	public void release(String reason) {
		synchronized (stateMutex) {
			if (released) {
				return;
			}
			released = true;
			state = GridCoreState.OFFLINE;
		}

		logic.removeServerListener(licenceChangeListener);
		socket.close(reason);
	}

	public GridCoreState getState() {
		return state;
	}

	public void accept() {
		// Only a STANDBY core is accepted, so a wrong-version, unlicensed or released core gets no
		// second accept message.
		if (state != GridCoreState.STANDBY) {
			return;
		}

		// An existing row is looked up only when the hello carries a core id other than this
		// core's own; a found row gets a fresh last connection time, committed in the same
		// context.
		if (helloMsg.coreId != null && !helloMsg.coreId.equals(gridLogic.getCoreId())) {
			try (PssHibernateThreadContext ctxt = logic.getContext()) {
				entity = ctxt.db.gridCore.find(helloMsg.coreId);

				if (entity != null) {
					entity.setLastConnectionTimestamp(DateUtil.getInstant());
					ctxt.db.gridCore.update(entity);
				}

				ctxt.commit();
			}
		}

		if (entity == null) {
			// Covers a hello without an id, one carrying this core's own id, and an id with no
			// stored row.
			entity = gridLogic.createNewCoreEntity(helloMsg.name, helloMsg.primary);
		}

		boolean licensed = PssOptionalFeature.hasGrid();
		// An unlicensed core is still accepted and sent the message, with licensed false and the
		// state NOT_LICENSED.
		if (!licensed) {
			state = GridCoreState.NOT_LICENSED;
		}
		logic.addServerListener(licenceChangeListener);

		StandbyAcceptMsg acceptMsg = new StandbyAcceptMsg();
		acceptMsg.licensed = licensed;
		// Sends the id of the entity, which for a newly created entity can differ from the id in
		// the hello.
		acceptMsg.id = entity.getId();
		acceptMsg.primary = entity.isPrimaryNode();
		acceptMsg.activeAuthHeader = gridLogic.getGridAuthHeader();
		socket.sendJson(GridMessageType.STANDBY_ACCEPT, acceptMsg);
	}

	/**
	 * Before accept() this is the id from the hello, which may be null.
	 */
	public Long getId() {
		if (entity != null) {
			return entity.getId();
		} else {
			return helloMsg.coreId;
		}
	}

	public String getName() {
		if (entity != null) {
			return entity.getName();
		} else {
			return helloMsg.name;
		}
	}

	private boolean isPrimary() {
		if (entity != null) {
			return entity.isPrimaryNode();
		} else {
			return helloMsg.primary;
		}
	}

	public GridCoreStatusAdto getStatus(boolean canViewConfig) {

		GridCoreStatusAdto status = new GridCoreStatusAdto();

		// Id and addresses are filled only once an entity exists; name and primary flag fall back
		// to the hello values.
		if (entity != null) {
			status.id = entity.getId();
			status.wsAddress = entity.getWsAddress();
			status.webAddress = entity.getWebAddress();
		}

		status.name = getName();
		status.state = state;
		status.primary = isPrimary();
		status.canViewConfig = canViewConfig;

		return status;
	}

	public GridCore getCore() {
		return entity;
	}

	public void notifyRestart() {
		// The message carries no payload.
		socket.sendJson(GridMessageType.ACTIVE_EXPECTED_RESTART, null);
	}

	public void propertiesUpdated(boolean primary) {
		CorePropertiesUpdateMsg msg = new CorePropertiesUpdateMsg();
		msg.primary = primary;
		socket.sendJson(GridMessageType.CORE_PROPERTIES_UPDATE, msg);
	}

	public String getWebAddress() {
		return entity != null ? entity.getWebAddress() : null;
	}
}
