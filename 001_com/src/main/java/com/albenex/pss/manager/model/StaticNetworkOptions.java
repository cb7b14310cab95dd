/*
 * Holds a static IPv4 network setting as five plain strings, described for OpenAPI through Schema
 * annotations. Equality and hashing both cover all five fields, and fromAdto builds an instance
 * from the API transfer object only when that object asks for a static address. No field is parsed
 * or validated here.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.webserver.api.dto.NetworkConfigurationAdto;

import io.swagger.v3.oas.annotations.media.Schema;

import java.io.Serializable;

import org.apache.commons.lang3.builder.EqualsBuilder;
import org.apache.commons.lang3.builder.HashCodeBuilder;

public class StaticNetworkOptions implements Serializable
{
	private static final long serialVersionUID = -7942502653201661137L;
	
	@Schema(description = "The static IPv4 address for the device")
	public String ip;

	@Schema(description = "The subnet mask (IPv4) associated with the static address", example = "255.255.252.0")
	public String netmask;

	@Schema(description = "The default gateway used for outbound traffic")
	public String gateway;

	@Schema(description = "The primary DNS server")
	public String primaryDns;
	
	@Schema(description="The secondary DNS server")
	public String secondaryDns;
	
	/**
	 * Lets subclasses and reflective creation make an empty instance whose fields are all null.
	 */
	protected StaticNetworkOptions()
	{	
	}

	public StaticNetworkOptions(String ip, String netmask, String gateway, String primaryDns, String secondaryDns)
	{
		this.ip = ip;
		this.netmask = netmask;
		this.gateway = gateway;
		this.primaryDns = primaryDns;
		this.secondaryDns = secondaryDns;
	}

	@Override
	public int hashCode()
	{
        // Hashes the same five fields that equals compares, so equal objects give equal hash
        // codes. Null fields are accepted by the builder.
        return new HashCodeBuilder()
                .append(ip)
                .append(netmask)
                .append(gateway)
                .append(primaryDns)
                .append(secondaryDns)
                .toHashCode();
	}
	
	@Override
	public boolean equals(Object o)
	{
		if (o == null) return false;
	    if (o == this) return true;
	    // Compares exact runtime classes, so an instance of a subclass never equals a base
	    // instance, even when the fields match.
	    if (o.getClass() != getClass())
	    {
	      return false;
	    }
	    StaticNetworkOptions rhs = (StaticNetworkOptions) o;
	    return new EqualsBuilder()
	      .append(ip, rhs.ip)
	      .append(netmask, rhs.netmask)
	      .append(gateway, rhs.gateway)
	      .append(primaryDns, rhs.primaryDns)
	      .append(secondaryDns, rhs.secondaryDns)
	      .isEquals();
	}
	
	public static StaticNetworkOptions fromAdto(NetworkConfigurationAdto network)
	{
		// A non-static configuration maps to null, not to an empty options object. A null network
		// argument throws NullPointerException here.
		if (!network.staticIp)
		{
			return null;
		}
		return new StaticNetworkOptions(network.ip, network.netmask, network.gateway, network.primaryDns, network.secondaryDns);
	}
}
