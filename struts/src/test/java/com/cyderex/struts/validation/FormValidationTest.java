/*
 * Runs form validation end to end on a page form bean built from an inline model: a required plain
 * field "title" and an indexed list "lines" whose rows each hold a required "item" and an integer
 * "qty". Each test fills the bean through validate, which builds a validation context for the link
 * "ln" on page "p", runs the validator and reads the errors it leaves on the form. The validator
 * reaches the runtime manager through a fake servlet context and the message bundle through a fake
 * request, both backed by plain maps.
 */
package com.cyderex.struts.validation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cyderex.rtx.core.RuntimeConfiguration;
import com.cyderex.rtx.core.RuntimeManager;
import com.cyderex.rtx.validation.RTXNestedFormBean;
import com.cyderex.rtx.validation.ValidationError;
import com.cyderex.struts.WRGlobals;
import com.cyderex.struts.WRPageFormBean;

import java.io.ByteArrayInputStream;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.apache.struts.Globals;
import org.apache.struts.action.DynaActionFormClass;
import org.apache.struts.config.FormBeanConfig;
import org.apache.struts.config.FormPropertyConfig;
import org.apache.struts.util.MessageResources;
import org.junit.Before;
import org.junit.Test;

/** A page form with a plain field and an indexed list of rows, validated by the model's rules. */
public class FormValidationTest {

    /**
     * The third test expects the integer type's pattern '#' to appear in its message; the link
     * "ln" runs from page p back to itself and is the link validate names.
     */
    private static final String MODEL = "<model id='t'><localization defaultLocale='en'>"
        + "<type id='integer' name='Integer' generic='integer' pattern='#'/></localization>"
        + "<page id='p'><unit id='head' name='Head' kind='form'><field id='title' name='Title' required='true'/></unit>"
        + "<unit id='lines' name='Lines' kind='form'><field id='item' name='Item' required='true' indexed='true'/>"
        + "<field id='qty' name='Qty' type='integer' indexed='true'/></unit></page>"
        + "<link id='ln' source='p' target='p'/></model>";

    /**
     * Backs the fake request's attributes; JUnit 4 makes a new test instance per test, so a
     * message bundle put here by one test is not seen by another.
     */
    private final Map attributes = new HashMap();
    private WRPageFormBean formBean;
    private HttpServletRequest request;
    private ServletContext servletContext;

    /** A row of the indexed list "lines": its values by property name. */
    static class Row extends HashMap implements RTXNestedFormBean {
        /**
         * Stores both values under the field ids of the "lines" unit, so the validator finds them
         * through getValue.
         */
        Row(String item, String qty) {
            put("item", item);
            put("qty", qty);
        }

        public Object getValue(String property) {
            return get(property);
        }

        public void setValue(String property, Object value) {
            put(property, value);
        }
    }

    /**
     * Answers attribute reads and writes from the given map and the locale with English; every
     * other method returns null.
     */
    private static Object fake(Class type, final Map attributes) {
        return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, (proxy, method, args) -> {
            switch (method.getName()) {
            case "getAttribute": return attributes.get(args[0]);
            case "setAttribute": return attributes.put(args[0], args[1]);
            case "getLocale": return Locale.ENGLISH;
            default: return null;
            }
        });
    }

    @Before
    public void setUp() throws Exception {
        // The loader returns the same model text whatever path is asked for.
        RuntimeConfiguration config = new RuntimeConfiguration("t", "t",
            path -> new ByteArrayInputStream(MODEL.getBytes(StandardCharsets.UTF_8)), null);
        config.configure();
        Map context = new HashMap();
        context.put(WRGlobals.RTX_KEY, new RuntimeManager(null, config));
        servletContext = (ServletContext) fake(ServletContext.class, context);
        request = (HttpServletRequest) fake(HttpServletRequest.class, attributes);
        FormBeanConfig beanConfig = new FormBeanConfig();
        beanConfig.setName("pFormBean");
        beanConfig.setType(WRPageFormBean.class.getName());
        beanConfig.addFormPropertyConfig(new FormPropertyConfig("title", "java.lang.String", null));
        beanConfig.addFormPropertyConfig(new FormPropertyConfig("lines", "java.util.ArrayList", null));
        // Setting the bean type to WRPageFormBean is what makes the instance DynaActionFormClass
        // creates castable to it, with the two properties declared above.
        formBean = (WRPageFormBean) new DynaActionFormClass(beanConfig).newInstance();
    }

    private List validate(String title, Row[] rows) throws Exception {
        formBean.set("title", title);
        formBean.set("lines", new ArrayList(Arrays.asList(rows)));
        ValidationContext ctx = new ValidationContext("ln", formBean, "p", null, null, request, servletContext);
        FormValidator.validate(ctx);
        return ctx.getForm().getValidationErrors();
    }

    @Test
    public void fieldErrorsAreKeyedByFieldOrByRowOfTheIndexedList() throws Exception {
        // Row 0's qty "x" is not an integer, yet only two errors are expected: the empty title and
        // the blank item of row 1.
        List errors = validate("", new Row[] { new Row("a", "x"), new Row(" ", "2"), new Row("c", "3") });
        assertEquals(2, errors.size());
        ValidationError title = (ValidationError) errors.get(0);
        assertEquals("title", title.get("ERROR_KEY"));
        assertEquals("MandatoryValidation", title.get("BUNDLE_KEY"));
        ValidationError row = (ValidationError) errors.get(1);
        // The key names the list property, the zero-based row index and the field, so the second
        // row gives lines[1]; its item of one space counts as missing.
        assertEquals("lines[1].value(item)", row.get("ERROR_KEY"));
        assertEquals("Item", row.get("fieldName"));
        assertEquals("Lines", row.get("unitName"));
    }

    @Test
    public void unitRulesRunOnlyOnValidFieldsAndReachEveryRow() throws Exception {
        // With the title filled, "1" passes while "x" and "2.5" both fail the integer rule, and
        // their errors come in row order.
        List errors = validate("T", new Row[] { new Row("a", "1"), new Row("b", "x"), new Row("c", "2.5") });
        assertEquals(2, errors.size());
        assertEquals("lines[1].value(qty)", ((ValidationError) errors.get(0)).get("ERROR_KEY"));
        assertEquals("lines[2].value(qty)", ((ValidationError) errors.get(1)).get("ERROR_KEY"));
        assertEquals("IntegerValidation", ((ValidationError) errors.get(1)).get("BUNDLE_KEY"));
        assertEquals("2.5", ((ValidationError) errors.get(1)).get("fieldValue"));
        // A filled title and a single valid row leave no error at all.
        assertTrue(validate("T", new Row[] { new Row("a", "1") }).isEmpty());
    }

    @Test
    public void errorsBecomeMessagesWithTheirArgumentsOrStayBundleKeys() throws Exception {
        final Map messages = new HashMap();
        messages.put("IntegerValidation", "${fieldName} of ${unitName} must match ${pattern}, not '${fieldValue}'");
        // Only IntegerValidation has a text here; any other key gets null from this bundle.
        attributes.put(Globals.MESSAGES_KEY, new MessageResources(null, null) {
            public String getMessage(Locale locale, String key) {
                return (String) messages.get(key);
            }
        });
        List errors = validate("T", new Row[] { new Row("a", "x") });
        ErrorMessage message = new ErrorMessage((ValidationError) errors.get(0), request);
        // Each ${...} is filled from the error: field Qty, unit Lines, the type's pattern # and
        // the value x.
        assertEquals("Qty of Lines must match #, not 'x'", message.getKey());
        assertFalse(message.isResource());
        // With no rows the only error is the empty title, whose key has no text, so the message
        // keeps the bundle key and is marked as a resource.
        ErrorMessage unknown = new ErrorMessage((ValidationError) validate("", new Row[0]).get(0), request);
        assertEquals("MandatoryValidation", unknown.getKey());
        assertTrue(unknown.isResource());
    }
}
