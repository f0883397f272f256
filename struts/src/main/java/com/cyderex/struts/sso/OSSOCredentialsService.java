/*
 * Logs a user in from the Osso-User-Dn request header: the distinguished name it carries is cut
 * down to its cn value, and that name goes to the manager's authentication service with a null
 * password. A blank or missing header ends the call with no login. The request comes from the
 * local context under HTTP_SERVLET_REQUEST, and both context maps are passed to performLogin.
 */
package com.cyderex.struts.sso;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.LogHelper;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;

public class OSSOCredentialsService implements RTXCredentialsService {

  // ****************************************************************************************************
  // Class specific log category
  // ****************************************************************************************************

  private static Log log = LogFactory.getLog(OSSOCredentialsService.class);

  // ****************************************************************************************************
  // Interface Implementation
  // ****************************************************************************************************

  public Pair getCredentials(Map localContext, Map sessionContext, RTXManager mgr) throws RTXPermissionException,
      RTXException {

    HttpServletRequest request = (HttpServletRequest) localContext.get("HTTP_SERVLET_REQUEST");
    String userName = request.getHeader("Osso-User-Dn");

    if (log.isDebugEnabled())
      log.debug(LogHelper.getQualifier() + "OSSO User DN = " + userName);
    if (StringUtils.isBlank(userName))
      return null;

    // Keeps the text after the first "cn=" (case-sensitive) up to the next comma, trimmed, so
    // "cn=jdoe,ou=People,dc=example" gives "jdoe".
    userName = StringUtils.substringAfter(userName, "cn=");
    userName = StringUtils.substringBefore(userName, ",").trim();

    if (log.isDebugEnabled())
        log.debug(LogHelper.getQualifier() + "Performing login for userName " + userName);
    mgr.getAuthenticationService().performLogin(userName, null, localContext, sessionContext);

    // Runs only with debug logging on and reads the session context after performLogin, so it
    // shows the user and group values the login left there.
    if (log.isDebugEnabled()) {
      String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
      String groupOid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
      log.debug(LogHelper.getQualifier() + "Retrieved credentials: " + userOid + " : " + groupOid);
    }

    // Always null; callers get no credentials pair back.
    return null;

  }

}
