/*
 * Reads USB device details from Linux sysfs under /sys/bus/usb/devices/<port>. isDeviceConnected
 * only checks that the port's directory exists. getUsbDeviceInfo reads five attribute files
 * (idVendor, idProduct, product, busnum, devnum), trimming whitespace, and any unreadable file
 * aborts it with an IOException.
 */
package com.albenex.pss.manager.util;

import com.albenex.pss.util.IoUtil;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

public class UnixUsbUtils
{
   public static class UsbDeviceInfo
   {
      public String vid;
      public String pid;
      public String product;
      public String busnum;
      public String devnum;
   }

   public static boolean isDeviceConnected(String port)
   {
      return Files.exists(Paths.get("/sys/bus/usb/devices", port));
   }

   private static String getUsbDeviceInfo(String port, String property) throws IOException
   {
      return IoUtil.readAsciiFile("/sys/bus/usb/devices/" + port + "/" + property).trim();
   }

   public static UsbDeviceInfo getUsbDeviceInfo(String port) throws IOException
   {
      UsbDeviceInfo info = new UsbDeviceInfo();
      info.vid = getUsbDeviceInfo(port, "idVendor");
      info.pid = getUsbDeviceInfo(port, "idProduct");
      info.product = getUsbDeviceInfo(port, "product");
      info.busnum = getUsbDeviceInfo(port, "busnum");
      info.devnum = getUsbDeviceInfo(port, "devnum");
      return info;
   }
}
