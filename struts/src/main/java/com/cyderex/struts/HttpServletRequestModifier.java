/*
 * Wraps a servlet request so that names passed to removeParameter disappear from every parameter
 * view: single lookups, the name enumeration, the parameter map and the raw query string. Removal
 * only hides names; the wrapped request is untouched. The query string is filtered with a regex
 * that is rebuilt lazily after each removal.
 */
package com.cyderex.struts;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;

import org.apache.commons.lang.StringUtils;

public class HttpServletRequestModifier extends HttpServletRequestWrapper {

	/**
	 * Written under this object's lock together with the cached pattern.
	 */
	private final Set removedParameters = new HashSet();
	private Pattern removedParametersPattern = null;

	public HttpServletRequestModifier(HttpServletRequest request) {
		super(request);
	}

	public String getParameter(String name) {
		if (removedParameters.contains(name))
			return null;
		return super.getParameter(name);
	}

	public Enumeration getParameterNames() {
		// Names are copied at call time, so later removals do not affect an enumeration already
		// returned.
		List names = new ArrayList();
		Enumeration en = super.getParameterNames();
		while (en.hasMoreElements()) {
			String name = (String) en.nextElement();
			if (!removedParameters.contains(name))
				names.add(name);
		}
		final Iterator iter = names.iterator();

		return (new Enumeration() {
			public boolean hasMoreElements() {
				return iter.hasNext();
			}

			public Object nextElement() {
				return iter.next();
			}
		});
	}

	public String[] getParameterValues(String name) {
		if (removedParameters.contains(name))
			return null;
		return super.getParameterValues(name);
	}

	public Map getParameterMap() {
		// A copy, so removing keys does not change the wrapped request's map.
		Map paramsMap = new HashMap(super.getParameterMap());
		for (Iterator iter = removedParameters.iterator(); iter.hasNext();) {
			paramsMap.remove(iter.next());
		}
		return paramsMap;
	}

	public String getQueryString() {
		String query = super.getQueryString();
		if (query != null) {
			// Removing "b" turns "a=1&b=2&c" into "a=1&c", and removing "a" turns it into "b=2&c";
			// a query left blank becomes null.
			query = getRemovedParametersQueryStringPattern().matcher(query).replaceAll("");
			if (StringUtils.isBlank(query))
				query = null;
		}
		return query;
	}

	/* Builds a pattern matching the removed parameters, with their values and separators, in a query string. */
	private synchronized Pattern getRemovedParametersQueryStringPattern() {
		// Cached until the next removeParameter call resets it to null.
		if (removedParametersPattern == null) {
			StringBuffer s = new StringBuffer();
			s.append("(?=(?:^|\\G|&)((?:");
			String name;
			for (Iterator iter = removedParameters.iterator(); iter.hasNext();) {
				name = (String) iter.next();
				s.append("\\Q");
				// Each name is quoted literally; any "\E" inside a name is split so it cannot end
				// the quote early.
				s.append(StringUtils.replace(name, "\\E", "\\E\\\\E\\Q"));
				s.append("\\E");
				if (iter.hasNext())
					s.append("|");
			}

			// Matches either a leading pair with its trailing '&' or a later pair with its leading
			// '&', so the remaining separators stay single.
			s.append(")(?:=[^&]*)?)(?:&|$))(?:(?:^|\\G)\\1(?:&|$)|&\\1(?=&|$))");
			removedParametersPattern = Pattern.compile(s.toString());
		}
		return removedParametersPattern;
	}

	public void removeParameter(String name) {
		if (name == null)
			throw new NullPointerException();
		synchronized (this) {
			removedParameters.add(name);
			// Clearing the cached pattern makes the next getQueryString rebuild it with the new
			// name included.
			removedParametersPattern = null;
		}
	}
}
