/*
 * Binds the application's RTXManager, read from a servlet-context attribute, to the current thread
 * when an HTTP session is created or destroyed, then notifies the "_job.manager" service. On
 * creation it also reads cookies from the request held in the thread-local context, if there is
 * one. On destruction it disposes either the single session context or every context purged from
 * the MultiSession attribute (the latter when "msid" is a link-preserved parameter), then deletes
 * the session's virtual files. Both callbacks do nothing while the thread-local "RENEW_SESSION"
 * flag is Boolean.TRUE, and exceptions are logged rather than passed to the container.
 */
package com.cyderex.struts.listeners;

import com.cyderex.commons.lang.SafeThreadLocal;
import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXJobManagerService;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.RTXSession;
import com.cyderex.rtx.application.RTXSessionManager;
import com.cyderex.rtx.blob.BLOBHelper;
import com.cyderex.rtx.core.BeanHelper;
import com.cyderex.rtx.core.ThreadLocalContext;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.CookiesHelper;
import com.cyderex.struts.DefaultHttpRequestHelper;
import com.cyderex.struts.HttpRequestHelper;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionEvent;
import javax.servlet.http.HttpSessionListener;

import org.apache.commons.lang.StringUtils;

public class WRSessionListener implements HttpSessionListener {
    private static final Log LOG = LogFactory.getLog(WRSessionListener.class);

    @SuppressWarnings("unchecked")
    public void sessionCreated(HttpSessionEvent e) {
        // Only an actual Boolean.TRUE skips the work; a missing or non-Boolean value lets creation
        // proceed.
        if (Boolean.TRUE.equals(ThreadLocalContext.getValue("RENEW_SESSION"))) {
            return;
        }
        HttpSession session = e.getSession();
        if (session == null) {
            return;
        }
        try {
            // The manager is put on the thread before the helper and job-service calls below, so
            // they run against this application's RTXManager.
            RTXManager rtx = (RTXManager)session.getServletContext().getAttribute("com.cyderex.struts.RTX");
            ThreadLocalContext.setRTXManager(rtx);
            HttpRequestHelper httpHelper = (HttpRequestHelper)session.getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
            Map sessionContext = httpHelper.locateSessionContext(session);
            // The bracketed model name is built only when debug logging is on; a blank model id is
            // logged unchanged.
            if(LOG.isDebugEnabled()){
                String model = rtx.getModelService().getModelId();
                if(!StringUtils.isBlank(model))
                    model = "[" + rtx.getApplication().getModelName(model) + "]";
                LOG.debug("[" + session.getId() + "]" + model + " HTTP session created");
            }
            try {
                // Cookies are read only when a request was stored under HTTP_SERVLET_REQUEST, and
                // a failure here is logged on its own so the job notification below still runs.
                HttpServletRequest request = (HttpServletRequest) ThreadLocalContext.getValue(
                        "HTTP_SERVLET_REQUEST");
                if(request!=null)
                    CookiesHelper.readCookies(request, rtx);
            }catch(Exception ex){
                LOG.error("An error occurred reading request cookies", ex);
            }
            ((RTXJobManagerService) rtx.getService("_job.manager")).sessionCreate(sessionContext);
        } catch (Exception ex) {
            // A missing RTX or helper attribute ends up here as well, because the casts yield null
            // and the next call on it throws.
            LOG.error("Unable to schedule the jobs triggered on session creation", ex);
        }
    }

    @SuppressWarnings({ "unchecked" })
    public void sessionDestroyed(HttpSessionEvent e) {
        // Same guard as in sessionCreated: destruction is ignored while the renew flag is set.
        if (Boolean.TRUE.equals(ThreadLocalContext.getValue("RENEW_SESSION"))) {
            return;
        }
        HttpSession session = e.getSession();
        if (session == null) {
            return;
        }
        try {
            RTXManager rtx = (RTXManager)session.getServletContext().getAttribute("com.cyderex.struts.RTX");
            ThreadLocalContext.setRTXManager(rtx);
            // With "msid" preserved, the contexts come from the MultiSession attribute and each
            // one purged is disposed; if that attribute is absent, nothing is disposed in this
            // branch.
            if (rtx.getModelService().getLinkPreservedParameters().contains("msid")) {
                DefaultHttpRequestHelper.MultiSession multiSession = (DefaultHttpRequestHelper.MultiSession)session.getAttribute("com.cyderex.rtx.MULTI_SESSION");
                if (multiSession != null) {
                    Iterator it = multiSession.purgeSessions().iterator();
                    while (it.hasNext()) {
                        disposeSessionContext((Map)it.next(), rtx, session);
                    }
                }
            } else {
                HttpRequestHelper httpHelper = (HttpRequestHelper)session.getServletContext().getAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER");
                Map sessionContext = httpHelper.locateSessionContext(session);
                disposeSessionContext(sessionContext, rtx, session);
            }
            // Virtual files are deleted only after the contexts are disposed; an absent or empty
            // set skips the call.
            Set virtualFiles = (Set) session.getAttribute("com.cyderex.rtx.VIRTUAL_FILES");
            if (virtualFiles != null && !virtualFiles.isEmpty()) {
                LOG.debug("Deleting virtual " + virtualFiles.size() + " files");
                BLOBHelper.deleteVirtualFiles(virtualFiles, LOG);
            }
        }catch(Exception ex){
            LOG.error("Unable to schedule the jobs triggered on session destruction", ex);
        }finally{
            // Thread-local state of this container thread is cleaned up on every outcome,
            // including after a logged exception.
            SafeThreadLocal.cleanupCurrentThread();
        }
    }

    /**
     * Notifies the job manager, unbinds any enterprise session found under APP_SESSION_ID, then
     * empties the context. Exceptions from the job manager or the unbinding reach the caller,
     * while a failing dispose() is only logged and the loop goes on.
     */
    @SuppressWarnings("unchecked")
	private void disposeSessionContext(Map sessionContext, RTXManager rtx,
            HttpSession session) throws Exception {
        if(LOG.isDebugEnabled()){
            String model = rtx.getModelService().getModelId();
            if(!StringUtils.isBlank(model))
                model = "[" + rtx.getApplication().getModelName(model) + "]";
            LOG.debug("[" + session.getId() + "]" + model + " HTTP session destroyed");
        }
        ((RTXJobManagerService) rtx.getService(
                "_job.manager")).sessionAboutToDestroy(sessionContext);
        RTXSessionManager sessionManager = rtx.getApplication().getSessionManager();
        if (sessionManager != null) {
            String wrSessionId = BeanHelper.asString(sessionContext.get("com.cyderex.rtx.session.APP_SESSION_ID"));
            RTXSession rtxSession = sessionManager.getSession(wrSessionId);
            if (rtxSession != null) {
                rtxSession.removeModelListener(rtx.getModelService().getModelId());
                // The map returned by unbind replaces the passed one, so the loop below empties
                // the returned map and that map is also set on the thread.
                sessionContext = rtxSession.unbind(sessionContext);
                ThreadLocalContext.setSessionContext(sessionContext);
                LOG.debug("[" + session.getId() + "] Unbinding enterprise session " + wrSessionId);
            }
        }
        // Entries are removed through the iterator while the map is locked; every entry is
        // removed, whether disposable or not, so the map ends empty.
        synchronized (sessionContext) {
            for (Iterator it = sessionContext.entrySet().iterator(); it.hasNext();) {
                Map.Entry entry = (Map.Entry) it.next();
                if (entry.getValue() instanceof RTXDisposable) {
                    try {
                        ((RTXDisposable)entry.getValue()).dispose();
                    } catch (Exception e1) {
                        LOG.error("Unable to dispose object : " + entry,e1);
                    }
                }
                it.remove();
            }
        }
    }
}
