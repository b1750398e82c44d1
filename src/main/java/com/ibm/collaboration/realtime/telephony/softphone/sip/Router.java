/*
 * Chooses the next hop for each outgoing SIP request in a fixed priority order. setRequestHop
 * stores a one-time override in a shared map that getNextHop consumes; otherwise the hop comes
 * from the top Route header, the configured outbound proxy, or the request URI, with transport and
 * port defaults filled in by toHop and parseHop.
 */
package com.ibm.collaboration.realtime.telephony.softphone.sip;

import java.util.Collections;
import java.util.ListIterator;
import java.util.Map;
import java.util.WeakHashMap;

import javax.sip.ListeningPoint;
import javax.sip.SipException;
import javax.sip.SipStack;
import javax.sip.address.Hop;
import javax.sip.address.SipURI;
import javax.sip.address.URI;
import javax.sip.header.RouteHeader;
import javax.sip.message.Request;

/**
 * The softphone's SIP router, named by javax.sip.ROUTER_PATH: a request goes to the hop set on
 * it by setRequestHop, else to its first Route, else to the outbound proxy, else to the host of
 * its request URI.
 */
public class Router implements javax.sip.address.Router {

	/**
	 * Weak keys let the overrides of requests that are never sent disappear with the request; the
	 * synchronized wrapper serializes access from setRequestHop and getNextHop callers.
	 */
	private static final Map<Request, Hop> requestHops = Collections.synchronizedMap(new WeakHashMap<Request, Hop>());

	private final Hop outboundProxy;

	/**
	 * @param stack the SIP stack
	 * @param outboundProxy the javax.sip.OUTBOUND_PROXY setting, "host[:port]/transport", or null
	 */
	public Router(SipStack stack, String outboundProxy) {
		this.outboundProxy = outboundProxy == null || outboundProxy.trim().length() == 0 ? null : parseHop(outboundProxy.trim());
	}

	/** Sends the request to the hop, whatever its headers say. */
	public static void setRequestHop(Request request, Hop hop) {
		requestHops.put(request, hop);
	}

	public Hop getNextHop(Request request) throws SipException {
		// remove makes an override apply to one lookup only; a second lookup of the same request
		// falls through to the headers.
		Hop hop = requestHops.remove(request);
		if (hop != null) {
			return hop;
		}
		ListIterator<?> routes = request.getHeaders(RouteHeader.NAME);
		if (routes != null && routes.hasNext()) {
			return toHop(((RouteHeader) routes.next()).getAddress().getURI());
		}
		if (outboundProxy != null) {
			return outboundProxy;
		}
		return toHop(request.getRequestURI());
	}

	@SuppressWarnings("rawtypes")
	public ListIterator getNextHops(Request request) {
		try {
			// Always a single hop, or an empty iterator when no hop can be found, for instance for
			// a non-SIP URI.
			return Collections.singletonList(getNextHop(request)).listIterator();
		} catch (SipException e) {
			return Collections.emptyList().listIterator();
		}
	}

	public Hop getOutboundProxy() {
		return outboundProxy;
	}

	private static Hop toHop(URI uri) throws SipException {
		if (!(uri instanceof SipURI)) {
			throw new SipException("no route to " + uri); //$NON-NLS-1$
		}
		SipURI sipURI = (SipURI) uri;
		// An explicit transport parameter is upper-cased; otherwise sips gives TLS and sip gives
		// UDP. A port of 0 or less takes the default, so sips:h yields h:5061/TLS.
		String transport = sipURI.getTransportParam() != null ? sipURI.getTransportParam().toUpperCase()
				: sipURI.isSecure() ? ListeningPoint.TLS : ListeningPoint.UDP;
		int port = sipURI.getPort() > 0 ? sipURI.getPort() : ListeningPoint.TLS.equals(transport) ? 5061 : 5060;
		return new SimpleHop(sipURI.getHost(), port, transport);
	}

	private static Hop parseHop(String value) {
		String transport = ListeningPoint.UDP;
		int slash = value.indexOf('/');
		if (slash != -1) {
			transport = value.substring(slash + 1).toUpperCase();
			value = value.substring(0, slash);
		}
		// The last colon splits off the port: h:5070/tcp parses as host h, port 5070, TCP, and
		// h/tls as h, 5061, TLS; with no slash the transport is UDP.
		int colon = value.lastIndexOf(':');
		int port = ListeningPoint.TLS.equals(transport) ? 5061 : 5060;
		if (colon != -1) {
			port = Integer.parseInt(value.substring(colon + 1));
			value = value.substring(0, colon);
		}
		return new SimpleHop(value, port, transport);
	}

	private static final class SimpleHop implements Hop {
		private final String host;
		private final int port;
		private final String transport;

		SimpleHop(String host, int port, String transport) {
			this.host = host;
			this.port = port;
			this.transport = transport;
		}

		public String getHost() {
			return host;
		}

		public int getPort() {
			return port;
		}

		public String getTransport() {
			return transport;
		}

		public String toString() {
			return host + ':' + port + '/' + transport;
		}
	}
}
