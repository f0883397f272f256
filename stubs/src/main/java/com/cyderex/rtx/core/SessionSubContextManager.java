// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Sub-contexts opened in a session: their ids are kept in the session context. A request that
 * names one ("sctx") is valid only while the session still holds it.
 */
public class SessionSubContextManager implements SubContextManagerService {

    static final String SUB_CONTEXTS = "com.cyderex.rtx.SUB_CONTEXTS";

    private final RTXManager rtx;

    public SessionSubContextManager(RTXManager rtx) {
        this.rtx = rtx;
    }

    public String getId() {
        return "_subContextManager";
    }

    public RTXManager getManager() {
        return rtx;
    }

    private static Set subContexts(Map sessionContext) {
        Set ids = (Set) sessionContext.get(SUB_CONTEXTS);
        if (ids == null) {
            ids = new LinkedHashSet();
            sessionContext.put(SUB_CONTEXTS, ids);
        }
        return ids;
    }

    public boolean isContextAlwaysValid(Map localContext) {
        return localContext.get("sctx") == null;
    }

    public boolean isContextValid(Map localContext, Map sessionContext) {
        Object id = localContext.get("sctx");
        return id == null || subContexts(sessionContext).contains(id.toString());
    }

    public void openSubContext(ScopedId id, Object data, Map localContext, Map sessionContext) {
        subContexts(sessionContext).add(id.toString());
        localContext.put("sctx", id.toString());
    }

    public void discardAllSubContexts(Map localContext, Map sessionContext) {
        subContexts(sessionContext).clear();
        localContext.remove("sctx");
    }

    public void rollbackAllSubContexts(Map localContext, Map sessionContext) {
        discardAllSubContexts(localContext, sessionContext);
    }

    public void reachDestination(Map localContext, Map sessionContext) {
    }
}
