/*
 * Takes the user name from the servlet request's authenticated principal and logs that user in
 * through the manager's authentication service, passing an empty password. The request is read
 * from the local context map under HTTP_SERVLET_REQUEST. Any Windows-style domain prefix is
 * dropped from the name, and both context maps are handed to performLogin.
 */
package com.cyderex.struts.sso;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.security.Principal;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class LDAPCredentialService implements RTXCredentialsService {

  // ****************************************************************************************************
  // Class specific log category
  // ****************************************************************************************************

  private static Log log = LogFactory.getLog(LDAPCredentialService.class);

  // ****************************************************************************************************
  // Interface Implementation
  // ****************************************************************************************************

  public Pair getCredentials(Map localContext, Map sessionContext, RTXManager mgr) throws RTXPermissionException, RTXException {
    // Retrieve http servlet request property
    HttpServletRequest request = (HttpServletRequest)localContext.get("HTTP_SERVLET_REQUEST");
    // Retrieve user principal from request
    Principal pr = request.getUserPrincipal();
    if (pr != null) {
      String userName = pr.getName();
      // Splits on backslash and keeps the last token, so "CORP\jdoe" yields "jdoe" and a name
      // without a backslash is kept whole; consecutive backslashes count as one separator.
      String[] splittedString = StringUtils.split(userName, "\\");
      userName = splittedString[splittedString.length-1];
      // Perform login
      if (StringUtils.isNotBlank(userName)) {
        log.debug("Performing login for userName " + userName);
        mgr.getAuthenticationService().performLogin(userName, "",  localContext, sessionContext);
      }
    } else {
      log.debug("No user in request header!");
    }
    // Always returns null, whether or not a login took place; this class produces no credentials
    // pair.
    return null;

  }
}
