package de.evnelia;

import android.net.wifi.WifiManager;

import java.net.NetworkInterface;
import java.util.Collections;
import java.util.List;

/**
 * Read MAC address from platform interface.
 * This is required because in some API versions {@code WifiManager#getConnectionInfo().getMacAddress()}
 * returns dummy data.
 */
public final class MacAddressReader {

    /**
     * @return WLAN device MAC address or null
     */
    public static String getWifiMacAddress() {
      final WifiManager wifiMan;
      if ((wifiMan = AppContext.getWifiManager()) == null) return null;

      // try to get MAC address from WifiManager
      String wifiMac;
      // An address starting with "02:00:00" is treated as the dummy value and falls through to the
      // interface scan.
      if ((wifiMac = wifiMan.getConnectionInfo().getMacAddress()) != null &&
              !wifiMac.startsWith("02:00:00")) {
         return wifiMac;
      }

      // iterate over list of known devices
      try {
       final List<NetworkInterface> all = Collections.list(NetworkInterface.getNetworkInterfaces());
       for (NetworkInterface nif : all) {
        // Only the interface named "wlan0" is used, matched case-insensitively.
        if (!"wlan0".equalsIgnoreCase(nif.getName())) {
            continue;
        }
        final byte[] macBytes = nif.getHardwareAddress();
        if (macBytes == null) {
            // A wlan0 without a hardware address ends the search with null; other interfaces are
            // not tried.
            return null;
        }
        if (macBytes.length == 0)
                return null;

        final StringBuilder mac = new StringBuilder(100);

        for (byte b : macBytes) {
            // Each byte becomes two upper-case hex digits and a colon; negative bytes print
            // unsigned, so -1 gives "FF".
            mac.append(String.format("%02X:", b));
        }
        // Drops the trailing colon. Example: bytes 0x0A, 0x1B give "0A:1B".
        mac.setLength(mac.length()-1);
        return mac.toString();
       }
      } catch (Exception ex) {
      }
      // Reached when no wlan0 exists or enumeration throws.
      return null;
    }
}
