/*
 * Logs a user in from the SM_USER request header: the value is uppercased, stripped of one domain
 * prefix and passed to the manager's authentication service with a null password. A blank or
 * missing header returns before any login. Afterwards, with debug logging on, the user and group
 * values left in the session context are traced.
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

public class SiteMinderCredentialsService implements RTXCredentialsService {

  // ****************************************************************************************************
  // Class specific log category
  // ****************************************************************************************************

  private static Log LOG = LogFactory.getLog(SiteMinderCredentialsService.class);

  // ****************************************************************************************************
  // Interface Implementation
  // ****************************************************************************************************

  public Pair getCredentials(Map localContext, Map sessionContext, RTXManager mgr) throws RTXPermissionException, RTXException {

    HttpServletRequest request = (HttpServletRequest)localContext.get("HTTP_SERVLET_REQUEST");
    String userName = request.getHeader("SM_USER");

    if (LOG.isDebugEnabled()) LOG.debug(LogHelper.getQualifier() + "Site Minder User = '" + userName + "'");
    if (StringUtils.isBlank(userName)) return null;
    // Uppercasing comes first, so the name given to performLogin is always upper case, e.g.
    // "corp\jdoe" becomes "CORP\JDOE" and then "JDOE".
    userName = userName.toUpperCase();
    // A backslash is checked before a slash, and only the text after the first separator is kept,
    // so "A\B\C" gives "B\C" and "A/B\C" gives "C".
    if(userName.indexOf('\\')>-1){
      userName = userName.substring(userName.indexOf('\\')+1);
    }else if(userName.indexOf('/')>-1){
      userName = userName.substring(userName.indexOf('/')+1);
    }

    if (LOG.isDebugEnabled()) LOG.debug(LogHelper.getQualifier() + "Perform login for userName '" + userName + "'");
    mgr.getAuthenticationService().performLogin(userName, null,  localContext, sessionContext);

    if (LOG.isDebugEnabled()) {
      String userOid = BeanHelper.asString(sessionContext.get("UserCtxParam"));
      String groupOid = BeanHelper.asString(sessionContext.get("GroupCtxParam"));
      LOG.debug(LogHelper.getQualifier() + "Retrieved credentials: " + userOid + " : " + groupOid);
    }

    // Always null; no credentials pair is returned.
    return null;

  }
}
