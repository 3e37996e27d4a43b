/*
 * Supplies values about the license and the local machine: two helpers print a LicenseInfo's key
 * to standard output, and getLocalAddress returns this machine's IPv4 address and host name as one
 * comma-joined string. LicenseManager splits that string on "," and uses index 0 as the address
 * and index 1 as the host name, so that two-part order is the contract.
 */
package com.quasania;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.Enumeration;

/**
 * Utilities that query the local environment for license information.
 */
public class LicenseInfoProvider {
	public static String describe(LicenseInfo p) {
		System.out.println("Inside b63.." + p.getLicenseKey());
		return p.getLicenseKey();
	}

	/**
	 * Prints the key and returns true whatever the key is.
	 */
	public static boolean logValue(LicenseInfo p) {
		System.out.println(p.getLicenseKey());
		return true;
	}

	/**
	 * Returns "address,hostname" of the first IPv4 address on an eth/ens
	 * interface, falling back to the local host.
	 */
	public static String getLocalAddress() {
		Enumeration<NetworkInterface> interfaces;

		StringBuffer address = null;
		try {
			StringBuffer network = null;
			interfaces = NetworkInterface.getNetworkInterfaces();
			while (interfaces.hasMoreElements()) {
				NetworkInterface current = interfaces.nextElement();

				String name = current.getName();
				// Only interface names containing "eth" or "ens" are searched; for example "ens33"
				// qualifies and "lo" does not.
				if (name.contains("eth") || name.contains("ens")) {
					Enumeration<InetAddress> addresses = current.getInetAddresses();
					InetAddress addr;
					String ip;
					while (addresses.hasMoreElements()) {
						addr = addresses.nextElement();

						ip = addr.getHostAddress();
						if (ip.contains(name) || ip.contains(":"))
							continue;
						else {
							StringBuffer sb = new StringBuffer();

							sb.append(addr.getHostAddress() + "," + InetAddress.getLocalHost().getHostName());
							return sb.toString();
						}
					}

				}

			}

			// network stays null, so reaching here always takes the else branch and returns the
			// local host's own address and name.
			if (network != null && network.toString().length() > 0) {
				address = network;
			} else {
				StringBuffer sb = new StringBuffer();
				InetAddress inetaddr;
				inetaddr = InetAddress.getLocalHost();
				sb.append(inetaddr.getHostAddress() + "," + inetaddr.getHostName());
				return sb.toString();
			}

		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		// Reached only after a caught exception, and address is still null then, so the result is
		// null.
		return address == null ? null : address.toString();
	}
}
