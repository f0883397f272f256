/*
 * Works out where an HTTP request came from, using its Origin and Referer headers, and where it
 * was sent, using X-Forwarded-Host or Host. It then refuses the request unless the target host is
 * localhost, the local endpoint or a whitelisted name. The constructor does all the work and the
 * getters only expose the results. Two servlet context attributes control the check: a flag that
 * turns it off and a set of allowed hosts.
 */
package com.cyderex.struts;

import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.exceptions.WRSecurityException;

import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.ServletContext;
import javax.servlet.ServletRequest;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

final class TrustedRequestInfo {

	private static final Log LOG = LogFactory.getLog(TrustedRequestInfo.class);


	private final Origin sourceOrigin;

	private final Origin targetOrigin;


	/**
	 * Both origins are worked out before any check runs. A request that is not an
	 * HttpServletRequest gets null origins and skips validation. Any failed host check throws
	 * WRSecurityException, so no instance is built.
	 */
	TrustedRequestInfo(final ServletRequest request, final ServletContext servletContext) throws WRSecurityException {

		if (request instanceof HttpServletRequest) {
			this.sourceOrigin = determineSourceOrigin((HttpServletRequest) request);
			this.targetOrigin = determineTargetOrigin((HttpServletRequest) request);
		}
		else {
			this.sourceOrigin = null;
			this.targetOrigin = null;
		}

		if (this.targetOrigin != null) {
			validateTargetHost(this.targetOrigin.getHost(), request, servletContext);
			// A forwarded host comes from the client unless a proxy sets it, so the host the
			// request itself names is checked as well.
			validateTargetHost(request.getServerName(), request, servletContext);
		}
	}

	private static Origin determineSourceOrigin(final HttpServletRequest request) {

		Origin originByOrigin;
		final String originHeader = request.getHeader("Origin");
		if (originHeader != null) {
			if (originHeader.length() > 0) {
				originByOrigin = parseOriginHeader(originHeader);
				if (originByOrigin == null)
					return null;
			}
			else {
				return null;
			}
		}
		else {
			originByOrigin = null;
		}

		final Referer referer;
		Origin originByReferer;
		final String refererHeader = request.getHeader("Referer");
		if (refererHeader != null) {
			referer = parseRefererHeader(refererHeader);
			if (referer == null)
				return null;
			else if (referer.origin != null)
				originByReferer = referer.origin;
			else
				originByReferer = null;
		}
		else {
			referer = null;
			originByReferer = null;
		}

		if (originByOrigin != null) {
			if ((originByReferer != null) && (!originByOrigin.equals(originByReferer))) {
				return null;
			}
			return originByOrigin;
		}
		else if (originByReferer != null) {
			return originByReferer;
		}
		return null;
	}

	/**
	 * X-Forwarded-Host takes precedence over Host. With neither header the target is null and the
	 * constructor validates nothing.
	 */
	private static Origin determineTargetOrigin(final HttpServletRequest request) {

		String hostHeader = request.getHeader("X-Forwarded-Host");
		if (hostHeader == null) {
			hostHeader = request.getHeader("Host");
		}
		if (hostHeader == null) return null;

		return parseHostHeader(hostHeader);
	}

	private static void validateTargetHost(final String targetHost, final ServletRequest request,
			final ServletContext servletContext) throws WRSecurityException {

		// If this attribute holds Boolean.TRUE, every host check is skipped.
		if (Boolean.TRUE.equals(servletContext.getAttribute("com.cyderex.struts.HOST_ALWAYS_ALLOWED_KEY"))) return;

		LOG.debug("Validating target host " + targetHost);

		// Check: well-known localhost host names always allowed
		if ("localhost".equals(targetHost) || "127.0.0.1".equals(targetHost))
			return;

		// Accepts the host when it equals the name or address of the local interface that received
		// the request.
		final String requestLocalHost = request.getLocalName();
		final String requestLocalHostIP = request.getLocalAddr();
		LOG.debug("Validating against request local endpoint: " + requestLocalHost + "/" + requestLocalHostIP);
		if (requestLocalHost.equals(targetHost) || requestLocalHostIP.equals(targetHost)) {
			return;
		}

		// Check: against whitelist
		LOG.debug("Validating against whitelist");
		// This attribute must hold a Set of host strings. The match is exact and ignores the port.
		@SuppressWarnings("unchecked")
		final Set<String> hostWhitelist = (Set<String>) servletContext
				.getAttribute("com.cyderex.struts.HOST_WHITELIST_KEY");
		if (hostWhitelist.contains(targetHost))
			return;

		LOG.warn("Validation failed for target host " + targetHost);
		throw new WRSecurityException("Invalid request target host");
	}

	private static final Pattern ORIGIN_HEADER_PATTERN = Pattern.compile("^.+?://(.+?)(?::(\\d+))?$");

	private static Origin parseOriginHeader(final String originHeader) {
		final Matcher m = ORIGIN_HEADER_PATTERN.matcher(originHeader);
		if (m.matches()) {
			return new Origin(m.group(1), StringUtils.defaultIfEmpty(m.group(2), "80"));
		}
		return null; // malformed header
	}

	private static final Pattern REFERER_HEADER_PATTERN = Pattern.compile("^(?:.+?://(.+?)(?::(\\d+))?)?/.*$");

	private static Referer parseRefererHeader(final String refererHeader) {
		final Matcher m = REFERER_HEADER_PATTERN.matcher(refererHeader);
		if (m.matches()) {
			final Origin origin;
			// A null group 1 means a relative Referer. It is kept as a Referer with no origin
			// rather than treated as malformed.
			if (m.group(1) != null) {
				origin = new Origin(m.group(1), StringUtils.defaultIfEmpty(m.group(2), "80"));
			}
			else {
				origin = null; // same origin
			}
			return new Referer(origin);
		}
		return null; // malformed header
	}

	private static final class Referer {
		final Origin origin;

		Referer(final Origin origin) {
			this.origin = origin;
		}
	}

	/**
	 * "a.com:8080" gives a.com and 8080. "a.com" gives a.com and the default 80.
	 */
	private static final Pattern HOST_HEADER_PATTERN = Pattern
			.compile("^(.+?)(?::(\\d+))?$");

	private static Origin parseHostHeader(final String hostHeader) {
		final Matcher m = HOST_HEADER_PATTERN.matcher(hostHeader);
		if (m.matches()) {
			return new Origin(m.group(1), StringUtils.defaultIfEmpty(m.group(2), "80"));
		}
		return null; // malformed header
	}

	public Origin getSourceOrigin() {
		return this.sourceOrigin;
	}

	public Origin getTargetOrigin() {
		return this.targetOrigin;
	}

	/**
	 * <p>
	 * Host and port of a request origin.
	 * </p>
	 */
	public static final class Origin {

		private final String host;
		private final String port;


		/**
		 * Both parts are required, so equals, hashCode and toString never dereference null.
		 */
		private Origin(final String host, final String port) {
			if ((host == null) || (port == null)) throw new NullPointerException();
			this.host = host;
			this.port = port;
		}


		public String getHost() {
			return this.host;
		}

		final String getPort() {
			return this.port;
		}


		@Override
		public boolean equals(final Object obj) {
			if (obj == this) return true;
			if (!(obj instanceof Origin)) return false;
			final Origin that = (Origin) obj;
			return this.host.equals(that.host)
					&& this.port.equals(that.port);
		}

		/**
		 * Hashing only the host stays consistent with equals, because equal origins always share a
		 * host.
		 */
		@Override
		public int hashCode() {
			return this.host.hashCode();
		}

		@Override
		public String toString() {
			return this.host + ':' + this.port;
		}
	}

}
