// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.Pair;
import com.cyderex.rtx.RTXAuthenticationService;
import com.cyderex.rtx.RTXCredentialsService;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPermissionException;
import com.cyderex.rtx.RTXService;

import java.util.Iterator;
import java.util.Map;

import org.dom4j.Element;

/**
 * Logs in the users the model declares ({@code <user name password group>}) and guards protected
 * modules: a protected module needs a user in the session context, after the credentials service
 * that the module's site view or the model names (attribute "credentialsService", a class name)
 * has been asked for one.
 */
public class ModelAuthenticationService implements RTXAuthenticationService, RTXService {

    /** Set while a credentials service runs: the identity it logs in is vouched for by the container or proxy. */
    private static final ThreadLocal TRUSTED = new ThreadLocal();

    private final RuntimeManager rtx;

    public ModelAuthenticationService(RuntimeManager rtx) {
        this.rtx = rtx;
    }

    public String getId() {
        return "_authentication";
    }

    public RTXManager getManager() {
        return rtx;
    }

    /**
     * Puts the user's name and group in "UserCtxParam" and "GroupCtxParam", and asks the web layer
     * for a new session id ("RENEW_SESSION"); an unknown user or a wrong password is refused.
     */
    public void performLogin(String userName, String password, Map localContext, Map sessionContext)
        throws RTXException {
        Element user = null;
        for (Iterator i = ((DescriptorModelService) rtx.getModelService()).getModel().elementIterator("user"); i.hasNext();) {
            Element element = (Element) i.next();
            if (element.attributeValue("name").equals(userName)) user = element;
        }
        if (user == null || (TRUSTED.get() == null && !user.attributeValue("password").equals(password))) {
            throw new RTXPermissionException("Unknown user or wrong password", getId(), userName);
        }
        sessionContext.put("UserCtxParam", userName);
        sessionContext.put("GroupCtxParam", user.attributeValue("group"));
        localContext.put("RENEW_SESSION", Boolean.TRUE);
    }

    /** Throws RTXPermissionException unless a user is logged in, once the configured credentials service has been asked. */
    public void checkUser(String moduleId, Map localContext, Map sessionContext) throws RTXException {
        String serviceClass = ((DescriptorModelService) rtx.getModelService()).siteViewPage(moduleId, "credentialsService");
        if (sessionContext.get("UserCtxParam") == null && serviceClass != null) {
            Pair credentials;
            TRUSTED.set(Boolean.TRUE);
            try {
                credentials = newCredentialsService(serviceClass).getCredentials(localContext, sessionContext, rtx);
            } finally {
                TRUSTED.remove();
            }
            if (credentials != null) {
                performLogin((String) credentials.first, (String) credentials.second, localContext, sessionContext);
            }
        }
        if (sessionContext.get("UserCtxParam") == null) {
            throw new RTXPermissionException("No user is logged in to access '" + moduleId + "'", moduleId, moduleId);
        }
    }

    private RTXCredentialsService newCredentialsService(String className) throws RTXException {
        try {
            return (RTXCredentialsService) Class.forName(className, true, rtx.getConfiguration().getClassLoader()).newInstance();
        } catch (Exception e) {
            throw new RTXException("Unable to create the credentials service '" + className + "'", e);
        }
    }
}
