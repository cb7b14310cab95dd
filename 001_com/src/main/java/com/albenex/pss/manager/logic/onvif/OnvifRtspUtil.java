/*
 * Builds RTSP output IP entries, each holding an address, a parent interface MAC, a derived MAC
 * and a contiguous range of output indices. getRtspLatestOutputDomains numbers entries from the
 * base interface alone. getRtspLatestOutputIps scans up, non-loopback IPv4 interfaces and passes
 * them to calculateLatestRtspOutputIps, which keeps existing entries whose address still exists,
 * fills free slots with unassigned addresses and compacts each interface's slots towards the
 * start. A slot built at index i covers outputs i*outputsPerIp to (i+1)*outputsPerIp-1, and its
 * MAC comes from rotating the interface MAC by i. getRtspOutputIps only converts saved settings
 * entries.
 */
package com.albenex.pss.manager.logic.onvif;

import com.albenex.pss.manager.logic.onvif.RtspNetworkInterface.Addr;
import com.albenex.pss.manager.model.RtspOutputIp;
import com.albenex.pss.manager.model.Settings;
import com.albenex.pss.manager.webserver.api.dto.RtspOutputIpAdto;
import com.albenex.pss.util.NetworkUtil;
import com.albenex.pss.util.StringUtil;

import java.io.IOException;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

public class OnvifRtspUtil {

    public static RtspNetworkInterface getRtspNetworkInterface(String baseAddress) throws SocketException, UnknownHostException {
        NetworkInterface netif = NetworkInterface.getByInetAddress(InetAddress.getByName(baseAddress));
        return new RtspNetworkInterface(netif.getHardwareAddress());
    }
    
    /**
     * Example: i=2 and 4 outputs per IP give address "3", range 8..11, and a MAC from rotate(2).
     * The address field holds the 1-based index string, not an IP.
     */
    public static RtspOutputIpAdto buildRtspOutputIpAdto(RtspNetworkInterface iface, int outputsPerIp, int i) {
        return new RtspOutputIpAdto(String.valueOf(i+1), iface.macAddress, StringUtil.toMac(iface.rotate(i), "-"), 
                i*outputsPerIp, (i+1)*outputsPerIp - 1);
    }
    
    /**
     * addressMap holds one list of blockCount slots per interface MAC. It is changed in place, and
     * its non-null slots are returned flattened in the map's iteration order, which is MAC order
     * when called from getRtspLatestOutputIps.
     */
    public static List<RtspOutputIpAdto> calculateLatestRtspOutputIps(
            List<RtspOutputIpAdto> currentIps, RtspNetworkInterface baseInterface, RtspNetworkInterface.Addr baseAddr,
            Set<RtspNetworkInterface> macInterfaces, Map<String, List<RtspOutputIpAdto>> addressMap, 
            int outputsPerIp, int blockCount,
            Map<String, String> ipAddressMappings) {

        List<RtspOutputIpAdto> outputIpAdtos = new ArrayList<>();
        List<RtspOutputIpAdto> list;
        RtspOutputIpAdto ip;

        // Slot in the existing ips first for the purposes of rotation/mac calculation
        for (int i = 0; i < currentIps.size(); i++) {
            // An existing entry goes into slot assignedStart/outputsPerIp of its parent
            // interface's list, so a start of 8 with 4 per IP lands in slot 2. Entries with no
            // parent MAC, with an unknown parent MAC, or with a slot at or beyond blockCount are
            // dropped.
            ip = currentIps.get(i);
            if (ip.parentMac != null && (list = addressMap.get(ip.parentMac)) != null) {
                int index = ip.assignedStart/outputsPerIp;
                if (index < blockCount) {
                    list.set(index, ip);
                }
            }
        }
        
        for (RtspNetworkInterface iface : macInterfaces) {
            if ((list = addressMap.get(iface.macAddress)) != null) {
                for (int i = 0; i < list.size(); i++) {
                    ip = list.get(i);
                    if (ip != null) {
                        // If we do not have it as an interface - remove it
                        boolean found = false;
                        // The entry is kept if its address matches an interface address directly
                        // or through a mapping. Copying its MAC onto the address marks that
                        // address as used, so the steps below do not give it a second slot.
                        for (Addr addr : iface.addresses) {
                            if (ip.address.equals(addr.address) || ip.address.equals(ipAddressMappings.get(addr.address))) {
                                addr.mac = ip.mac;  // Keep the client supplied mac
                                found = true;
                                break;
                            }
                        }
                        if (!found) {
                            // The address no longer exists on the interface, so the slot is freed.
                            list.set(i, null);
                        }
                    }
                }
            }
        }

        for (RtspNetworkInterface iface : macInterfaces) {
            list = addressMap.computeIfAbsent(iface.macAddress, k -> new ArrayList<RtspOutputIpAdto>(Collections.nCopies(blockCount, null)));

            // Match up the host ip address with a block if possible (if macs match)
            if (baseInterface == iface && baseAddr.mac == null) {
                for (int i = 0; i < list.size(); i++) {
                    ip = list.get(i);
                    if (ip == null) {
                        buildOutputIpAdto(outputsPerIp, iface, list, baseAddr, i, ipAddressMappings);
                        break;
                    }
                }
            }

            // Try to match up ip addresses with blocks
            for (Addr addr : iface.addresses) {
                // Each still-unused address takes the first free slot. With no free slot left, it
                // stays unassigned.
                if (addr.mac == null) {
                    for (int i = 0; i < list.size(); i++) {
                        ip = list.get(i);
                        if (ip == null) {
                            buildOutputIpAdto(outputsPerIp, iface, list, addr, i, ipAddressMappings);
                            break;
                        }
                    }
                }
            }

            // Compact the list if possible - move ips to the start of the list
            boolean gapFound = true;
            while (gapFound) {
                gapFound = false;
                int firstEmpty = -1, lastFull = -1;
                for (int i = 0; i < list.size(); i++) {
                    if (firstEmpty < 0 && list.get(i) == null) {
                        firstEmpty = i;
                    }
                    if (list.get(i) != null) {
                        lastFull = i;
                    }
                }
                if (firstEmpty >= 0 && lastFull > firstEmpty) {
                    gapFound = true;
                    ip = list.get(lastFull);
                    for (Addr addr : iface.addresses) {
                        if (addr.address.equals(ip.address) || ip.address.equals(ipAddressMappings.get(addr.address))) {
                            buildOutputIpAdto(outputsPerIp, iface, list, addr, firstEmpty, ipAddressMappings);
                            list.set(lastFull, null);
                            break;
                        }
                    }
                }
            }
        }

        // Transfer list values from addressMap to outputIpAdtos
        addressMap.forEach((mac, list1) -> list1.forEach(adto -> { if (adto != null) outputIpAdtos.add(adto); }));
        
        return outputIpAdtos;
    }

    /**
     * Build and store RtspOutputIpAdto into list.
     * 
     * @param outputsPerIp
     * @param iface
     * @param list
     * @param addr
     * @param index
     * @param ipAddressMappings
     */
    private static void buildOutputIpAdto(int outputsPerIp, RtspNetworkInterface iface, List<RtspOutputIpAdto> list, 
            Addr addr, int index, Map<String, String> ipAddressMappings) {
        // A mapped address replaces the interface address in the entry. Setting addr.mac marks the
        // address as assigned.
        String mappedAddress = ipAddressMappings.get(addr.address);
        RtspOutputIpAdto adto = 
                new RtspOutputIpAdto((mappedAddress != null) ? mappedAddress : addr.address, 
                        iface.macAddress, StringUtil.toMac(iface.rotate(index), "-"),
                        index*outputsPerIp, (index+1)*outputsPerIp - 1);
        list.set(index, adto);
        addr.mac = adto.mac;
    }

    /**
     * Build up a list of output ips based on the latest network configuration and settings. 
     * 
     * @param outputsCount - the number of channels to be supported or 0 for latest calculated
     * @param settings 
     * @param actualRtspOutputsCount
     * @param outputsPerIp
     * @return List of RtspOutputIpAdto
     * @throws Exception
     */
    public static List<RtspOutputIpAdto> getRtspLatestOutputDomains(long outputsCount, Settings settings, 
            int actualRtspOutputsCount, int outputsPerIp) throws Exception {
        
        // A count of zero or less falls back to the number of existing outputs.
        if (outputsCount <= 0) {
            outputsCount = actualRtspOutputsCount;
        }

        String baseAddress = NetworkUtil.getPreferredBaseAddress();
        RtspNetworkInterface iface = OnvifRtspUtil.getRtspNetworkInterface(baseAddress);
        // Rounds the output count up to a whole number of blocks. For example, 10 outputs at 4 per
        // IP gives 10 + (4 - 2) = 12, so 3 blocks.
        int roundedChannelCount = (int) (outputsCount + (outputsCount % outputsPerIp == 0 ? 0 : outputsPerIp-(outputsCount % outputsPerIp)));
        int blockCount = roundedChannelCount/outputsPerIp;
        List<RtspOutputIpAdto> outputIpAdtos = new ArrayList<RtspOutputIpAdto>(Collections.nCopies(blockCount, null));
        RtspOutputIpAdto adto;

        for (int i = 0; i < blockCount; i++) {
            adto = buildRtspOutputIpAdto(iface, outputsPerIp, i);
            outputIpAdtos.set(i, adto);
        }
        return outputIpAdtos;
    }

    /**
     * Build up a list of output ips based on the latest network configuration and settings. 
     * 
     * @param outputsCount - the number of channels to be supported or 0 for latest calculated
     * @param settings 
     * @param actualRtspOutputsCount
     * @param currentIps
     * @param outputsPerIp
     * @param ipAddressMappings
     * @return List of RtspOutputIpAdto
     * @throws Exception
     */
    public static List<RtspOutputIpAdto> getRtspLatestOutputIps(long outputsCount, Settings settings, 
            int actualRtspOutputsCount, List<RtspOutputIpAdto> currentIps, int outputsPerIp, 
            Map<String, String> ipAddressMappings) throws Exception {
        
        if (outputsCount <= 0) {
            outputsCount = actualRtspOutputsCount;
        }

        // Collect the preferred base address
        String baseAddress = "";
        baseAddress = NetworkUtil.getPreferredBaseAddress();
        // A null base address is rejected before any interfaces are scanned.
        if (baseAddress == null) {
            throw new IOException("Problem with base address");
        }
        RtspNetworkInterface baseInterface = null;
        RtspNetworkInterface.Addr baseAddr = null;
        // Retrieve all active (with ip) mac addresses
        Set<RtspNetworkInterface> macInterfaces = new TreeSet<RtspNetworkInterface>();

        int roundedChannelCount = (int) (outputsCount + (outputsCount % outputsPerIp == 0 ? 0 : outputsPerIp-(outputsCount % outputsPerIp)));
        int blockCount = roundedChannelCount/outputsPerIp;
        Map<String, List<RtspOutputIpAdto>> addressMap = new TreeMap<String, List<RtspOutputIpAdto>>();
 
        try {
            Enumeration<NetworkInterface> networkInterfaces = NetworkInterface.getNetworkInterfaces();
            while (networkInterfaces.hasMoreElements()) {
                NetworkInterface networkInterface = networkInterfaces.nextElement();
                // Down interfaces, and interfaces with no MAC string, are skipped.
                if (!networkInterface.isUp()) continue;

                String mac = StringUtil.toMac(networkInterface.getHardwareAddress(), "-");
                if (mac == null) continue;
                // just create the list for presentation at this point
                addressMap.computeIfAbsent(mac, k -> new ArrayList<RtspOutputIpAdto>(Collections.nCopies(blockCount, null)));
                RtspNetworkInterface iface = new RtspNetworkInterface(networkInterface.getHardwareAddress());
                macInterfaces.add(iface);

                for (InterfaceAddress interfaceAddress : networkInterface.getInterfaceAddresses()) {
                    // Only non-loopback IPv4 addresses can be assigned to blocks.
                    if (!interfaceAddress.getAddress().isLoopbackAddress() && 
                            !(interfaceAddress.getAddress() instanceof Inet6Address)) {
                        String address = interfaceAddress.getAddress().getHostAddress();
                        Addr addr = new Addr(address); 
                        iface.addresses.add(addr);
                        // The base address is matched by its string form. If several interfaces
                        // carried it, the last one seen would win.
                        if (address.equals(baseAddress)) {
                            baseInterface = iface;
                            baseAddr = addr;
                        }
                    }
                }
            }
        }
        catch (SocketException e) {
            throw e;
        }

        return calculateLatestRtspOutputIps(
                currentIps, baseInterface, baseAddr, 
                macInterfaces, addressMap,
                outputsPerIp, blockCount, ipAddressMappings);
    }
    
    /**
     * Copies each saved entry as it stands, replacing only the address when it has a mapping.
     * Ranges and MACs are not recomputed.
     */
    public static List<RtspOutputIpAdto> getRtspOutputIps(Settings settings, Map<String, String> ipAddressMappings) {
        String ipMacPair;
        List<RtspOutputIpAdto> outputIpAdtos = new ArrayList<>();
        for(RtspOutputIp outputIp: settings.getRtspOutputIps()) {
	        ipMacPair = outputIp.getAddress();
	        String mappedAddress = ipAddressMappings.get(ipMacPair);
	        RtspOutputIpAdto adto =
	        		new RtspOutputIpAdto(
	        				(mappedAddress != null) ? mappedAddress : outputIp.getAddress(),
	        				outputIp.getParentMac(),
	        				outputIp.getMac(),
	        				outputIp.getAssignedStart(),
	        				outputIp.getAssignedEnd());
	        outputIpAdtos.add(adto);
        }
        return outputIpAdtos;
    }
    
}
