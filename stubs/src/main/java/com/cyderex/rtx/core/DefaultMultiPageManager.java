// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.RTXPageActions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * Pages opened in windows over the main page: a page action opens a page (kept in the session
 * context as the open window) or closes the windows open; reaching a page ends the navigation.
 */
public class DefaultMultiPageManager implements MultiPageManagerService {

    static final String OPEN_WINDOW = "com.cyderex.rtx.OPEN_WINDOW";

    private final RTXManager rtx;

    public DefaultMultiPageManager(RTXManager rtx) {
        this.rtx = rtx;
    }

    public String getId() {
        return "_multiPageManager";
    }

    public RTXManager getManager() {
        return rtx;
    }

    public void executeActions(RTXPageActions actions, ModuleContext moduleContext, Map localContext, Map sessionContext) {
        List closed = new ArrayList();
        for (int i = 0; actions.getClosedPagesLists() != null && i < actions.getClosedPagesLists().size(); i++) {
            closed.add(actions.getClosedPagesLists().get(i));
        }
        if (!closed.isEmpty()) sessionContext.remove(OPEN_WINDOW);
        if (actions.getOpenedPage() != null) sessionContext.put(OPEN_WINDOW, ScopedId.of(actions.getOpenedPage(), moduleContext));
    }

    public void roolbackAllShells(Map localContext, Map sessionContext) {
        sessionContext.remove(OPEN_WINDOW);
    }

    /** The reached page is inside the open window when it is that window's page. */
    public MultiPageState completeNavigation(final ScopedId target, Map localContext, Map sessionContext) {
        final ScopedId window = (ScopedId) sessionContext.get(OPEN_WINDOW);
        final int depth = target.equals(window) ? 1 : 0;
        if (depth == 0) sessionContext.remove(OPEN_WINDOW);
        return new State(target, depth, depth, window == null || depth > 0 ? Collections.EMPTY_LIST : Collections.singletonList(window));
    }

    public MultiPageState wrapMultiPage(MultiPageState state, ScopedId window) {
        return new State(state.getReachedPage(), state.getReachedPageDepth(), state.getReachedPageLocalDepth() + 1,
            state.getClosedPages());
    }

    private static final class State implements MultiPageState {
        private final ScopedId reached;
        private final int depth;
        private final int localDepth;
        private final List closed;

        State(ScopedId reached, int depth, int localDepth, List closed) {
            this.reached = reached;
            this.depth = depth;
            this.localDepth = localDepth;
            this.closed = closed;
        }

        public List getClosedPages() {
            return closed;
        }

        public ScopedId getOpenedPage() {
            return depth > 0 ? reached : null;
        }

        public Map getOpenedWindowParams() {
            return Collections.EMPTY_MAP;
        }

        public ScopedId getReachedPage() {
            return reached;
        }

        public int getReachedPageDepth() {
            return depth;
        }

        public int getReachedPageLocalDepth() {
            return localDepth;
        }
    }
}
