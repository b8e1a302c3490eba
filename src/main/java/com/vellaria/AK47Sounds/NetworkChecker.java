package com.vellaria.AK47Sounds;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Tells whether the device has a network to download over
 */
public final class NetworkChecker {

	private NetworkChecker() {
	}

	/**
	 * True when a network interface other than the loopback is up
	 */
	public static boolean isNetworkAvailable() {
		try {
			Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces != null && interfaces.hasMoreElements()) {
				NetworkInterface networkInterface = interfaces.nextElement();
				if (networkInterface.isUp() && !networkInterface.isLoopback()) {
					return true;
				}
			}
		} catch (SocketException e) {
			// The interfaces can't be listed: count as no network
		}
		return false;
	}
}
