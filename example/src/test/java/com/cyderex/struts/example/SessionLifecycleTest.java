/*
 * Starts a separate copy of the example whose model launchWithModel changes, runs the checks
 * against it, and stops it in a finally block so a failing check still shuts it down. check opens
 * a session by fetching merge.jsp, then reads session.jsp's output for the session id and the file
 * the merge left. It then ends the session through session.jsp?end=true and checks that the file
 * is gone and that both jobs recorded their runs in the runtime's application context.
 */
package com.cyderex.struts.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.eclipse.jetty.webapp.WebAppContext;
import org.junit.Test;

/** J21: session-start job on a new session; end job, disposal and virtual-file deletion at its end. */
public class SessionLifecycleTest {

    /** On a copy of the example with one session context per HTTP session (no per-window "msid"). */
    @Test
    public void sessionJobsRunAndItsFilesGoWhenTheSessionEnds() throws Exception {
        WebAppContext webApp = ExampleServer.launchWithModel("<linkPreservedParameter name=\"msid\"/>", "");
        try {
            check(webApp, ExampleServer.baseUrl(webApp.getServer()) + ExampleServer.CONTEXT_PATH);
        } finally {
            ExampleServer.stop(webApp);
        }
    }

    private void check(WebAppContext webApp, String base) throws Exception {
        Map applicationContext = ((RTXManager) webApp.getServletContext()
            .getAttribute("com.cyderex.struts.RTX")).getApplicationContext();
        ExampleServer.Client client = new ExampleServer.Client();
        client.get(base + "/merge.jsp");
        String state = client.get(base + "/session.jsp").body;
        // session.jsp writes session= followed by the id, and the group captures everything up to
        // the next whitespace.
        String id = find(state, "session=(\\S+)");
        assertTrue(state, state.contains("openSession[" + id + "] started"));
        // The files=[...] list holds the session's files; the pattern captures the first path, up
        // to a comma or the closing bracket.
        File report = new File(find(state, "files=\\[([^\\],]+)\\]"));
        assertTrue(report.isFile());

        client.get(base + "/session.jsp?end=true");
        assertFalse(report.exists());
        assertTrue(String.valueOf(applicationContext.get("closeSession")).contains("closeSession[" + id + "]"));
        // The openSession record must show the start with a number and then disposed, so that
        // job's object was disposed when the session ended.
        assertTrue(String.valueOf(applicationContext.get("openSession")).matches(
            ".*openSession\\[" + id + "\\] started \\d+, disposed.*"));
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }
}
