// Stand-in for the maker's runtime, which cannot be had: only the members this project calls.
package com.cyderex.rtx.core;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.dom4j.Element;
import org.dom4j.io.SAXReader;

/**
 * Configuration of one module: the properties files, the class loader and the model descriptor
 * read through the web application's resource locator.
 */
public class RuntimeConfiguration {

    private final String modelId;
    private String name;
    private final ResourceLocator locator;
    private final String realPath;
    private final Properties properties = new Properties();
    private final List logConfigurations = new ArrayList();
    private ClassLoader classLoader = RuntimeConfiguration.class.getClassLoader();
    private Element model;

    public RuntimeConfiguration(String modelId, String name, ResourceLocator locator, String realPath) {
        this.modelId = modelId;
        this.name = name;
        this.locator = locator;
        this.realPath = realPath;
    }

    /** Loads the web-application file, then the class-path file; a later key wins, a missing file is skipped. */
    public void loadProperties(String webAppPath, String classPath) throws IOException {
        load(locator.getInputStream(webAppPath));
        load(classLoader.getResourceAsStream(classPath.startsWith("/") ? classPath.substring(1) : classPath));
    }

    private void load(InputStream in) throws IOException {
        if (in == null) return;
        try {
            properties.load(in);
        } finally {
            in.close();
        }
    }

    public void registerLogConfiguration(String name) {
        logConfigurations.add(name);
    }

    public void setClassLoader(ClassLoader classLoader) {
        this.classLoader = classLoader;
    }

    public ClassLoader getClassLoader() {
        return classLoader;
    }

    /** Reads the model descriptor; its "name" attribute, when given, becomes the module name. */
    public void configure() throws Exception {
        InputStream in = locator.getInputStream("WEB-INF/descr/_model.descr");
        try {
            model = new SAXReader().read(in).getRootElement();
        } finally {
            in.close();
        }
        if (model.attributeValue("name") != null) name = model.attributeValue("name");
    }

    public Element getModel() {
        return model;
    }

    public ResourceLocator getResourceLocator() {
        return locator;
    }

    public String getModelId() {
        return modelId;
    }

    public String getRealPath() {
        return realPath;
    }

    public String getName() {
        return name;
    }

    public String getStringProperty(String key) {
        return properties.getProperty(key);
    }

    public String getStringProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    public boolean getBooleanProperty(String key) {
        return getBooleanProperty(key, false);
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = properties.getProperty(key);
        return value == null ? defaultValue : Boolean.valueOf(value.trim()).booleanValue();
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(properties.getProperty(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public long getLongProperty(String key, long defaultValue) {
        try {
            return Long.parseLong(properties.getProperty(key).trim());
        } catch (RuntimeException e) {
            return defaultValue;
        }
    }

    public String toString() {
        return name + "[" + modelId + "]";
    }
}
