/*
 * Pairs a Wi-Fi network with static IP with an ordered, duplicate-free set of the users or groups
 * it came from, for reporting. wrap builds one entry per network, all from the same source; other
 * sources can then be added to the public set.
 */
package com.albenex.pss.manager.model;

import com.albenex.pss.manager.model.users.PssUserOrGroup;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.stream.Collectors;

/*
 * A Wifi network together with the users or groups it was configured from.
 */
public class WifiNetworkReportEntry
{
    public final WifiNetworkWithStaticIp network;
    public final LinkedHashSet<PssUserOrGroup> sources;

    public WifiNetworkReportEntry(WifiNetworkWithStaticIp network, PssUserOrGroup source)
    {
        this.network = network;
        // The LinkedHashSet keeps the order in which sources were added and drops duplicates, so
        // the first source stays first.
        this.sources = new LinkedHashSet<>(Arrays.asList(source));
    }

    @Override
    public String toString()
    {
        // Decodes the SSID as UTF-8 and guards each null step on the way, printing "null" instead.
        String ssid = (network == null || network.getWifiNetwork() == null || network.getWifiNetwork().getSsid() == null) ?
                "null" : new String(network.getWifiNetwork().getSsid(), StandardCharsets.UTF_8);
        // Usernames are joined with no separator between them.
        return String.format("WifiNetworkReportEntry{ ssid:%s, sources:[%s] }", ssid,
                sources.stream().map(PssUserOrGroup::getUsername).collect(Collectors.joining()));
    }

    /**
     * Keeps the collection's iteration order and creates a separate entry, with its own source
     * set, for each network.
     */
    public static List<WifiNetworkReportEntry> wrap(Collection<WifiNetworkWithStaticIp> networks, PssUserOrGroup source)
    {
        return networks.stream().map(w -> new WifiNetworkReportEntry(w, source)).collect(Collectors.toList());
    }
}
