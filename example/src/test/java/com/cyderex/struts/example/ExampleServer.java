package com.cyderex.struts.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.server.handler.ContextHandlerCollection;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;

/**
 * Runs the example web application in an embedded Jetty on a free loopback port, and sends it
 * requests as a browser would: one cookie jar per client.
 */
public class ExampleServer {

    public static final String CONTEXT_PATH = "/demo/example";

    private static Server server;
    private static WebAppContext webApp;

    public static synchronized WebAppContext start() throws Exception {
        if (server == null) {
            webApp = launch("src/main/webapp");
            server = webApp.getServer();
        }
        return webApp;
    }

    /** Runs the web application in dir on another server, on a free loopback port; the caller stops it. */
    public static WebAppContext launch(String dir) throws Exception {
        return launchAll(dir, CONTEXT_PATH)[0];
    }

    /** Runs web applications, given as pairs of folder and context path, on one server, started in that order. */
    public static WebAppContext[] launchAll(String... dirsAndPaths) throws Exception {
        Server launched = new Server();
        ServerConnector connector = new ServerConnector(launched);
        connector.setHost("127.0.0.1");
        connector.setPort(0);
        launched.addConnector(connector);
        Configuration.ClassList.setServerDefault(launched).addBefore(
            "org.eclipse.jetty.webapp.JettyWebXmlConfiguration",
            "org.eclipse.jetty.annotations.AnnotationConfiguration");
        ContextHandlerCollection contexts = new ContextHandlerCollection();
        WebAppContext[] webApps = new WebAppContext[dirsAndPaths.length / 2];
        for (int i = 0; i < webApps.length; i++) {
            WebAppContext context = new WebAppContext(dirsAndPaths[2 * i], dirsAndPaths[2 * i + 1]);
            context.setParentLoaderPriority(true);
            context.setThrowUnavailableOnStartupException(true);
            context.setAttribute("org.eclipse.jetty.server.webapp.ContainerIncludeJarPattern",
                ".*/cyderex-struts[^/]*\\.jar$|.*/struts/target/classes/?|.*/standard-[^/]*\\.jar$|.*/struts-taglib-[^/]*\\.jar$");
            contexts.addHandler(webApps[i] = context);
        }
        launched.setHandler(contexts);
        launched.start();
        return webApps;
    }

    /** A copy of the example whose model has target replaced by replacement; {@link #stop(WebAppContext)} deletes it. */
    public static String copyWithModel(String target, String replacement) throws Exception {
        File copy = Files.createTempDirectory("example").toFile();
        FileUtils.copyDirectory(new File("src/main/webapp"), copy);
        File model = new File(copy, "WEB-INF/descr/_model.descr");
        String descriptor = FileUtils.readFileToString(model, StandardCharsets.UTF_8);
        FileUtils.writeStringToFile(model, descriptor.replace(target, replacement), StandardCharsets.UTF_8);
        return copy.getPath();
    }

    /** Runs a copy of the example whose model has target replaced by replacement; stop it with {@link #stop(WebAppContext)}. */
    public static WebAppContext launchWithModel(String target, String replacement) throws Exception {
        return launch(copyWithModel(target, replacement));
    }

    /** Stops the server of a launched web application and deletes the copies it runs. */
    public static void stop(WebAppContext copy) throws Exception {
        copy.getServer().stop();
        for (Handler webApp : copy.getServer().getChildHandlersByClass(WebAppContext.class)) {
            FileUtils.deleteQuietly(new File(((WebAppContext) webApp).getWar()));
        }
    }

    public static synchronized void stop() throws Exception {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    public static String baseUrl() {
        return baseUrl(server);
    }

    public static String baseUrl(Server server) {
        return "http://127.0.0.1:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    /** One browser: keeps the cookies it is sent. */
    public static class Client {
        public final Map<String, String> cookies = new LinkedHashMap<String, String>();
        /** The server that paths without one go to; null for the example's own server. */
        private final String server;

        public Client() {
            this(null);
        }

        public Client(String server) {
            this.server = server;
        }

        public Response get(String path, String... headers) throws IOException {
            return send("GET", path, null, null, headers);
        }

        /**
         * GET of a page: an unactivated application answers one page view in 21 with its notice
         * instead of the page, so the request is sent again once when the page's marker is missing.
         */
        public Response page(String path, String marker, String... headers) throws IOException {
            Response response = get(path, headers);
            return response.body.contains(marker) ? response : get(path, headers);
        }

        public Response post(String path, String form, String... headers) throws IOException {
            return send("POST", path, "application/x-www-form-urlencoded",
                form.getBytes(StandardCharsets.UTF_8), headers);
        }

        /** path is context-relative ("/x.do"), absolute ("http://...") or absolute on the server ("/demo/..."). */
        public Response send(String method, String path, String contentType, byte[] body, String... headers)
            throws IOException {
            String url = path.startsWith("http") ? path
                : (server != null ? server : baseUrl()) + (path.startsWith("/demo/") ? "" : CONTEXT_PATH) + path;
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            connection.setInstanceFollowRedirects(false);
            connection.setRequestMethod(method);
            StringBuilder cookieHeader = new StringBuilder();
            for (Map.Entry<String, String> cookie : cookies.entrySet()) {
                cookieHeader.append(cookieHeader.length() > 0 ? "; " : "").append(cookie.getKey()).append('=').append(cookie.getValue());
            }
            if (cookieHeader.length() > 0) connection.setRequestProperty("Cookie", cookieHeader.toString());
            for (int i = 0; i + 1 < headers.length; i += 2) {
                connection.setRequestProperty(headers[i], headers[i + 1]);
            }
            if (body != null) {
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", contentType);
                OutputStream out = connection.getOutputStream();
                out.write(body);
                out.close();
            }
            Response response = new Response();
            response.status = connection.getResponseCode();
            response.headers = connection.getHeaderFields();
            List<String> setCookies = response.headers.get("Set-Cookie");
            for (int i = 0; setCookies != null && i < setCookies.size(); i++) {
                String cookie = setCookies.get(i).split(";", 2)[0];
                int eq = cookie.indexOf('=');
                String value = cookie.substring(eq + 1);
                if (value.isEmpty() || setCookies.get(i).toLowerCase().contains("max-age=0")) {
                    cookies.remove(cookie.substring(0, eq));
                } else {
                    cookies.put(cookie.substring(0, eq), value);
                }
            }
            InputStream in = response.status >= 400 ? connection.getErrorStream() : connection.getInputStream();
            response.bytes = in == null ? new byte[0] : IOUtils.toByteArray(in);
            IOUtils.closeQuietly(in);
            response.body = new String(response.bytes, StandardCharsets.UTF_8);
            return response;
        }
    }

    public static class Response {
        public int status;
        public Map<String, List<String>> headers;
        public byte[] bytes;
        public String body;

        /** The text of the element with this id, e.g. {@code <p id="unit">text</p>}. */
        public String text(String id) {
            int start = body.indexOf("id=\"" + id + "\">");
            return start < 0 ? null
                : body.substring(start + id.length() + 6, body.indexOf('<', start)).replace("&amp;", "&");
        }

        public String header(String name) {
            List<String> values = headers.get(name);
            return values == null ? null : values.get(0);
        }
    }
}
