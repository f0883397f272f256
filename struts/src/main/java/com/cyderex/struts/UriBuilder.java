/*
 * Defines a chained builder for URIs: each setter returns a UriBuilder, so calls can be strung
 * together. build() produces the URI string, which can be signed through an RTXUriSigner over a
 * chosen parameter set, and throws RTXException when it fails.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.security.RTXUriSigner;

import java.util.Map;
import java.util.Set;

public interface UriBuilder {

	UriBuilder setAbsolute(boolean absolute);

	UriBuilder setProtocol(String protocol);

	UriBuilder setHost(String host);

	UriBuilder setPort(int port);

	UriBuilder setHostAbsolute(boolean hostAbsolute);

	UriBuilder setContextPath(String contextPath);

	UriBuilder setPath(String path);

	UriBuilder setPath(String[] path);

	UriBuilder addParameter(String name, Object value);

	UriBuilder addParameters(Map parameters);

	UriBuilder setFragment(String fragment);

	UriBuilder setSigner(RTXUriSigner signer);

	UriBuilder setSignedParameters(Set parameters);

	String build() throws RTXException;

}
