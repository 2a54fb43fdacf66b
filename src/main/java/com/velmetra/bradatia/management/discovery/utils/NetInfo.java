/*
 * Takes a one-time snapshot of the phone's Wi-Fi address, MAC, SSID, gateway and prefix length
 * from WifiManager's connection and DHCP info. It also offers static conversions between dotted
 * IPv4 strings and the int and long forms. The fields are public and are never refreshed, so a new
 * NetInfo is needed to see a changed connection.
 */
package com.velmetra.bradatia.management.discovery.utils;

import android.content.Context;
import android.net.DhcpInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * Snapshot of the phone's Wi-Fi connection, read once in the constructor. Without a Wi-Fi
 * connection ip stays "0.0.0.0".
 */
public class NetInfo {

    public static final String NOIP = "0.0.0.0";

    public String ip = NOIP;
    /**
     * Kept as 24 when there is no WifiManager, no DHCP info, or a zero netmask.
     */
    public int cidr = 24;
    public String gatewayIp = NOIP;
    /**
     * Without location permission Android reports "<unknown ssid>".
     */
    public String ssid = "";
    /**
     * May be null; recent Android versions report "02:00:00:00:00:00".
     */
    public String macAddress;

    public NetInfo(Context context) {
        // The system service is looked up through the application context.
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (wifi == null) {
            return;
        }
        WifiInfo info = wifi.getConnectionInfo();
        if (info != null) {
            ip = getIpFromIntSigned(info.getIpAddress());
            macAddress = info.getMacAddress();
            if (info.getSSID() != null) {
                ssid = info.getSSID();
                // Named networks come wrapped in double quotes
                if (ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
                    ssid = ssid.substring(1, ssid.length() - 1);
                }
            }
        }
        DhcpInfo dhcp = wifi.getDhcpInfo();
        if (dhcp != null) {
            gatewayIp = getIpFromIntSigned(dhcp.gateway);
            // A zero netmask means DHCP gave none, so the default /24 stays.
            if (dhcp.netmask != 0) {
                cidr = Integer.bitCount(dhcp.netmask);
            }
        }
    }

    /**
     * Addresses from WifiManager are ints with the first octet in the lowest byte.
     */
    public static String getIpFromIntSigned(int ip) {
        return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
    }

    public static String getIpFromLongUnsigned(long ip) {
        return ((ip >> 24) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + (ip & 0xFF);
    }

    /**
     * "192.168.1.10" becomes 0xC0A8010A. Returns 0 for a string that is not a dotted IPv4 address.
     */
    public static long getUnsignedLongFromIp(String ip) {
        if (ip == null) {
            return 0;
        }
        // The dot is escaped because split takes a regular expression.
        String[] parts = ip.split("\\.");
        if (parts.length != 4) {
            return 0;
        }
        long result = 0;
        try {
            for (String part : parts) {
                result = (result << 8) | (Integer.parseInt(part) & 0xFF);
            }
        } catch (NumberFormatException e) {
            // A non-numeric part gives 0, the same result as a malformed string.
            return 0;
        }
        return result;
    }
}
