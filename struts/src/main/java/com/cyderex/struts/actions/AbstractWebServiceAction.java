package com.cyderex.struts.actions;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Abstract class implementing the basic behavior for WebService actions
 *
 */
public abstract class AbstractWebServiceAction extends AbstractWRAction {

	/* (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	public ActionForward execute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		// Starts null so the finally block also sees null when doExecute throws, not only when it
		// returns null.
		ActionForward forward = null;
		try {
			forward = doExecute(mapping, form, request, response);
		} catch (Exception e) {
			// The finally block still runs after this return with forward null, so invalidation is
			// attempted on every error path, whether handleError returns a forward or rethrows.
			return handleError(e, mapping, request, response);
		} finally {
			if (forward == null) {
				invalidateSession(request);
			}
		}
		return forward;
	}

	/*
	 * Use invalidateSession protected method from the super class only if the
	 * request is marked as a stateless request
	 * (non-Javadoc)
	 * @see com.cyderex.struts.actions.AbstractWRAction#invalidateSession(javax.servlet.http.HttpServletRequest)
	 */
	protected void invalidateSession(HttpServletRequest request) {
		// Boolean.TRUE.equals is false when the attribute is absent or not a Boolean, so sessions
		// of ordinary requests are kept.
		if (Boolean.TRUE.equals(
			request.getAttribute(
				"com.cyderex.rtx.STATELESS_REQUEST"))) {
			super.invalidateSession(request);
		}
	}

	/**
	 * Delegate the error handling to the implementing class 
	 * 
	 * @param e
	 *     the error to handle
	 * @param mapping 
	 *     @see doExecute
	 * @param request 
	 *     @see doExecute
	 * @param response 
	 *     @see doExecute
	 * @return the ActionForward to be returned from the execute method
	 * @throws Exception
	 */
	protected ActionForward handleError(
		Exception e,
		ActionMapping mapping,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {
		// The default rethrows the same exception; subclasses override this to turn an error into
		// a forward.
		throw e;
	}


	/**
	 * Implementing class method to be invoked from the super class's
	 * execute method
	 *
	 * @param mapping 
	 *     @see execute
	 * @param form 
	 *     @see execute
	 * @param request
	 *     @see execute
	 * @param response
	 *     @see execute
	 *
	 * @return the ActionForward to be returned from the execute method
	 *
	 * @throws Exception
	 */
	protected abstract ActionForward doExecute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception;

}
