/*
 * A persisted profile row that JPA loads and saves through its getter and setter pairs. Its Wi-Fi
 * networks live in a separate, ordered collection table keyed by the profile id. New profiles come
 * from create, which assigns the random UUID that getUuid requires to be non-null; the protected
 * constructor is left for JPA. A deletion is recorded by setting deletionTimeStamp, and isDeleted
 * is derived from it without being a column. The camera fields start with defaults (user admin,
 * port 554, empty address and URI), so an unused camera slot still holds non-null values.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.hibernate.SerializableHibernateEntity;
import com.albenex.pss.manager.hibernate.UuidUserType;
import com.albenex.pss.manager.webserver.api.dto.VehicleNetworkProfileAdto;

import jakarta.persistence.CollectionTable;
import jakarta.persistence.Column;
import jakarta.persistence.ElementCollection;
import jakarta.persistence.Entity;
import jakarta.persistence.FetchType;
import jakarta.persistence.JoinColumn;
import jakarta.persistence.OrderColumn;
import jakarta.persistence.Table;
import jakarta.persistence.Transient;
import jakarta.validation.constraints.NotNull;

import java.sql.Types;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.UUID;

import org.hibernate.annotations.JdbcTypeCode;
import org.hibernate.annotations.Type;

/**
 * The network set-up that a vehicle's in-car system is configured with: the wireless radio that
 * links it to the station, the vehicle's wired LAN, up to two IP cameras and the Wi-Fi networks
 * its cameras join. Profiles are replicated between sites by UUID, and deleting one only marks it
 * deleted.
 */
@Entity
@Table(name = "vehicle_network_profile")
public class VehicleNetworkProfile extends SerializableHibernateEntity {

	private static final long serialVersionUID = 1L;

	private UUID uuid;
	private String name;
	/**
	 * Null while the profile is live; any non-null time marks it deleted.
	 */
	private Date deletionTimeStamp;
	private VehicleNetworkProfileAdto.VNWirelessRadioType wirelessRadioType;
	private String wirelessRadioIPAddress;
	private String wirelessRadioUsername;
	private String wirelessRadioPassword;
	private boolean lanDhcpEnabled;
	private String lanIPAddress;
	private String lanGateway;
	private String lanNetworkMask;
	private boolean ipCamera1Enabled;
	/**
	 * These defaults apply only to profiles built in Java; a row loaded by JPA takes its stored
	 * values through the setters.
	 */
	private String ipCamera1IpAddress = "";
	private String ipCamera1Username = "admin";
	private String ipCamera1Password = "";
	/**
	 * 554 is the standard RTSP port, and both cameras use it as their default stream port.
	 */
	private int ipCamera1StreamPort = 554;
	private String ipCamera1StreamUri = "";
	private boolean ipCamera2Enabled;
	private String ipCamera2IpAddress = "";
	private String ipCamera2Username = "admin";
	private String ipCamera2Password = "";
	private int ipCamera2StreamPort = 554;
	private String ipCamera2StreamUri = "";
	/**
	 * Starts as an empty, mutable list, so networks can be added to a new profile without calling
	 * setNetworks; on load, JPA sets its own list through setNetworks.
	 */
	private List<VehicleWifiNetwork> networks = new ArrayList<>();

	/**
	 * For JPA.
	 */
	protected VehicleNetworkProfile() {
	}

	/**
	 * A new profile with a new UUID and otherwise default values.
	 */
	public static VehicleNetworkProfile create() {
		// The constructor leaves uuid null, so setting it here is what satisfies the @NotNull on
		// getUuid.
		VehicleNetworkProfile profile = new VehicleNetworkProfile();
		profile.uuid = UUID.randomUUID();
		return profile;
	}

	@Transient
	public boolean isDeleted() {
		return deletionTimeStamp != null;
	}

	@NotNull
	@Type(UuidUserType.class)
	public UUID getUuid() {
		return uuid;
	}

	public void setUuid(UUID uuid) {
		this.uuid = uuid;
	}

	/**
	 * Because the fetch is lazy, the rows are read only when the list is first used, which needs
	 * an open session. The idx order column saves each network's position, so the list comes back
	 * in the same order.
	 */
	@ElementCollection(fetch = FetchType.LAZY)
	@CollectionTable(name = "vehicle_network_profile_wifi_network", joinColumns = @JoinColumn(name = "vehicle_network_profile_id", nullable = false))
	@OrderColumn(name = "idx", nullable = false)
	public List<VehicleWifiNetwork> getNetworks() {
		return networks;
	}

	/**
	 * Replaces the whole collection, so the profile's collection rows are written from the new
	 * list.
	 */
	public void setNetworks(List<VehicleWifiNetwork> networks) {
		this.networks = networks;
	}

	@NotNull
	@JdbcTypeCode(Types.CLOB)
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getDeletionTimeStamp() {
		return deletionTimeStamp;
	}

	public void setDeletionTimeStamp(Date deletionTimeStamp) {
		this.deletionTimeStamp = deletionTimeStamp;
	}

	public VehicleNetworkProfileAdto.VNWirelessRadioType getWirelessRadioType() {
		return wirelessRadioType;
	}

	public void setWirelessRadioType(VehicleNetworkProfileAdto.VNWirelessRadioType wirelessRadioType) {
		this.wirelessRadioType = wirelessRadioType;
	}

	/**
	 * The CLOB type code removes any length limit on the stored text; each string column in this
	 * entity that carries it is stored the same way.
	 */
	@JdbcTypeCode(Types.CLOB)
	public String getWirelessRadioIPAddress() {
		return wirelessRadioIPAddress;
	}

	public void setWirelessRadioIPAddress(String wirelessRadioIPAddress) {
		this.wirelessRadioIPAddress = wirelessRadioIPAddress;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getWirelessRadioUsername() {
		return wirelessRadioUsername;
	}

	public void setWirelessRadioUsername(String wirelessRadioUsername) {
		this.wirelessRadioUsername = wirelessRadioUsername;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getWirelessRadioPassword() {
		return wirelessRadioPassword;
	}

	public void setWirelessRadioPassword(String wirelessRadioPassword) {
		this.wirelessRadioPassword = wirelessRadioPassword;
	}

	public boolean isLanDhcpEnabled() {
		return lanDhcpEnabled;
	}

	public void setLanDhcpEnabled(boolean lanDhcpEnabled) {
		this.lanDhcpEnabled = lanDhcpEnabled;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getLanIPAddress() {
		return lanIPAddress;
	}

	public void setLanIPAddress(String lanIPAddress) {
		this.lanIPAddress = lanIPAddress;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getLanGateway() {
		return lanGateway;
	}

	public void setLanGateway(String lanGateway) {
		this.lanGateway = lanGateway;
	}

	@JdbcTypeCode(Types.CLOB)
	public String getLanNetworkMask() {
		return lanNetworkMask;
	}

	public void setLanNetworkMask(String lanNetworkMask) {
		this.lanNetworkMask = lanNetworkMask;
	}

	/**
	 * The explicit names fix the ip_camera1_* and ip_camera2_* columns, whatever names a naming
	 * strategy would derive from the property names.
	 */
	@Column(name = "ip_camera1_enabled")
	public boolean isIpCamera1Enabled() {
		return ipCamera1Enabled;
	}

	public void setIpCamera1Enabled(boolean ipCamera1Enabled) {
		this.ipCamera1Enabled = ipCamera1Enabled;
	}

	@Column(name = "ip_camera1_ip_address")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera1IpAddress() {
		return ipCamera1IpAddress;
	}

	public void setIpCamera1IpAddress(String ipCamera1IpAddress) {
		this.ipCamera1IpAddress = ipCamera1IpAddress;
	}

	@Column(name = "ip_camera1_username")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera1Username() {
		return ipCamera1Username;
	}

	public void setIpCamera1Username(String ipCamera1Username) {
		this.ipCamera1Username = ipCamera1Username;
	}

	@Column(name = "ip_camera1_password")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera1Password() {
		return ipCamera1Password;
	}

	public void setIpCamera1Password(String ipCamera1Password) {
		this.ipCamera1Password = ipCamera1Password;
	}

	@Column(name = "ip_camera1_stream_port")
	public int getIpCamera1StreamPort() {
		return ipCamera1StreamPort;
	}

	public void setIpCamera1StreamPort(int ipCamera1StreamPort) {
		this.ipCamera1StreamPort = ipCamera1StreamPort;
	}

	@Column(name = "ip_camera1_stream_uri")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera1StreamUri() {
		return ipCamera1StreamUri;
	}

	public void setIpCamera1StreamUri(String ipCamera1StreamUri) {
		this.ipCamera1StreamUri = ipCamera1StreamUri;
	}

	/**
	 * Camera 2 mirrors camera 1 field for field, with the same defaults and column pattern.
	 */
	@Column(name = "ip_camera2_enabled")
	public boolean isIpCamera2Enabled() {
		return ipCamera2Enabled;
	}

	public void setIpCamera2Enabled(boolean ipCamera2Enabled) {
		this.ipCamera2Enabled = ipCamera2Enabled;
	}

	@Column(name = "ip_camera2_ip_address")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera2IpAddress() {
		return ipCamera2IpAddress;
	}

	public void setIpCamera2IpAddress(String ipCamera2IpAddress) {
		this.ipCamera2IpAddress = ipCamera2IpAddress;
	}

	@Column(name = "ip_camera2_username")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera2Username() {
		return ipCamera2Username;
	}

	public void setIpCamera2Username(String ipCamera2Username) {
		this.ipCamera2Username = ipCamera2Username;
	}

	@Column(name = "ip_camera2_password")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera2Password() {
		return ipCamera2Password;
	}

	public void setIpCamera2Password(String ipCamera2Password) {
		this.ipCamera2Password = ipCamera2Password;
	}

	@Column(name = "ip_camera2_stream_port")
	public int getIpCamera2StreamPort() {
		return ipCamera2StreamPort;
	}

	public void setIpCamera2StreamPort(int ipCamera2StreamPort) {
		this.ipCamera2StreamPort = ipCamera2StreamPort;
	}

	@Column(name = "ip_camera2_stream_uri")
	@JdbcTypeCode(Types.CLOB)
	public String getIpCamera2StreamUri() {
		return ipCamera2StreamUri;
	}

	public void setIpCamera2StreamUri(String ipCamera2StreamUri) {
		this.ipCamera2StreamUri = ipCamera2StreamUri;
	}

	/**
	 * Returns the name, which is null until it is set, as on a profile fresh from create().
	 */
	@Override
	public String toString() {
		return name;
	}
}
