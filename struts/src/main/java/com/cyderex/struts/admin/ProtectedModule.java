/*
 * Describes a protected module by id, display name and optional domain. Equality and hashing use
 * only id and domain, treating a null domain like an empty one, while sorting orders by domain,
 * then name, then id.
 */
package com.cyderex.struts.admin;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public class ProtectedModule implements Comparable {

	private String id;
	private String name;
	private String domain;
	private String key;

	public ProtectedModule(String id, String name, String domain) {
		this.id = id;
		// The name falls back to the id when empty, and an empty domain becomes null.
		this.name = StringUtils.defaultIfEmpty(name, id);
		this.domain = StringUtils.defaultIfEmpty(domain, null);
		// For example, id "m1" with no name and domain "d" gives key "m1|m1|d"; with no domain it
		// gives "m1|m1".
		this.key = id + "|" + this.name + (domain != null? "|" + domain : "");
	}

	public String getId() {
		return this.id;
	}

	public String getName() {
		return this.name;
	}

	public String getDomain() {
		return this.domain;
	}

	public String getKey() {
		return this.key;
	}

	public int hashCode() {
		return ObjectUtils.hashCode(id) ^ ObjectUtils.hashCode(StringUtils.defaultString(domain));
	}

	public boolean equals(Object obj) {
		if (obj == this)
			return true;
		if (obj instanceof ProtectedModule) {
			if (id.equals(((ProtectedModule) obj).id)) {
				return StringUtils.defaultString(domain).equals(StringUtils.defaultString(((ProtectedModule) obj).domain));
			}
		}
		return super.equals(obj);
	}

	public String toString() {
		return this.key;
	}

	/**
	 * An argument of any other type, or any exception while comparing, gives 0.
	 */
	public int compareTo(Object o) {
		try {
			if (!(o instanceof ProtectedModule))
				return 0;
			String domain = StringUtils.defaultString(((ProtectedModule) o).getDomain());
			int comp = StringUtils.defaultString(this.domain).compareTo(domain);
			if (comp == 0) {
				comp = StringUtils.defaultString(name).compareTo(StringUtils.defaultString(((ProtectedModule) o).getName()));
				if (comp == 0) {
					comp = StringUtils.defaultString(id).compareTo(StringUtils.defaultString(((ProtectedModule) o).getId()));
				}
			}
			return comp;
		} catch (Exception e) {
			return 0;
		}
	}
}
