/*
 * Tests that computePath and processRequest are inverses for a page whose parameters are URL
 * fragments. The inline model gives page p the URL name "item" and two fragment parameters. The
 * path is built and encoded by DefaultUriBuilder, then parsed against a faked servlet context
 * holding the runtime and URL codec. The decoded values must come back as request attributes.
 */
package com.cyderex.struts;

import static org.junit.Assert.assertEquals;

import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.RuntimeManager;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.net.URLCodec;
import org.junit.Test;

/** A fragment path written by computePath is read back by processRequest. */
public class URLFragmentsHelperTest {

    private static final String MODEL = "<model id='m' urlFragments='true'><page id='p' urlName='item'>"
        + "<parameter name='code' fragment='true'/><parameter name='text' fragment='true'/></page></model>";

    /**
     * Backs getAttribute and setAttribute with the given map and returns null for every other
     * method.
     */
    private static Object fake(Class type, Map attributes) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": return attributes.put(args[0], args[1]);
            default: return null;
            }
        });
    }

    @Test
    public void withoutApplicationFragmentsTheTargetNameAndItsValuesAreDecoded() throws Exception {
        RuntimeConfiguration config = new RuntimeConfiguration("m", "m",
            path -> new ByteArrayInputStream(MODEL.getBytes("UTF-8")), ".");
        config.configure();
        Map context = new HashMap();
        // computePath and processRequest find the runtime and codec among the servlet context
        // attributes.
        context.put(WRGlobals.RTX_KEY, new RuntimeManager(null, config));
        context.put(WRGlobals.URL_CODEC_KEY, new URLCodec("UTF-8"));
        ServletContext servletContext = (ServletContext) fake(ServletContext.class, context);
        Map parameters = new HashMap();
        parameters.put("code", "7");
        parameters.put("text", "a b");
        String path = new DefaultUriBuilder(new FastURLEncoder(new URLCodec("UTF-8")))
            .setPath(URLFragmentsHelper.computePath("p", servletContext, new HashMap(), parameters)).build();
        // Segments follow the model's parameter order, code then text, and the space in "a b" is
        // encoded as %20.
        assertEquals("item/7/a%20b", path);

        Map attributes = new HashMap();
        HttpServletRequest request = (HttpServletRequest) fake(HttpServletRequest.class, attributes);
        // processRequest maps the URL name back to the page's action path and stores each decoded
        // fragment as a request attribute.
        assertEquals("/item.do", URLFragmentsHelper.processRequest(path, request, servletContext));
        assertEquals("7", attributes.get("code"));
        assertEquals("a b", attributes.get("text"));
    }
}
