package com.cyderex.struts.exceptions;

import com.cyderex.rtx.ErrorHints;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.jsp.JspException;

/**
 * The super class for all exceptions thrown when a check fails
 */
public class WRSecurityException extends JspException implements ErrorHints {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays null until the first addHint call.
	 */
	private List hints;

	/**
	 * Default constructor
	 */
	public WRSecurityException() {
		super();
	}

	/**
	 * Build an exception instance with an error message
	 * 
	 * @param message
	 *            the exception message
	 */
	public WRSecurityException(String message) {
		super(message);
	}

	/**
	 * Build an exception instance with a nested throwable
	 * 
	 * @param throwable
	 *            the nested throwable
	 */
	public WRSecurityException(Throwable throwable) {
		super(throwable);
	}

	/**
	 * Build an exception instance with an error message and a nested throwable
	 * 
	 * @param message
	 *            the exception message
	 * @param throwable
	 *            the nested throwable
	 */
	public WRSecurityException(String message, Throwable throwable) {
		super(message, throwable);
	}

	/**
	 * Returns this so calls can be chained. Every value, including null, is appended in order.
	 */
	public WRSecurityException addHint(String hint) {
		if (hints == null) {
			hints = new ArrayList();
		}
		hints.add(hint);

		return this;
	}

	@Override
	public List getHints() {
		// The returned list is a read-only view, so hints added later show up in it.
		if (hints == null) {
			return Collections.EMPTY_LIST;
		} else {
			return Collections.unmodifiableList(hints);
		}
	}
}
