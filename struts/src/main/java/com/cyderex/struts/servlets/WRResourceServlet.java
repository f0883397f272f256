/*
 * Serves content over GET or POST from one of two sources. If the session holds an attribute keyed
 * by the request path without its leading slash, that value is sent. A File is streamed with
 * optional no-cache headers and with a MIME type and disposition taken from companion session
 * attributes. An RTXBLOBData is written through the RTX BLOB service. Otherwise the request is
 * read as a signed BLOB reference: its signature is checked against the BLOB security
 * configuration, and its path and query are decoded into a reference that is looked up and
 * written. ThreadLocalContext holds the request, the response and any existing session while this
 * runs, and it is reset before and after.
 */
package com.cyderex.struts.servlets;

import com.cyderex.rtx.RTXBLOBData;
import com.cyderex.rtx.RTXBLOBService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.core.SecurityConfig;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.security.DefaultUriSigner;
import com.cyderex.rtx.security.RTXSigner;
import com.cyderex.rtx.security.RTXUriSigner;
import com.cyderex.struts.Actions;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.HttpRequestHelper;
import com.cyderex.struts.HttpRequestReader;
import com.cyderex.struts.HttpServletRequestModifier;
import com.cyderex.struts.RequestReader;
import com.cyderex.struts.Requests;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.collections.EnumerationUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

public class WRResourceServlet extends AbstractWRServlet
{
  private static final long serialVersionUID = -7107897550971974815L;
  
  
  public void init(ServletConfig conf) throws ServletException
  {
    super.init(conf);
    // Publishes the inherited servletMapping once super.init has run; serveBLOB later strips the
    // same mapping from request paths.
    getServletContext().setAttribute("RESOURCE_SERVLET_PATH", servletMapping);
  }
  
  @Override
  public void doGet(HttpServletRequest request, HttpServletResponse response) 
                                                                              throws IOException, ServletException {

    try {
      ThreadLocalContext.resetValues();
      ThreadLocalContext.setValue("HTTP_SERVLET_REQUEST", request);
      ThreadLocalContext.setValue("HTTP_SERVLET_RESPONSE", response);
      String requestPath = StringUtils.removeStart(request.getPathInfo(), "/");
      HttpSession session = request.getSession(false);
      if (session != null) {
        ThreadLocalContext.setSessionId(session.getId());
        ThreadLocalContext.setSessionContext(getHttpRequestHelper().locateSessionContext(session));
      }
      // Receives the original request, before the wrapper below hides the cbck parameter.
      CookiesHelper.setCallbackCookie(request, response);
      // Remove the callback id from the request
      HttpServletRequestModifier newRequest = new HttpServletRequestModifier(request);
      newRequest.removeParameter("cbck");
      // From here on, the session lookup and serveBLOB work on the wrapper, not the original
      // request.
      request = newRequest;
      
      //Look into the session
      Object originalResource = session != null ? session.getAttribute(requestPath) : null;
      // A session value of any other type matches neither branch, so nothing is written.
      if (originalResource != null) {
        if (originalResource instanceof File) {
          File file = (File)originalResource;
          if (!file.exists()) {
            // Thrown as an IOException to the container, because only RTXException is wrapped
            // below.
            throw new FileNotFoundException("Unable to find file: '" + file + "' for " + requestPath);
          } else {
            serveSessionFile(file,request,response);
          }          
        } else if (originalResource instanceof RTXBLOBData) {
          try {
            this.serializeBLOB((RTXBLOBData) originalResource, request, response);
          } catch (Throwable x) {
            throw new ServletException(
              "An exception occurred serializing the file '" + originalResource + "'", x);
          }
        }
      } else {
        //No session-file to serve, tries for blob
        serveBLOB(request, response);
      }  
    } catch (RTXException x) {
      // IOException and ServletException from the branches above pass through unwrapped; the
      // finally block still clears the thread context.
      throw new ServletException(x);
    } finally {
      ThreadLocalContext.resetValues();
    }

  }

/**
 * All headers are set before the first byte is written because they cannot change once the
 * response is committed. Any failure, including a read error, becomes a ServletException.
 */
private void serveSessionFile(File file, HttpServletRequest request, HttpServletResponse response) throws ServletException {
    ServletOutputStream outputStream;
    try {
      // Check if the file is a no_cache file    
      if(file.getName().toUpperCase().startsWith("NO_CACHE")){
        response.setHeader("Pragma", "No-cache");
        response.setHeader( "Cache-Control", "no-cache,no-store,max-age=0");
        // One millisecond past the epoch marks the content as already expired.
        response.setDateHeader ("Expires", 1);
      }
      setContentLength(response,file.length());
      outputStream = response.getOutputStream();
      // A special mime type may be associated with the file in the session
      String fileType= (String) request.getSession().getAttribute(file.getName() + ":type");
      if (fileType == null) {
        fileType = getServletContext().getMimeType(file.getName());
      }
      if (fileType == null) {
        fileType = getServletContext().getMimeType(file.getName().toLowerCase());
      }
      if (fileType != null) {
        response.setContentType(fileType);
      }
      // Check if the servlet is set to serve the file as an attachment
      String disposition= (String) request.getSession().getAttribute(file.getName() + ":disposition");
      if (disposition != null) {
        response.setHeader("Content-Disposition", disposition);
      }
      BufferedOutputStream bof = null;          
      FileInputStream input = null;
      try {
        input = new FileInputStream(file);
        bof = new BufferedOutputStream(response.getOutputStream());
        // The file is copied in 8 KB chunks until read returns -1.
        byte buff[] = new byte[8192];
        int read = input.read(buff);            
        while (read != -1) {
          bof.write(buff, 0, read);
          read = input.read(buff);
          outputStream.flush();
        }
      } finally {
        IOUtils.closeQuietly(input);
        IOUtils.closeQuietly(bof);
      }
    } catch (Throwable x) {
      throw new ServletException("An exception occurred serializing the file", x);
    }
  }

  
  /**
   * Every step before writing is wrapped in one try, so a missing RTX configuration, a signature
   * failure or a decoding error all end as a ServletException before any BLOB is read.
   */
  private void serveBLOB(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    HttpRequestHelper requestHelper = (HttpRequestHelper) getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
    URLCodec urlCodec = (URLCodec) getServletContext().getAttribute("com.cyderex.struts.URL_CODEC");
    String resourceString;
    try {
      RTXManager rtx = (RTXManager) getServletContext().getAttribute("com.cyderex.struts.RTX");
      SecurityConfig securityConfig = rtx.getModelService().getBLOBSecurityConfig();
      RTXSigner signer = Requests.getSigner(request, securityConfig);
      // Without a signer for this request, the reader is built with a null uriSigner.
      RTXUriSigner uriSigner = null;
      if(signer != null) {
        uriSigner = new DefaultUriSigner(signer, true, 1);
      }
      // All current parameter names start as signed; Actions then removes those the RTX manager
      // treats as unsignable, and the reader checks the signature over the rest.
      Set<String> signedParameters = new HashSet<String>(EnumerationUtils.toList(request.getParameterNames()));
      Actions.removeUnsignableParameters(signedParameters, rtx);
      RequestReader requestReader = new HttpRequestReader(request,uriSigner,signedParameters,null, urlCodec);
      requestReader.checkSignature();
      resourceString = requestReader.getPath();
      // With mapping res, a path of /res/img.png becomes img.png before decodeBLOBPath runs.
      resourceString = StringUtils.removeStart(resourceString,"/" + servletMapping + "/");
      resourceString = requestHelper.decodeBLOBPath(resourceString, urlCodec);
    } catch (Exception x) {
      throw new ServletException(x);
    }
    // The MIME type is looked up on the decoded path before the query is appended, so the
    // extension lookup is not disturbed, falling back to the lower-cased name as for session
    // files.
    String mimeType = getServletContext().getMimeType(resourceString);
    if (mimeType == null) {
      mimeType = getServletContext().getMimeType(resourceString.toLowerCase());
    }
    if (mimeType != null) {
      response.setContentType(mimeType);
    }
    String queryString = request.getQueryString();
    if (queryString != null) {
      // The decoded query becomes part of the BLOB reference, for example img.png with w=10 gives
      // img.png?w=10.
      resourceString += ("?" + requestHelper.decodeBLOBPath(queryString, urlCodec));
    }

    try {
      // A failure here is thrown, as a session file's is, so the client is not answered as if
      // the BLOB had been served.
      this.serializeBLOB(resourceString, request, response);
      //TODO: handle the possibility to print an exception info when a BLOB is missing
    } catch (Throwable t) {
      if (this.log.isDebugEnabled()) {
        this.log.debug(LogHelper.getQualifier() + 
          "Unable to serialize BLOB to the response output stream", t);
      }
      throw new ServletException("An exception occurred serializing the BLOB '" + resourceString + "'", t);
    }
  }

  /**
   * Turns a textual reference into BLOB data through BLOBHelper and the context's RTX manager,
   * then writes it exactly as a session-held BLOB is written.
   */
  private void serializeBLOB(String ref, HttpServletRequest request, HttpServletResponse response) throws Throwable {
    RTXBLOBData blobData = BLOBHelper.getRTXBLOBData(ref, 
      (RTXManager) this.getServletContext().getAttribute("com.cyderex.struts.RTX"));
    serializeBLOB(blobData, request, response);
  }

  private void serializeBLOB(RTXBLOBData blobData, HttpServletRequest request, HttpServletResponse response) throws Throwable {
    RTXBLOBService blobService = ((RTXManager) this.getServletContext().getAttribute("com.cyderex.struts.RTX")).getBLOBService();
    // The length header goes out before the body so it is set before the service writes to the
    // stream.
    setContentLength(response,blobData.getLength());
    blobService.writeBLOB(blobData, response.getOutputStream());
  }
  
  /**
   * POST is served exactly like GET, including the session lookup and signature check.
   */
  public void doPost(HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {
    doGet(request, response);
  }
  
  private void setContentLength(HttpServletResponse response, long blobLength) {
    // A length of zero or less leaves Content-Length unset, and the container decides how to frame
    // the body.
    if(blobLength>0) {
      response.setHeader("Content-Length", Long.toString(blobLength));
    }
  }
}
