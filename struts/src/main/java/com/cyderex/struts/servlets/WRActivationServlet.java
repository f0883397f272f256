package com.cyderex.struts.servlets;

import com.cyderex.struts.chain.ChainHelper;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class WRActivationServlet extends HttpServlet {

	/**
	 * serialVersionUID
	 */
	private static final long serialVersionUID = 1;

	/**
	 * Sends the activation request code as the download "activation-request.cyderex". Any
	 * Throwable is dropped, so the client gets whatever was written before it.
	 */
	public void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
		try {
			response.setContentType("cyderex; charset=ASCII");  
		    response.setHeader( "Content-disposition", "attachment; filename=\"activation-request.cyderex\"");
		    response.getOutputStream().print(ChainHelper.getActivationRequestCode(request));
			response.getOutputStream().close();
		} catch (Throwable e) {
		}
	}

}
