/*
 * Writes the error body for a failed REST call. It takes the exception from the first non-null of
 * three request attributes and sets the status to 400 when a Jackson parse error is in its cause
 * chain, otherwise 500. It then serializes a JSON or XML error document straight to the response
 * writer. Returning null makes AbstractWebServiceAction.execute call invalidateSession, which ends
 * the session only for requests marked stateless.
 */
package com.cyderex.struts.actions;

import com.fasterxml.jackson.core.JsonParseException;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.cyderex.rtx.xml.XMLUtils;
import com.cyderex.struts.exceptions.WRSecurityException;
import com.cyderex.ws.rest.RestDocumentBuilder;
import com.cyderex.xsd.json.JsonDocumentUtils;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.dom4j.Document;
import org.dom4j.DocumentFactory;
import org.dom4j.Element;

/**
 * Fault web service action used to build the response (XML or JSON) in case of errors
 * 
 *
 */
public class RESTFaultAction extends AbstractWebServiceAction {

	/* (non-Javadoc)
	 * @see com.cyderex.struts.actions.AbstractWebServiceAction#doExecute(org.apache.struts.action.ActionMapping, org.apache.struts.action.ActionForm, javax.servlet.http.HttpServletRequest, javax.servlet.http.HttpServletResponse)
	 */
	protected ActionForward doExecute(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		logDebug(
			"================== Entering REST Fault Action ==================",
			mapping);
		
		// Lookup order is the Struts exception attribute, then the servlet error attribute, then
		// the JSP exception attribute.
		Throwable exc = (Throwable) request.getAttribute("org.apache.struts.action.EXCEPTION");
		if (exc == null) {
		    exc = (Throwable) request.getAttribute("javax.servlet.error.exception");
		}
        if (exc == null) {
            exc = (Throwable) request.getAttribute("javax.servlet.jsp.jspException");
        }
        // ExceptionUtils.indexOfThrowable returns -1 for a null throwable, so a missing exception
        // yields 500.
        if (ExceptionUtils.indexOfThrowable(exc, JsonParseException.class) != -1) {
            response.setStatus(HttpServletResponse.SC_BAD_REQUEST); // 400 
        } else {
		  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR); // 500
        }
		// Any other value, including an absent attribute, selects the XML branch.
		if ("json".equals(request.getAttribute("wsErrorResponseContentType"))) {
		    ObjectNode doc = null;
		    // For security exceptions only the message becomes the detail, rather than the
		    // exception object itself.
		    if ( exc instanceof WRSecurityException ) {
                doc = RestDocumentBuilder.createJsonError("Unable to execute the REST operation", 
                                                           exc, exc.getMessage());
            } else {
            	doc = RestDocumentBuilder.createJsonError("Unable to execute the REST operation", 
            			exc, exc);
            }
            response.setContentType("application/json;charset=UTF-8");
            response.addHeader("Access-Control-Allow-Origin", "*");

            if (doc != null) {
            	JsonDocumentUtils.serialize(doc, response.getWriter());
            }
		    
		} else {
	        // The XML document has one error element, holding a cause and a detail chosen with the
	        // same security-exception rule as the JSON branch.
	        Document doc = DocumentFactory.getInstance().createDocument();
	        Element error = RestDocumentBuilder.addError(doc);
	        RestDocumentBuilder.addErrorCause(error, "Unable to execute the REST operation", exc);
	        
	        if ( exc instanceof WRSecurityException ) {
	            RestDocumentBuilder.addErrorDetail(error, exc.getMessage());
	        } else {
	            RestDocumentBuilder.addErrorDetail(error, exc);
	        }
		    response.setContentType("text/xml;charset=UTF-8");
			response.addHeader ("Access-Control-Allow-Origin", "*");

		    XMLUtils.serialize(doc, response.getWriter());	        
		}
        logDebug(
			"================== Leaving REST Fault Action ==================",
			mapping);

		// The body is already written, so no forward is returned; the null return also triggers
		// the base class's stateless-session check.
		return null;
	}
}
