/*
 * Assembles a URI string from settings collected through chained setters. build() writes scheme,
 * host, port and context path when the URI is absolute or host-absolute, then the encoded path
 * segments, the query string and the fragment. When a signer is set, a RequestSignatureBuilder
 * receives the path (if the signer asks for it) and each signed parameter in insertion order. The
 * resulting signature goes either into a CRC query parameter or into the path at the signer's
 * position. Relative results drop their leading slash.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.security.RTXUriSigner;

import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.codec.EncoderException;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;

/**
 * {@link UriBuilder} implementation based on an {@link FastURLEncoder} instance.
 */
public class DefaultUriBuilder implements UriBuilder {

	/**
	 * Query parameter name that carries the signature when the signer reports a negative path
	 * position.
	 */
	private static final String SIGNATURE_PARAM_NAME = "CRC";
	/**
	 * Path segment written in place of the signature when none was produced, so the number of path
	 * segments stays the same.
	 */
	private static final String NULL_SIGNATURE_VALUE = "_";

	private boolean absolute;
	private String protocol;
	private String host;
	private int port;
	private boolean hostAbsolute;
	private String contextPath;
	/**
	 * Never null, because setPath maps null or empty input to the shared empty array and build()
	 * can loop over it directly.
	 */
	private String[] path = ArrayUtils.EMPTY_STRING_ARRAY;
	private Map parameters;
	private String fragment;
	private RTXUriSigner signer;
	/**
	 * Null means every parameter with a serialized value is signed; otherwise only the named keys
	 * are signed.
	 */
	private Set signedParameters;
	private FastURLEncoder urlEncoder;

	/**
	 * Creates a new builder.
	 * 
	 * @param urlEncoder
	 *            {@link FastURLEncoder} instance.
	 */
	public DefaultUriBuilder(FastURLEncoder urlEncoder) {
		if (urlEncoder == null)
			throw new NullPointerException("URL encoder is required for building URIs");
		this.urlEncoder = urlEncoder;
		// Insertion order fixes both the order of pairs in the query string and the order in which
		// tokens are fed to the signature.
		this.parameters = new LinkedHashMap();
	}

	public UriBuilder setAbsolute(boolean absolute) {
		this.absolute = absolute;
		return this;
	}

	public UriBuilder setProtocol(String protocol) {
		this.protocol = protocol;
		return this;
	}

	public UriBuilder setHost(String host) {
		this.host = host;
		return this;
	}

	public UriBuilder setPort(int port) {
		this.port = port;
		return this;
	}

	public UriBuilder setHostAbsolute(boolean hostAbsolute) {
		this.hostAbsolute = hostAbsolute;
		return this;
	}

	public UriBuilder setContextPath(String contextPath) {
		if (contextPath != null) {
			// Leaves exactly one leading slash and no trailing one, e.g. "app/" and "/app/" both
			// become "/app", and "" becomes "/".
			this.contextPath = "/" + StringUtils.strip(contextPath, "/");
		} else
			this.contextPath = null;
		return this;
	}

	public UriBuilder setPath(String path) {
		// Outer slashes are trimmed and adjacent separators collapse, so "/a//b/" gives {"a","b"};
		// a null path gives null and so the empty array.
		return setPath(StringUtils.split(StringUtils.strip(path, "/"), "/"));
	}

	public UriBuilder setPath(String[] path) {
		this.path = !ArrayUtils.isEmpty(path) ? path : ArrayUtils.EMPTY_STRING_ARRAY;
		return this;
	}

	public UriBuilder addParameter(String name, Object value) {
		// A repeated name replaces the earlier value but keeps the position it was first inserted
		// at.
		parameters.put(name, value);
		return this;
	}

	public UriBuilder addParameters(Map params) {
		if (params != null) {
			parameters.putAll(params);
		}
		return this;
	}

	public UriBuilder setFragment(String fragment) {
		this.fragment = fragment;
		return this;
	}

	public UriBuilder setSigner(RTXUriSigner signer) {
		this.signer = signer;
		return this;
	}

	public UriBuilder setSignedParameters(Set signedParameters) {
		// The set is copied, so later changes to the caller's set do not alter which keys are
		// signed.
		this.signedParameters = signedParameters != null ? new HashSet(signedParameters) : null;
		return this;
	}

	/**
	 * Any exception raised while building, including the missing-context-path
	 * IllegalStateException and encoder failures, is wrapped in RTXException by the catch at the
	 * end.
	 */
	public String build() throws RTXException {
		RequestSignatureBuilder signatureBuilder;
		if (this.signer != null)
			signatureBuilder = new RequestSignatureBuilder(this.signer);
		else
			signatureBuilder = null;
		try {
			StringBuffer sb = new StringBuffer(100);

			/*
			 * Prepend protocol, host and port.
			 */
			if (this.absolute || this.hostAbsolute) {
				if (this.absolute) {
					// The scheme defaults to http and is lower-cased before it is both written and
					// passed to the port check.
					String scheme = StringUtils.defaultIfEmpty(this.protocol, "http").toLowerCase();
					sb.append(scheme);
					sb.append("://");
					sb.append(StringUtils.defaultIfEmpty(this.host, "localhost"));
					if (Requests.isPortRequired(scheme, this.port)) {
						sb.append(':');
						sb.append(this.port);
					}
				}

				/*
				 * Prepend context path.
				 */
				if (StringUtils.isEmpty(this.contextPath)) {
					// Host-absolute URIs start at the context path with no scheme or host, so both
					// modes need it.
					throw new IllegalStateException("Context path is required for absolute and host-absolute URIs");
				}
				sb.append(this.contextPath);
			}

			/* Sign path, if needed. */
			if (signatureBuilder != null && this.signer.signWithPath()) {
				// The token is the unencoded segments joined under a leading slash, e.g. {"a","b
				// c"} gives "/a/b c"; an empty path gives "/".
				signatureBuilder.addToken("/" + StringUtils.defaultString(StringUtils.join(this.path, "/")));
			}

			/* Encode parameters. */
			StringBuffer queryString = new StringBuffer();
			if (!this.parameters.isEmpty()) {
				Iterator i = this.parameters.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry entry = (Map.Entry) i.next();
					String key = (String) entry.getKey();
					Object value = entry.getValue();
					// Null values, and values that serialize to null, are left out of both the
					// query string and the signature.
					if (value != null) {
						String serializedValue = Requests.serializeValue(value);
						if (serializedValue != null) {
							/* Sign parameter value, if needed. */
							if (signatureBuilder != null && (this.signedParameters == null || this.signedParameters.contains(key))) {
								// The raw value is signed, not its serialized or encoded form.
								signatureBuilder.addToken(key, value);
							}

							/* Append encoded parameter to URL query string. */
							queryString.append('&');
							queryString.append(this.urlEncoder.encode(key));
							queryString.append('=');
							queryString.append(this.urlEncoder.encode(serializedValue));
						}
					}
				}
			}

			/* Encode signature, if present. */
			if (signatureBuilder != null) {
				String signature = Signatures.toString(signatureBuilder.getSignature());
				// A negative position sends the signature to the query string; zero or more
				// inserts it as a path segment before the segment at that index.
				int signaturePos = this.signer.getSignaturePathPosition();
				if (signaturePos < 0) {
					/* Append the path. */
					for (int i = 0; i < this.path.length; i++) {
						appendSlash(sb);
						sb.append(encodePath(this.path[i]));
					}

					/* Append the signature to the query string. */
					if (signature != null) {
						queryString.append('&');
						queryString.append(SIGNATURE_PARAM_NAME);
						queryString.append('=');
						queryString.append(signature);
					}
				} else {
					/* Append path including a signature placeholder. */
					for (int i = 0; i < this.path.length; i++) {
						// With path {"a","b"} and position 1 this yields "/a/SIG/b"; the signature
						// is written without URL encoding.
						if (i == signaturePos) {
							appendSlash(sb);
							sb.append(StringUtils.defaultString(signature, NULL_SIGNATURE_VALUE));
						}
						appendSlash(sb);
						sb.append(encodePath(this.path[i]));
					}
					// A position at or past the last index appends the signature at the end, e.g.
					// position 5 with {"a","b"} gives "/a/b/SIG".
					if (this.path.length <= signaturePos) {
						appendSlash(sb);
						sb.append(StringUtils.defaultString(signature, NULL_SIGNATURE_VALUE));
					}
				}
			} else {
				for (int i = 0; i < this.path.length; i++) {
					appendSlash(sb);
					sb.append(encodePath(this.path[i]));
				}
			}

			/* Append the query string. */
			if (queryString.length() > 0) {
				sb.append('?');
				// substring(1) drops the leading '&' of the first pair.
				sb.append(queryString.substring(1));
			}

			/* Append the URL fragment. */
			if (!StringUtils.isEmpty(this.fragment)) {
				sb.append('#');
				sb.append(this.fragment);
			}

			// Relative results lose their leading slash, e.g. "/a/b?x=1" becomes "a/b?x=1".
			return (this.absolute || this.hostAbsolute) ? sb.toString() : StringUtils.removeStart(sb.toString(), "/");
		} catch (Exception e) {
			throw new RTXException("An error occurred building the URI", e);
		}
	}

	private void appendSlash(StringBuffer sb) {
		// Prevents a doubled slash, e.g. after a context path of "/".
		if (sb.length() == 0 || sb.charAt(sb.length() - 1) != '/')
			sb.append('/');
	}

	/**
	 * Encodes one segment with the query encoder, then adjusts it for path use.
	 */
	private String encodePath(String path) throws EncoderException {
		path = this.urlEncoder.encode(path);
		// A slash or backslash inside a segment becomes %252F or %255C, so one decoding pass
		// leaves %2F or %5C instead of a separator.
		path = StringUtils.replace(path, "%2F", "%252F");
		path = StringUtils.replace(path, "%5C", "%255C");

		/* Replace + sign with %20. */
		path = StringUtils.replace(path, "+", "%20");

		return path;
	}

}
