// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.application;

import com.cyderex.rtx.RTXDisposable;
import com.cyderex.rtx.RTXException;
import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.core.ContextFactory;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.RuntimeManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * An enterprise application: one per application name in the JVM, shared by the modules (web
 * applications) whose models name it in their "application" attribute. The root module's
 * provider builds the application and its manager, and the application can be joined once the
 * root module can start, until it stops; a sub-model ("subModel" = "true") joins it and gets a
 * manager of its own. The modules' HTTP sessions are bound to the application sessions of its
 * session manager, kept in memory.
 */
public class EnterpriseApplicationInstanceProvider implements RTXApplication {

    /** The running applications by name: their root module's provider. */
    private static final Map APPLICATIONS = new HashMap();

    /** The provider of the root module, which holds the application's state. */
    private final EnterpriseApplicationInstanceProvider root;
    private final RuntimeConfiguration config;
    private final Map managers = new LinkedHashMap();
    private final SessionManager sessionManager = new SessionManager();

    public EnterpriseApplicationInstanceProvider(RuntimeConfiguration config) throws RTXException {
        this.config = config;
        if (!"true".equals(config.getModel().attributeValue("subModel"))) {
            root = this;
            managers.put(config.getModelId(), new RuntimeManager(this, config));
            return;
        }
        synchronized (APPLICATIONS) {
            root = (EnterpriseApplicationInstanceProvider) APPLICATIONS.get(config.getModel().attributeValue("application"));
        }
        if (root == null) {
            throw new RTXException("The application of the sub-model " + config + " is not running: start its root module first");
        }
    }

    public RTXManager createRuntimeManager(RuntimeConfiguration configuration) {
        RTXManager manager = new RuntimeManager(this, configuration);
        synchronized (root.managers) {
            root.managers.put(configuration.getModelId(), manager);
        }
        return manager;
    }

    public RuntimeConfiguration getConfiguration() {
        return root.config;
    }

    public Collection getModelIds() {
        synchronized (root.managers) {
            return new ArrayList(root.managers.keySet());
        }
    }

    public String getModelName(String modelId) {
        RTXManager manager = getRuntimeManager(modelId);
        return manager == null ? null : manager.getConfiguration().getName();
    }

    public String getName() {
        return root.config.getModel().attributeValue("application");
    }

    public RTXManager getRuntimeManager() {
        return getRuntimeManager(root.config.getModelId());
    }

    public RTXManager getRuntimeManager(String modelId) {
        synchronized (root.managers) {
            return (RTXManager) root.managers.get(modelId);
        }
    }

    public RTXSessionManager getSessionManager() {
        return root.sessionManager;
    }

    /** The root module opens the application to its sub-models. */
    public void notifyCanStart(String modelId) {
        if (root == this && config.getModelId().equals(modelId)) {
            synchronized (APPLICATIONS) {
                APPLICATIONS.put(getName(), this);
            }
        }
    }

    /** The application ends with its root module. */
    public void notifyCanStop(String modelId) {
        if (root == this && config.getModelId().equals(modelId)) {
            synchronized (APPLICATIONS) {
                APPLICATIONS.remove(getName());
            }
        }
    }

    /** The application sessions by id. */
    static class SessionManager implements RTXSessionManager {
        private final Map sessions = new HashMap();

        public synchronized RTXSession createNewSession() {
            Session session = new Session(UUID.randomUUID().toString());
            sessions.put(session.getId(), session);
            return session;
        }

        public synchronized RTXSession getSession(String id) {
            return (RTXSession) sessions.get(id);
        }

        public RTXSession lookupSession(String id) {
            return getSession(id);
        }

        /** Ends the session: it is no longer found, and the context its HTTP sessions share is disposed and emptied. */
        public void invalidateSession(String id) {
            Session session;
            synchronized (this) {
                session = (Session) sessions.remove(id);
            }
            if (session != null) {
                session.dispose();
            }
        }
    }

    /** An application session: the one session context that the modules' HTTP sessions are bound to. */
    static class Session implements RTXSession {
        private final String id;
        private Map context;

        Session(String id) {
            this.id = id;
        }

        public String getId() {
            return id;
        }

        /** The first context bound becomes the session's; later ones are replaced by it. */
        public synchronized Map bind(Map sessionContext) {
            if (context == null) {
                context = sessionContext;
                context.put("com.cyderex.rtx.session.APP_SESSION_ID", id);
            }
            return context;
        }

        public synchronized boolean isBound(Map sessionContext) {
            return sessionContext == context;
        }

        /** No model listener is set by the modules: nothing to remove. */
        public void removeModelListener(String modelId) {
        }

        /** The HTTP session leaves the session: it keeps an empty context of its own, and the shared one stays. */
        public synchronized Map unbind(Map sessionContext) {
            return isBound(sessionContext) ? ContextFactory.createNewSessionContext() : sessionContext;
        }

        synchronized void dispose() {
            if (context == null) return;
            synchronized (context) {
                for (Iterator i = context.values().iterator(); i.hasNext();) {
                    Object value = i.next();
                    if (value instanceof RTXDisposable) ((RTXDisposable) value).dispose();
                }
                context.clear();
            }
        }
    }
}
