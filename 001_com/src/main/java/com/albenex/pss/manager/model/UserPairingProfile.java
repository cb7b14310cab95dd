/*
 * Entity for a user's pairing profile. The host MAC address is unique, and so is the pair of user
 * and pairing type, so a user holds at most one profile of each type. The peripheral configuration
 * is kept as JSON text. The typed accessors parse it or write it back with a new simple Gson on
 * each call, and the constructor seeds it with a base database whose local address is the host
 * MAC.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableReplicatableHibernateEntity;
import com.albenex.pss.manager.metadata.MetadataGsonBuilder;
import com.albenex.pss.manager.model.users.PssUserOrGroup;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BasePairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BlePairingDatabase;
import com.albenex.pss.manager.webserver.api.external_agent.dto.BluetoothPairingDatabase;

import jakarta.persistence.Column;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.Index;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.ManyToOne;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.persistence.UniqueConstraint;
import jakarta.validation.constraints.NotNull;

import java.time.Instant;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.type.SqlTypes;

@Entity
@Table(name = "user_ble_profile", uniqueConstraints = { @UniqueConstraint(columnNames = { "hostMacAddress" }), @UniqueConstraint(columnNames = { "pss_user_id", "type" }) }, indexes = { 
		@Index(name = "user_ble_profile_version_idx", columnList = "version") 
})
public class UserPairingProfile extends SerializableReplicatableHibernateEntity {

	private static final long serialVersionUID = -696604205582944086L;

	public static final int BLE_POOL_COMPAT_VERSION = 2;
	// Same value as BLE_POOL_COMPAT_VERSION, 2, held as an Integer.
	public static final Integer REPLICATION_COMPAT_VERSION = BLE_POOL_COMPAT_VERSION;

	private PssUserOrGroup user;
	private UserPairingType type;
	private String hostMacAddress;
	private String peripheralsConfigJson;
	private Instant editTimestamp;

	public UserPairingProfile() {
		// Default Constructor
	}

	public UserPairingProfile(PssUserOrGroup user, UserPairingType type, String hostMacAddress) {
		this.user = user;
		this.type = type;
		this.hostMacAddress = hostMacAddress;
		// Seeds the JSON with a base database carrying only the host MAC as its local address, so
		// the NotNull JSON column is filled from construction on.
		BasePairingDatabase db = new BasePairingDatabase();
		db.localAddress = hostMacAddress;
		this.peripheralsConfigJson = MetadataGsonBuilder.createSimpleGson().toJson(db);
	}

	@NotNull
	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "pss_user_id", nullable = false)
	public PssUserOrGroup getUser() {
		return user;
	}

	public void setUser(PssUserOrGroup user) {
		this.user = user;
	}

	@NotNull
	public UserPairingType getType() {
		return type;
	}

	public void setType(UserPairingType type) {
		this.type = type;
	}

	// Holds up to 17 characters, the length of six colon-separated hex pairs.
	@Column(length = 17)
	@NotNull
	public String getHostMacAddress() {
		return hostMacAddress;
	}

	public void setHostMacAddress(String hostMacAddress) {
		this.hostMacAddress = hostMacAddress;
	}

	@JdbcTypeCode(SqlTypes.CLOB)
	@NotNull
	public String getPeripheralsConfigJson() {
		return peripheralsConfigJson;
	}

	public void setPeripheralsConfigJson(String json) {
		this.peripheralsConfigJson = json;
	}

	// Each call parses the stored JSON into a new object, so edits to the result are kept only
	// once it is passed to setBlePeripheralsConfig. The assert restricts this to BLE profiles and
	// is checked only when assertions are enabled.
	@Transient
	public BlePairingDatabase getBlePeripheralsConfig() {
		assert this.type == UserPairingType.BLE;
		return MetadataGsonBuilder.createSimpleGson().fromJson(getPeripheralsConfigJson(), BlePairingDatabase.class);
	}

	// Replaces the whole JSON text with the serialized database.
	@Transient
	public void setBlePeripheralsConfig(BlePairingDatabase pairingDatabase) {
		assert this.type == UserPairingType.BLE;
		setPeripheralsConfigJson(MetadataGsonBuilder.createSimpleGson().toJson(pairingDatabase));
	}

	// Follows the same parse-per-call rule as the BLE getter, for BLUETOOTH profiles; BLE_TX_ONLY
	// and BLE_POOL_MASTER profiles pass neither type's assert.
	@Transient
	public BluetoothPairingDatabase getBluetoothPeersConfig() {
		assert this.type == UserPairingType.BLUETOOTH;
		return MetadataGsonBuilder.createSimpleGson().fromJson(getPeripheralsConfigJson(),
				BluetoothPairingDatabase.class);
	}

	// Writes the Bluetooth pairing database that getBluetoothPeersConfig reads back.
	@Transient
	public void setBluetoothPeersConfig(BluetoothPairingDatabase pairingDatabase) {
		assert this.type == UserPairingType.BLUETOOTH;
		setPeripheralsConfigJson(MetadataGsonBuilder.createSimpleGson().toJson(pairingDatabase));
	}

	public Instant getEditTimestamp() {
		return editTimestamp;
	}

	public void setEditTimestamp(Instant editTimestamp) {
		this.editTimestamp = editTimestamp;
	}

}
