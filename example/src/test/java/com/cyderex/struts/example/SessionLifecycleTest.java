package com.cyderex.struts.example;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.RTXManager;

import java.io.File;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** J21: session-start job on a new session; end job, disposal and virtual-file deletion at its end. */
public class SessionLifecycleTest {

    @Test
    public void sessionJobsRunAndItsFilesGoWhenTheSessionEnds() throws Exception {
        Map applicationContext = ((RTXManager) ExampleServer.start().getServletContext()
            .getAttribute("com.cyderex.struts.RTX")).getApplicationContext();
        ExampleServer.Client client = new ExampleServer.Client();
        client.get("/merge.jsp");
        String state = client.get("/session.jsp").body;
        String id = find(state, "session=(\\S+)");
        assertTrue(state, state.contains("openSession[" + id + "] started"));
        File report = new File(find(state, "files=\\[([^\\],]+)\\]"));
        assertTrue(report.isFile());

        client.get("/session.jsp?end=true");
        assertFalse(report.exists());
        assertTrue(String.valueOf(applicationContext.get("closeSession")).contains("closeSession[" + id + "]"));
        assertTrue(String.valueOf(applicationContext.get("openSession")).matches(
            ".*openSession\\[" + id + "\\] started \\d+, disposed.*"));
    }

    private static String find(String text, String regex) {
        Matcher matcher = Pattern.compile(regex).matcher(text);
        assertTrue(text, matcher.find());
        return matcher.group(1);
    }
}
