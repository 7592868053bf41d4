/*
 * Validates dotted IPv4 text, resolves host names to their IPv4 addresses, and reads the device's
 * Wi-Fi and interface addresses. resolveHost takes the first IPv4 result of resolveHostAddresses.
 * Both rethrow UnknownHostException unchecked through sneakyThrow.
 */
package com.quatetia.sdk.utils;

import android.content.Context;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.TextUtils;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class NetworkUtil {

	public static boolean isIpv4Address(String address) {
		if (TextUtils.isEmpty(address)) {
			return false;
		}
		String regex = "^(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)(\\.(25[0-5]|2[0-4]\\d|[0-1]?\\d?\\d)){3}$";
		return address.matches(regex);
	}

	public static List<InetAddress> resolveHostAddresses(String domain) {
		List<InetAddress> hosts = new ArrayList<InetAddress>();
		InetAddress[] all;
		try {
			all = InetAddress.getAllByName(domain);
			for (InetAddress address : all) {
				// IPv6 results are dropped because their text fails the IPv4 pattern.
				if (NetworkUtil.isIpv4Address(address.getHostAddress())) {
					hosts.add(address);
				}
			}
			return hosts;
		} catch (UnknownHostException e) {
			throw sneakyThrow(e);
		}
	}

	public static InetAddress resolveHost(String host) {
		List<InetAddress> addressList = NetworkUtil.resolveHostAddresses(host);
		if (addressList != null && addressList.size() > 0) {
			return addressList.get(0);
		}
		// An empty list, such as for a name with only IPv6 records, ends up here as
		// UnknownHostException.
		throw sneakyThrow(new UnknownHostException(host));
	}

	public static String intToIp(int i) {
		StringBuilder builder = new StringBuilder();
		builder.append((i & 0xFF)).append(".");
		builder.append((i >> 8 & 0xFF)).append(".");
		builder.append((i >> 16 & 0xFF)).append(".");
		builder.append((i >> 24 & 0xFF));

		return builder.toString();
	}// intToIp

	public static String getWifiIp(Context context) {
		String ip = null;
		try {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifiInfo = wifiManager.getConnectionInfo();
			ip = intToIp(wifiInfo.getIpAddress());
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ip;
	}

	public static String getLocalIp() {
		try {
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en
					.hasMoreElements();) {
				NetworkInterface intf = en.nextElement();
				for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr
						.hasMoreElements();) {
					InetAddress inetAddress = enumIpAddr.nextElement();
					// Returns the first non-loopback, non-link-local address in enumeration order,
					// which may be IPv4 or IPv6. Returns null when no such address exists or
					// enumeration fails.
					if (!inetAddress.isLoopbackAddress() && !inetAddress.isLinkLocalAddress()) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (SocketException e) {
			e.printStackTrace();
		}
		return null;
	}

	// Rethrows any exception, checked or not, without declaring it.
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
		throw (T) thrown;
	}
}
