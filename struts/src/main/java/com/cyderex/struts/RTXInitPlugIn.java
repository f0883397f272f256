/*
 * Struts plug-in that starts a module's runtime when the action servlet initializes and stops it
 * at shutdown. init reads the module descriptor to get the model id and the submodule and
 * enterprise flags. It then builds a RuntimeConfiguration and looks up the RTXApplication through
 * a provider chosen by the enterprise flag. A top module reuses the application's runtime manager,
 * while a submodule creates its own. initServletContext then publishes the application, the
 * runtime manager, the encodings, the URL codec, the ports and the request helper as servlet
 * context attributes. The module's bundle is bound to the runtime, and the application is told the
 * module can start. destroy finds the application again through the servlet context attribute and
 * tells it the module can stop.
 */
package com.cyderex.struts;

import com.cyderex.rtx.RTXManager;
import com.cyderex.rtx.application.ApplicationFactory;
import com.cyderex.rtx.application.RTXApplication;
import com.cyderex.rtx.core.ModelService;
import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.localization.I18NBundle;
import com.cyderex.rtx.log.Log;
import com.cyderex.rtx.log.LogFactory;
import com.cyderex.struts.chain.ChainHelper;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.servlet.ServletContext;
import javax.servlet.ServletException;

import org.apache.commons.codec.net.URLCodec;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.struts.action.ActionServlet;
import org.apache.struts.action.PlugIn;
import org.apache.struts.config.ModuleConfig;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;

public final class RTXInitPlugIn implements PlugIn {

    /**
     * Assigned only after the runtime configuration has registered log settings;
     * initServletContext and destroy both use it.
     */
    protected Log log;
    protected ActionServlet actionServlet;
    /**
     * Model id read from the descriptor; it is passed to notifyCanStart and notifyCanStop.
     */
    private String modelId;
    private String modelName;

    /**
     * The steps run in a fixed order: descriptor, runtime manager, log, servlet context
     * attributes, bundle, redirect setup, and finally the start notification. Any failure before
     * the redirect setup ends init with a ServletException.
     */
    public final void init(ActionServlet actionServlet, ModuleConfig moduleConfig) throws ServletException {
        // actionServlet
        this.actionServlet = actionServlet;

        // init operation chains
        ChainHelper.initOperationChains();

        // resource locator
        ServletContext servletContext = this.actionServlet.getServletContext();
        // All descriptor and property lookups in init go through this locator, which is built on
        // the servlet context.
        WebAppResourceLocator resLocator = new WebAppResourceLocator(servletContext);
        
        boolean topModule = false;
        boolean enterpriseApplication = false;
        String defaultApplicationInstanceProviderName = null;

        // compute module information
        InputStream in = null;
        try {
            in = resLocator.getInputStream("WEB-INF/descr/_model.descr");
            Element root = new SAXReader().read(in).getRootElement();
            // A missing or empty id attribute becomes the empty string.
            modelId = StringUtils.defaultIfEmpty(root.valueOf("@id"), "");
            // A module is a top module unless the descriptor says subModel="true"; any other
            // value, or no value, counts as top.
            topModule = !"true".equals(root.valueOf("@subModel"));
            enterpriseApplication = "true".equals(root.valueOf("@enterpriseApplication"));
            // The enterprise flag picks the class name of the instance provider that
            // ApplicationFactory uses below.
            if (enterpriseApplication) {
                defaultApplicationInstanceProviderName =
                    "com.cyderex.rtx.application.EnterpriseApplicationInstanceProvider";
            } else {
                defaultApplicationInstanceProviderName =
                    "com.cyderex.rtx.application.DefaultApplicationInstanceProvider";
            }
            // Enterprise modules print to standard output where the descriptor resolves through
            // the servlet context and through the locator's class loader, plus the class loader
            // and thread identities.
            if (enterpriseApplication) {
                System.out.println("---- " + modelId + " --------------------------------------------------");
                URL url = servletContext.getResource("/WEB-INF/descr/_model.descr");
                System.out.println("1 Loading _model.descr at " + url);
                url = resLocator.getClass().getResource("/WEB-INF/descr/_model.descr");
                System.out.println("2 Loading _model.descr at " + url);
                url = resLocator.getClass().getResource("/descr/_model.descr");
                System.out.println("3 Loading _model.descr at " + url);
                url = resLocator.getClass().getResource("/_model.descr");
                System.out.println("4 Loading _model.descr at " + url);
                System.out.println("ResLocator ClassLoader: " + resLocator.getClass().getClassLoader().hashCode()  + "\n" + resLocator.getClass().getClassLoader());
                System.out.println("Current Thread: " + Thread.currentThread() + "  " + Thread.currentThread().hashCode() );
                System.out.println("Current Thread ClassLoader: " + Thread.currentThread().getContextClassLoader().hashCode());
                System.out.println(
                    "----------------------------------------------------------------------");
            }
        } catch (Exception e) {
            // Any failure reading or parsing the descriptor stops module start with a
            // ServletException.
            throw new ServletException("Could not compute module base information", e);
        } finally {
            // Closes the descriptor stream whether or not parsing succeeded.
            IOUtils.closeQuietly(in);
        }

        // runtime manager
        RTXApplication application = null;
        RTXManager rtx = null;
        try {
            // The servlet context display name serves as the name until configure has run; it also
            // feeds the error message in the catch below.
            modelName = servletContext.getServletContextName();

            // runtime configuration
            RuntimeConfiguration config =
                new RuntimeConfiguration(modelId, modelName, resLocator, servletContext.getRealPath("/"));

            // load properties
            config.loadProperties("/conf/AppConfig.properties", "/conf/CydeRex.properties");

            // load properties
            config.loadProperties("WEB-INF/conf/RTXConfig.properties", "/CydeRex.properties");

            // populating configuration
            config.registerLogConfiguration("RTX");
            // Both log configurations are registered before configure, and LogFactory is used only
            // after this block.
            config.registerLogConfiguration("Struts");
            // The configuration takes the thread context class loader that is current during
            // plug-in init.
            config.setClassLoader(Thread.currentThread().getContextClassLoader());
            config.configure();

            // After configure, the module name comes from the configuration rather than from the
            // servlet context.
            modelName = config.getName();
            application = 
                ApplicationFactory.lookupApplication(defaultApplicationInstanceProviderName, config);
            // A top module shares the application's own runtime manager; a submodule gets a
            // separate manager built from its own configuration.
            if (topModule) {
                rtx = application.getRuntimeManager();
            } else {
                rtx = application.createRuntimeManager(config);
            }
            // Lets runtime code reach the servlet context through the application context map.
            rtx.getApplicationContext().put("SERVLET_CONTEXT", servletContext);
            if (enterpriseApplication) {
                System.out.println("Runtime manager created for module " + config);
            }
        } catch (Exception e) {
            // Enterprise modules add the module name and id to the error so that the failing
            // module can be identified.
            if (enterpriseApplication) {
                System.err.println("Could not create the runtime manager for module " + modelName + "[" + modelId + "]");
            } else {
                System.err.println("Could not create the runtime manager");
            }
            e.printStackTrace();

            throw new ServletException("Could not create the runtime manager", e);
        }

        // log
        log = LogFactory.getLog(RTXInitPlugIn.class);

        // servlet context
        try {
            // Must run after log is assigned, because initServletContext writes debug output
            // through it.
            initServletContext(rtx, servletContext);

            // per module bundle propagation
            I18NBundle bundle =
                (I18NBundle) servletContext.getAttribute("org.apache.struts.action.MESSAGE");
            // Expects Struts to have stored the message resources under this key as an I18NBundle;
            // if the attribute is absent or of another type, the error ends in the catch below.
            bundle.setRuntimeManager(rtx);
            // Makes the same bundle reachable from the runtime's application context.
            rtx.getApplicationContext().put("com.cyderex.rtx.localization.BUNDLE", bundle);
        } catch (Exception e) {
            System.err.println("Could not initialize the servlet context");
            e.printStackTrace();

            throw new ServletException("Could not initialize the servlet context", e);
        }

        // init redirect
        ChainHelper.initRedirect(rtx);

        // notify can start
        application.notifyCanStart(modelId);
    }

    /**
     * Initializes the servlet context.
     *
     * @param rtx The runtime manager.
     * @param servletContext The servlet context.
     * @exception Exception If an error occurs.
     */
    private void initServletContext(RTXManager rtx, ServletContext servletContext)
        throws Exception {
        // config service
        ModelService ms = rtx.getApplication().getRuntimeManager().getModelService();

        // application reference
        servletContext.setAttribute("com.cyderex.struts.APPLICATION", rtx.getApplication());

        // rtx reference
        servletContext.setAttribute("com.cyderex.struts.RTX", rtx);

        // url extension
        String strutsPageExt =
            (String) servletContext.getAttribute("org.apache.struts.action.SERVLET_MAPPING");
        // Turns an extension mapping such as "*.do" into ".do". A mapping that does not start with
        // "*" is kept, and a null or empty one becomes ".do".
        strutsPageExt = StringUtils.removeStart(strutsPageExt, "*");
        strutsPageExt = StringUtils.defaultIfEmpty(strutsPageExt, ".do");
        servletContext.setAttribute("com.cyderex.struts.URL_EXT_KEY", strutsPageExt);

        // default encodings
        String defAppEncoding =
            StringUtils.defaultIfEmpty(
                ms.getWebContainerProperty("defaultApplicationEncoding"),
                "UTF-8");
        // Defaults are UTF-8 for application encoding and ISO-8859-1 for server encoding when the
        // property is missing or empty.
        String defServerEncoding =
            StringUtils.defaultIfEmpty(
            ms.getWebContainerProperty("defaultServerEncoding"),
                "ISO-8859-1");
        servletContext.setAttribute("com.cyderex.struts.DEFAULT_APPLICATION_ENCODING", defAppEncoding);
        servletContext.setAttribute("com.cyderex.struts.DEFAULT_SERVER_ENCODING", defServerEncoding);

        // URL codec
        boolean useDefaultURLEncoding =
            "true".equals(ms.getWebContainerProperty("useDefaultURLEncoding"));
        // useDefaultURLEncoding="true" makes the shared URL codec use the server encoding;
        // otherwise it uses the application encoding.
        String codecEncoding = useDefaultURLEncoding ? defServerEncoding : defAppEncoding;
        servletContext.setAttribute("com.cyderex.struts.URL_CODEC", new URLCodec(codecEncoding));

        // http port
        int httpPort =
            NumberUtils.toInt(
                ms.getWebContainerProperty("httpPort"),
                80);
        // A missing or non-numeric property gives 80 for HTTP and 443 for HTTPS.
        int httpsPort =
            NumberUtils.toInt(
                ms.getWebContainerProperty("httpsPort"),
                443);
        servletContext.setAttribute("com.cyderex.struts.HTTP_PORT", new Integer(httpPort));
        servletContext.setAttribute("com.cyderex.struts.HTTPS_PORT", new Integer(httpsPort));

        // server and context
        String serverName = ms.getWebContainerProperty("serverName");
        String contextPath = ms.getWebContainerProperty("contextPath");
        // Server name and context path are published only when they are not blank, so readers must
        // expect no attribute at all.
        if (!StringUtils.isBlank(serverName)) {
            servletContext.setAttribute("com.cyderex.struts.SERVER_NAME", serverName);
        }
        if (!StringUtils.isBlank(contextPath)) {
            servletContext.setAttribute("com.cyderex.struts.CONTEXT_PATH", contextPath);
        }

        // Boolean.valueOf is true only for "true", ignoring case; a missing property gives false.
        servletContext.setAttribute(
            "com.cyderex.struts.USE_ABSOLUTE_URL",
            Boolean.valueOf(ms.getWebContainerProperty("useAbsoluteURL")));
        // URL-fragment paths, read by the link tag, the actions and the fragment filter.
        servletContext.setAttribute("com.cyderex.struts.USE_URL_FRAGMENT_KEY", Boolean.valueOf(ms.useURLFragments()));
        // http request helper
        String httpRequestHelperClass =
            StringUtils.defaultIfEmpty(
            ms.getWebContainerProperty("httpRequestHelperClass"),
                DefaultHttpRequestHelper.class.getName());
        // The configured helper class must have a public constructor taking a ServletContext; it
        // defaults to DefaultHttpRequestHelper.
        try {
            Object httpRequestHelper =
            Class.forName(httpRequestHelperClass).getConstructor(new Class[] { ServletContext.class }).newInstance(
                new Object[] { servletContext });
        servletContext.setAttribute("com.cyderex.struts.HTTP_REQUEST_HELPER", httpRequestHelper);
        } catch (Exception e) {
		// Any failure to load or build the helper is reported with the class name and the
		// attribute key.
		throw new ServletException("Could not create instance of class '" + httpRequestHelperClass
                    + "' [property = '" + "com.cyderex.struts.HTTP_REQUEST_HELPER" + "']", e);
        }

        // In debug mode the loaders in use are logged, followed by every servlet context
        // attribute.
        if (log.isDebugEnabled()) {
            // module
            log.debug("WebModule: " + modelName + "[id:" + modelId + "]");
            // application class loader
            log.debug("RTXApplication ClassLoader: " + rtx.getApplication().getConfiguration().getClassLoader());
            // plugin class loader
            log.debug("RTXInitPlugIn ClassLoader: " + this.getClass().getClassLoader());
            // thread context class loader
            log.debug("Thread Current ClassLoader: " + Thread.currentThread().getContextClassLoader());
            // diagnostic
            log.debug("Servlet Context Attributes");
            Enumeration enumeration = servletContext.getAttributeNames();
            while (enumeration.hasMoreElements()) {
                String key = (String) enumeration.nextElement();
                log.debug(key + '=' + servletContext.getAttribute(key));
            }
        }
    }

	/**
	 * The application is found through the attribute that initServletContext sets, so nothing is
	 * stopped if init never reached that step.
	 */
	public void destroy() {
		ServletContext servletContext = actionServlet.getServletContext();
		RTXApplication application = (RTXApplication) servletContext.getAttribute("com.cyderex.struts.APPLICATION");
		if (application != null) {
			log.warn("Stopping application module '" + modelName + "'");
			
	        try {
	            // A failure while stopping is logged and not rethrown, so shutdown continues.
	            application.notifyCanStop(modelId);
	        } catch (Exception e) {
	            log.error("An error occurred stopping application module '" + modelName + "'", e);
	        }
		}
	}
}
