package com.albenex.pss.manager.json;

import com.albenex.pss.util.CollectionUtil;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/**
 * This class represents PSS discovery configuration
 * 
 */
public class DiscoveryConfiguration implements Serializable
{
	private static final long serialVersionUID = -1921905834222554295L;
	
	private boolean enabled;
	private boolean automaticBasestationHosts;
	private DiscoveryHost[] basestationHosts;

	public DiscoveryConfiguration()
	{
	}

	public DiscoveryConfiguration(DiscoveryConfiguration cfg)
	{
		enabled = cfg.enabled;
		automaticBasestationHosts = cfg.automaticBasestationHosts;
		// Shares the array with the source. A later set, add or remove replaces this field and
		// leaves the source alone, but writing into the returned array reaches both.
		basestationHosts = cfg.basestationHosts;
	}

	/**
	 * Create initial disabled discovery configuration object.
	 */
	public static DiscoveryConfiguration disabled()
	{
		return new DiscoveryConfiguration();
	}

	/**
	 * Boxed return of a primitive field, so this never returns null.
	 */
	public Boolean isEnabled()
	{
		return enabled;
	}

	public void setEnabled(boolean enabled)
	{
		this.enabled = enabled;
	}

	public boolean isAutomaticBasestationHosts()
	{
		return automaticBasestationHosts;
	}

	public void setAutomaticBasestationHosts(boolean automaticBasestationHosts)
	{
		this.automaticBasestationHosts = automaticBasestationHosts;
	}

	public DiscoveryHost[] getBasestationHosts()
	{
		return basestationHosts;
	}

	/**
	 * Set list of hosts to be probed directly by discovery services. The hosts are stored sorted.
	 * @param hosts The list of hosts to be probed
	 * @see #removeBasestationHost
	 * @see #addBasestationHost
	 */
	public void setBasestationHosts(Collection<DiscoveryHost> hosts)
	{
		// Sorting relies on DiscoveryHost.compareTo, hostname first, then port. A null element or
		// null hostname throws here.
		basestationHosts = hosts.toArray(new DiscoveryHost[hosts.size()]);
		Arrays.sort(basestationHosts);
	}

	/**
	 * Add a host to the list of hosts to be probed directly by discovery services
	 * @param host The host to be added.
	 * @see #removeBasestationHost
	 * @see #setBasestationHosts
	 */
	public void addBasestationHost(DiscoveryHost host)
	{
		// A null array is treated as empty, so the first add works on a freshly disabled
		// configuration.
		List<DiscoveryHost> hosts = CollectionUtil.list(basestationHosts != null ? basestationHosts : new DiscoveryHost[0]);
		hosts.add(host);
		setBasestationHosts(hosts);
	}

	/**
	 * Remove a host from the list of hosts to be probed directly by discovery services.
	 * @param host This is the host to be removed. Note: hosts are unique by hostname and port.
	 * @see #addBasestationHost
	 * @see #setBasestationHosts
	 */
	public void removeBasestationHost(DiscoveryHost host)
	{
		List<DiscoveryHost> hosts = CollectionUtil.list(basestationHosts != null ? basestationHosts : new DiscoveryHost[0]);
		// List.remove drops only the first element equal by hostname and port. A host that is not
		// present leaves the list unchanged, though it is still re-sorted.
		hosts.remove(host);
		setBasestationHosts(hosts);
	}

}
