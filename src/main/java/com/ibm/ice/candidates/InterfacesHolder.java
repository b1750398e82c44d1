/*
 * Builds, once and at construction, the list of local addresses to gather on, keeping each
 * address's adapter name alongside it, and answers counts and lookups over that list. The
 * constructor reads the setting and collects the matching adapters. Only when there is no setting
 * and nothing non-loopback was found does it collect again, this time taking loopback adapters. A
 * failure to enumerate the adapters becomes an IllegalStateException.
 */
package com.ibm.ice.candidates;

import com.ibm.utils.Configuration;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;

/**
 * The local addresses candidates are gathered on: those of the adapters named by the ICE
 * property ice.interfaces (comma-separated, e.g. "lo"; from the ICE settings, else the system
 * property of that name), else of every adapter that is up and not
 * loopback, else of the loopback adapter. Link-local IPv6 addresses are left out.
 */
public class InterfacesHolder {
	public static final String INTERFACES = "ice.interfaces";

	/**
	 * These are parallel lists: entry i of _adapters names the adapter of address i, and collect
	 * always adds to both together.
	 */
	private final ArrayList<InetAddress> _interfaces = new ArrayList<InetAddress>();
	private final ArrayList<String> _adapters = new ArrayList<String>();

	public InterfacesHolder() {
		Properties properties = Configuration.getInstance().get_properties();
		String names = properties == null ? null : properties.getProperty(INTERFACES);
		if (names == null) {
			names = System.getProperty(INTERFACES);
		}
		// Splits on commas and drops the spaces around them, so " lo , eth0 " becomes lo and eth0.
		List<String> wanted = names == null ? null : Arrays.asList(names.trim().split("\\s*,\\s*"));
		try {
			collect(wanted, false);
			// A configured list that matches nothing stays empty; the loopback fallback applies
			// only when no setting exists.
			if (_interfaces.isEmpty() && wanted == null) {
				collect(null, true);
			}
		} catch (SocketException e) {
			throw new IllegalStateException("Cannot list the network interfaces", e);
		}
	}

	private void collect(List<String> wanted, boolean loopback) throws SocketException {
		for (NetworkInterface nif : Collections.list(NetworkInterface.getNetworkInterfaces())) {
			// With names given, an adapter is taken whether it is up or not and whether it is
			// loopback or not. Without names, it must be up and its loopback state must match the
			// flag.
			boolean use = wanted != null ? wanted.contains(nif.getName())
					: nif.isUp() && nif.isLoopback() == loopback;
			if (!use) {
				continue;
			}
			for (InetAddress address : Collections.list(nif.getInetAddresses())) {
				if (!address.isLinkLocalAddress()) {
					_interfaces.add(address);
					_adapters.add(nif.getName());
				}
			}
		}
	}

	/**
	 * Returns the live list, not a copy.
	 */
	public ArrayList<InetAddress> getInterfaces() {
		return _interfaces;
	}

	/** The IPv4 addresses, plus the IPv6 ones when ipv6 is true. */
	public int getNumberOfAvailableInterfaces(boolean ipv6) {
		int count = 0;
		for (InetAddress address : _interfaces) {
			// With ipv6 true every address counts, so the result equals the list size.
			if (address instanceof Inet4Address || ipv6) {
				count++;
			}
		}
		return count;
	}

	public int getNumberOfIPV6Interfaces() {
		int count = 0;
		for (InetAddress address : _interfaces) {
			if (address instanceof Inet6Address) {
				count++;
			}
		}
		return count;
	}

	/** The adapter name of a local address, or null if it is not one of them. */
	public String getAdapter(InetAddress address) {
		// indexOf finds the first equal address, so an address present on two adapters reports the
		// first adapter.
		int index = _interfaces.indexOf(address);
		return index < 0 ? null : _adapters.get(index);
	}
}
