package com.cyderex.struts;

import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.security.RTXUriSigner;

import java.util.Map;
import java.util.Set;

/**
 * Delegates all invocations to another {@link UriBuilder}, optionally forcing
 * absolute uris.
 * <p>
 * Absolute and host-absolute settings are kept by this builder and applied to
 * the delegate only when the uri is built.
 * 
 * @see UriBuilder#setAbsolute(boolean)
 */
final class ForcingUriBuilder implements UriBuilder {

    private final UriBuilder uriBuilder;

    private final boolean alwaysAbsolute;

    private final boolean limitToHostAbsolute;

    /**
     * The absolute and host-absolute flags are held here and pushed to the delegate only in
     * build().
     */
    private boolean absolute;

    private boolean hostAbsolute;

    /**
     * Creates a new instance delegating to the specified <code>uriBuilder</code>
     * .
     * 
     * @param uriBuilder
     *            the {@link UriBuilder} to delegate invocations to
     * @param alwaysAbsolute
     *            whether to always generate absolute uris
     * @param limitToHostAbsolute
     *            whether to generate host-absolute uris in place of absolute
     *            uris when absolute uris are requested
     * @throws NullPointerException
     *             if <code>uriBuilder</code> is <code>null</code>
     * @see #setAbsolute(boolean)
     * @see #build()
     */
    ForcingUriBuilder(final UriBuilder uriBuilder, final boolean alwaysAbsolute, final boolean limitToHostAbsolute) {
        if (uriBuilder == null) {
            throw new NullPointerException();
        }
        this.uriBuilder = uriBuilder;
        this.alwaysAbsolute = alwaysAbsolute;
        this.limitToHostAbsolute = limitToHostAbsolute;
    }

    /**
     * Sets whether the uri being built must be absolute.
     * 
     * @param absolute
     *            whether the uri being built must be absolute
     * @return this {@link UriBuilder} for method concatenation
     * @see #build()
     */
    public UriBuilder setAbsolute(final boolean absolute) {
        // This is not forwarded. It is combined with alwaysAbsolute when build() runs.
        this.absolute = absolute;
        return this;
    }

    /**
     * Sets the hypertext transfer protocol used by the uri being built.
     * 
     * @param protocol
     *            the hypertext transfer protocol used by the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setProtocol(final String protocol) {
        this.uriBuilder.setProtocol(protocol);
        return this;
    }

    /**
     * Sets the host name of the uri being built.
     * 
     * @param host
     *            the host name of the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setHost(final String host) {
        this.uriBuilder.setHost(host);
        return this;
    }

    /**
     * Sets the port number of the uri being built.
     * 
     * @param port
     *            the port number of the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setPort(final int port) {
        this.uriBuilder.setPort(port);
        return this;
    }

    /**
     * Sets whether the uri being built must be host-absolute.
     * 
     * @param hostAbsolute
     *            whether the uri being built must be host-absolute
     * @return this {@link UriBuilder} for method concatenation
     * @see #build()
     */
    public UriBuilder setHostAbsolute(final boolean hostAbsolute) {
        // This is not forwarded. It is combined with the absolute request when build() runs.
        this.hostAbsolute = hostAbsolute;
        return this;
    }

    /**
     * Sets the context path of the uri being built.
     * 
     * @param contextPath
     *            the context path of the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setContextPath(final String contextPath) {
        this.uriBuilder.setContextPath(contextPath);
        return this;
    }

    /**
     * Sets the path of the uri being built.
     * 
     * @param path
     *            the path of the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setPath(final String path) {
        this.uriBuilder.setPath(path);
        return this;
    }

    /**
     * Sets the path of the uri being built.
     * 
     * @param pathElements
     *            the elements of the path of the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setPath(final String[] pathElements) {
        this.uriBuilder.setPath(pathElements);
        return this;
    }

    /**
     * Adds the specified parameter to the uri being built.
     * 
     * @param name
     *            the parameter name
     * @param value
     *            the parameter value
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder addParameter(final String name, final Object value) {
        this.uriBuilder.addParameter(name, value);
        return this;
    }

    /**
     * Adds the specified <code>parameters</code> to the uri being built.
     * 
     * @param parameters
     *            the query parameters specified as a {@link Map} where keys are
     *            parameter names
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder addParameters(final Map parameters) {
        this.uriBuilder.addParameters(parameters);
        return this;
    }

    /**
     * Sets the fragment of the uri being built.
     * 
     * @param fragment
     *            the fragment of the uri being built
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setFragment(final String fragment) {
        this.uriBuilder.setFragment(fragment);
        return this;
    }

    /**
     * Enables the signing of the uri being built.
     * 
     * @param signer
     *            the digital signer
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setSigner(final RTXUriSigner signer) {
        this.uriBuilder.setSigner(signer);
        return this;
    }

    /**
     * Sets the names of the uri parameters which need to be signed
     * 
     * @param names
     *            the names of the uri parameters which need to be signed
     * @return this {@link UriBuilder} for method concatenation
     */
    public UriBuilder setSignedParameters(final Set names) {
        this.uriBuilder.setSignedParameters(names);
        return this;
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.cyderex.struts.UriBuilder#build()
     */
    public String build() throws RTXException {
        // Both delegate flags are overwritten on every build, so values set directly on the
        // delegate do not survive. When an absolute uri is requested and limitToHostAbsolute is
        // set, the delegate gets absolute=false and hostAbsolute=true. Without the limit, it gets
        // absolute=true and hostAbsolute as set here. When no absolute uri is requested, absolute
        // is false and hostAbsolute is passed through unchanged.
        final boolean absoluteRequested = this.absolute || this.alwaysAbsolute;
        this.uriBuilder.setAbsolute(absoluteRequested && !this.limitToHostAbsolute);
        this.uriBuilder.setHostAbsolute(this.hostAbsolute || (absoluteRequested && this.limitToHostAbsolute));
        return this.uriBuilder.build();
    }

}
